/*
 * Actions reported with the app-lock challenge analytics event.
 */
package com.minerio.applock

enum class AppLockAnalyticEvent {
    Viewed,
    Succeeded,
    Canceled,
    FailedToQueryBiometrics,
}
