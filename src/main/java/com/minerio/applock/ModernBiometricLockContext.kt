/*
 * Runs one biometric unlock attempt through the AndroidX BiometricPrompt and reports its outcome
 * to a listener at most once. start() shows the prompt on the current FragmentActivity. The
 * prompt's callbacks run on a shared executor and post back to the main looper, where onCompletion
 * turns the result into listener calls. The isFinished flag is the shared guard: once it is set,
 * cancel, confirm and later completions do nothing.
 */
package com.minerio.applock

import android.os.Handler
import android.os.Looper
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.minerio.applock.AppLockResult.Confirmed
import com.minerio.applock.AppLockResult.GenericError
import com.minerio.applock.AppLockResult.LockedOut
import com.minerio.applock.AppLockResult.PermanentLockout
import com.minerio.applock.AppLockResult.Suspended
import com.minerio.applock.AppLockResult.UserCancel
import com.minerio.navigation.NavigationApplication
import com.minerio.performance.TimeToInteract
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Implementation of [IBiometricLockContext] that uses the Biometric Prompt API
 */
class ModernBiometricLockContext(
    override val listener: IBiometricLockContext.IListener?,
    override val state: AppLockState
) : IBiometricLockContext {
    /**
     * Stays null until start() shows a prompt, so later start() calls reuse it and cancel before
     * start does nothing.
     */
    private var biometricPrompt: BiometricPrompt? = null
    /**
     * Prompt callbacks run on the executor thread and post here, so onCompletion and the listener
     * run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Whether or not the context is completed, canceled or confirmed
     */
    override var isFinished = false
        private set

    override fun cancel() {
        if (!isFinished) {
            // No result is reported here; completion comes later through the prompt's error
            // callback.
            biometricPrompt?.cancelAuthentication()
        }
    }

    override fun confirm() {
        if (!isFinished) {
            // Finishing first means the error callback that follows cancelAuthentication hits the
            // isFinished guard and is ignored.
            onCompletion(Confirmed, null)
            biometricPrompt?.cancelAuthentication()
        }
    }

    /**
     * Shows the biometric prompt when biometric lock is enrolled or being enrolled.
     */
    override fun start() {
        try {
            if (state.isBiometricLockEnrolledOrEnrolling) {
                // A missing activity or one that is not a FragmentActivity gives null and ends the
                // context as GenericError.
                val activity = NavigationApplication.instance.currentActivity as? FragmentActivity
                if (activity == null) {
                    onCompletion(GenericError, null)
                    return
                }
                if (biometricPrompt == null) {
                    val authenticationCallback: BiometricPrompt.AuthenticationCallback = AuthenticationCallback()
                    val prompt = BiometricPrompt(
                        activity,
                        executor,
                        authenticationCallback
                    )

                    prompt.authenticate(
                        BiometricPrompt.PromptInfo.Builder()
                            .setConfirmationRequired(false)
                            .setDeviceCredentialAllowed(false)
                            .setTitle("Please authenticate to use MineRio")
                            .setNegativeButtonText("Cancel")
                            .build()
                    )
                    biometricPrompt = prompt
                }
            } else if (!state.isEnrolled) {
                // If isEnrolled is true but biometric lock is neither enrolled nor enrolling,
                // start() returns without finishing the context.
                onCompletion(GenericError, null)
            }
        } catch (ex: Exception) {
            // Any exception while building or showing the prompt finishes the context as
            // GenericError.
            onCompletion(GenericError, null)
        }
    }

    /**
     * Computed on each read and used only for the success analytics event.
     */
    private val appLockType: AppLockType
        get() = getBiometricLockType(NavigationApplication.instance)

    private val onCompletion: (result: AppLockResult, errorCode: Int?) -> Unit = { completionResult, errorCode ->
        var result = completionResult
        when {
            isFinished -> {} // NOP in case we get called twice
            else -> try {
                // The flag is set before any listener call, so a cancel or confirm made from
                // inside a listener is a no-op.
                isFinished = true
                when (result) {
                    Confirmed -> {
                        TimeToInteract.didUserUnlockApp = true
                        listener?.onBiometricUnlockConfirmed(this)
                    }
                    Suspended -> {
                        if (state.isEnrolling) {
                            // The reassigned result also reaches onBiometricLockContextFinished,
                            // which gets UserCancel instead of Suspended.
                            result = UserCancel
                            listener?.onBiometricUnlockCanceled(this, result)
                        } else {
                            // The user dismissed the prompt (negative button or cancel)
                            val wasUserInitiated = errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                            // For example, ERROR_NEGATIVE_BUTTON gives true, while ERROR_CANCELED
                            // gives false.
                            listener?.onBiometricLockContextSuspended(this, wasUserInitiated)
                        }
                    }
                    // PermanentLockout and GenericError fall through to onBiometricUnlockFailed.
                    LockedOut -> listener?.onBiometricUnlockCanceled(this, result)
                    else -> listener?.onBiometricUnlockFailed(this, result)
                }
            } finally {
                // The finished callback runs even if an earlier listener call throws, and that
                // exception still propagates.
                listener?.onBiometricLockContextFinished(this, result)
            }
        }
    }

    inner class AuthenticationCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            handler.post {
                onCompletion(resultFromErrorCode(errorCode), errorCode)
            }
        }

        /**
         * A rejected attempt is ignored, so the prompt stays open for another try.
         */
        override fun onAuthenticationFailed() {}
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            handler.post {
                onCompletion(Confirmed, null)
                // Sent even when onCompletion ignored the call because the context had already
                // finished.
                AppLockAnalytics.sendAppLockAnalyticsEvent(AppLockAnalyticEvent.Succeeded, appLockType)
            }
        }
    }

    companion object {
        /**
         * One executor is shared by every instance and is created on first use.
         */
        private val executor: Executor by lazy<ExecutorService> {
            Executors.newSingleThreadExecutor()
        }

        /**
         * Cancel, negative-button and user-cancel codes all become Suspended, and any code not
         * listed becomes GenericError.
         */
        private fun resultFromErrorCode(errorCode: Int): AppLockResult {
            return when (errorCode) {
                BiometricPrompt.ERROR_CANCELED -> {
                    Suspended
                }
                BiometricPrompt.ERROR_LOCKOUT -> {
                    LockedOut
                }
                BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
                    PermanentLockout
                }
                BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                    // Normal to get here at any time if user touched cancel to exit prompt
                    Suspended
                }
                BiometricPrompt.ERROR_USER_CANCELED -> {
                    Suspended
                }
                else -> GenericError
            }
        }
    }
}
