/*
 * Sends app-lock analytics to JavaScript as the onAppLockChallengeAction event, with the event
 * name and an optional lock type name.
 */
package com.minerio.applock

import com.minerio.core.event.emitJsEvent

object AppLockAnalytics {

    private const val APP_LOCK_CHALLENGE_ACTION_EVENT: String = "onAppLockChallengeAction"

    /**
     * @param type set only if a [AppLockType] exists.
     */
    fun sendAppLockAnalyticsEvent(event: AppLockAnalyticEvent, type: AppLockType?) {
        // When type is null, the "type" entry is present with a null value rather than left out.
        val params = mapOf(
            "event" to event.name,
            "type" to type?.name
        )
        emitJsEvent(APP_LOCK_CHALLENGE_ACTION_EVENT, params)
    }
}
