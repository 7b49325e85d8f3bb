/*
 * Outcomes of an App Lock request, each with the string code that JS receives.
 */
package com.minerio.applock

import com.facebook.react.bridge.Promise

enum class AppLockResult(val errorValue: String) {
    Confirmed("confirmed"),
    LockedOut("lockedOut"),
    PermanentLockout("permanentLockout"),
    GenericError("genericError"),
    UserCancel("userCancel"),
    Suspended("suspended"),
    Restarted("restarted"),
    Logout("logout");

    /**
     * Code and message are the same text, so UserCancel rejects with ("userCancel", "userCancel").
     */
    fun reject(promise: Promise) {
        promise.reject(errorValue, errorValue)
    }
}
