/*
 * Logs the enter and exit animation resources at debug level, then applies them as the activity's
 * pending transition.
 */
package com.minerio.core.ui

import android.app.Activity
import android.util.Log
import androidx.annotation.AnimRes

fun Activity.updateTransition(@AnimRes enterAnim: Int, @AnimRes exitAnim: Int) {
    Log.d("AppLockExtensions", "updateTransition enter=$enterAnim exit=$exitAnim")
    this.overridePendingTransition(enterAnim, exitAnim)
}
