package com.minerio.applock

/**
 * Contract for one biometric auth request. Its progress and results are reported back through
 * listener, and each callback passes the instance that raised it.
 */
interface IBiometricLockContext {
  /**
   * Returns true if the [BiometricLockContext] has finished the auth request.
   */
  val isFinished: Boolean

  /**
   * Returns an interface to communicate with the owner of this biometric request
   * @see [BiometricLockContext]
   */
  val listener: IListener?

  /**
   * Returns the [AppLockState] for this instance
   * @see [BiometricLockContext]
   */
  val state: AppLockState

  /**
   * Start the biometric lock.
   * @see [BiometricLockContext]
   */
  fun start()

  /**
   * Cancel the biometric lock.
   * @see [BiometricLockContext]
   */
  fun cancel()

  /**
   * Confirm the biometric lock.
   * @see [BiometricLockContext]
   */
  fun confirm()

  /**
   * Callbacks from a biometric request to its owner. Suspension, confirmation, finish, failure and
   * cancel are reported separately, and the failure, cancel and finish callbacks carry an
   * AppLockResult.
   */
  interface IListener {
    /**
     * A callback raised when the lock context is suspended, noting whether the user initiated it.
     * @see [BiometricLockContext]
     */
    fun onBiometricLockContextSuspended(instance: IBiometricLockContext, wasUserInitiated: Boolean)

    /**
     * A callback raised when the biometric auth confirms an identity.
     * @see [BiometricLockContext]
     */
    fun onBiometricUnlockConfirmed(instance: IBiometricLockContext)

    /**
     * A callback raised when the biometric auth finishes the request.
     * @see [BiometricLockContext]
     */
    fun onBiometricLockContextFinished(instance: IBiometricLockContext, result: AppLockResult)

    /**
     * A callback raised when the biometric auth fails the request.
     * @see [BiometricLockContext]
     */
    fun onBiometricUnlockFailed(instance: IBiometricLockContext, reason: AppLockResult)

    /**
     * A callback raised when the biometric auth is canceled.
     * @see [BiometricLockContext]
     */
    fun onBiometricUnlockCanceled(instance: IBiometricLockContext, reason: AppLockResult)
  }
}
