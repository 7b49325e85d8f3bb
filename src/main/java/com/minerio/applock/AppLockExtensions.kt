/*
 * Helpers that check biometric permission and capability through AndroidX BiometricManager and
 * FingerprintManagerCompat, pick the lock type and build the lock context. When neither
 * USE_FINGERPRINT nor USE_BIOMETRIC is granted, both capability checks return false without
 * querying hardware. A file-level flag limits the FailedToQueryBiometrics analytics event to one
 * send per process.
 */
package com.minerio.applock

import android.content.Context
import android.content.pm.PackageManager
import androidx.biometric.BiometricManager
import androidx.core.app.ActivityCompat
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

val ENABLE_APP_LOCK_OVERLAY_DEBUGGING = false

private const val USE_BIOMETRIC = "android.permission.USE_BIOMETRIC"
private const val USE_FINGERPRINT = "android.permission.USE_FINGERPRINT"

private fun hasPermission(context: Context, name: String): Boolean =
    ActivityCompat.checkSelfPermission(context, name) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Falls back to Fingerprint whenever non-fingerprint biometrics are not detected, including when
 * permission is missing or the query fails.
 */
fun getBiometricLockType(context: Context): AppLockType =
    if (hasNonFingerprintBiometrics(context)) {
        AppLockType.FacialRecognition
    } else {
        AppLockType.Fingerprint
    }

@Suppress("TooGenericExceptionCaught")
fun hasNonFingerprintBiometrics(context: Context): Boolean {
    if (!hasBiometricVerificationPermission(context)) {
        return false
    }

    return try {
        val fm = FingerprintManagerCompat.from(context)
        val hasFingerprint = fm.isHardwareDetected && fm.hasEnrolledFingerprints()
        val canAuthenticate =
            BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS

        canAuthenticate && !hasFingerprint
    } catch (ex: Exception) {
        // The analytics event is sent only on the first failure. Every failure returns false.
        if (!sentFailedToQueryBiometricsEvent) {
            sentFailedToQueryBiometricsEvent = true
            AppLockAnalytics.sendAppLockAnalyticsEvent(AppLockAnalyticEvent.FailedToQueryBiometrics, null)
        }

        false
    }
}

fun hasBiometricVerificationPermission(context: Context): Boolean =
    hasPermission(context, USE_FINGERPRINT) || hasPermission(context, USE_BIOMETRIC)

fun isBiometricVerificationSupported(context: Context): Boolean {
    if (!hasBiometricVerificationPermission(context)) {
        return false
    }

    // Only BIOMETRIC_SUCCESS counts; any other status returns false.
    return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
}

fun createAppLockContext(
    listener: IBiometricLockContext.IListener,
    state: AppLockState
): IBiometricLockContext =
    ModernBiometricLockContext(listener, state)

/**
 * Process-wide flag that nothing in this file resets.
 */
@Suppress("PropertyName")
private var sentFailedToQueryBiometricsEvent = false
