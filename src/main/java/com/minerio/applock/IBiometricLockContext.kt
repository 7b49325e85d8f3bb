package com.minerio.applock

/**
 * Contract for one biometric auth request. Its progress and results are reported back through
 * listener, and each callback passes the instance that raised it.
 */
interface IBiometricLockContext {
  /**
   * Returns true if the [ModernBiometricLockContext] has finished the auth request.
   */
  val isFinished: Boolean

  /**
   * Returns an interface to communicate with the owner of this biometric request
   * @see [ModernBiometricLockContext]
   */
  val listener: IListener?

  /**
   * Returns the [AppLockState] for this instance
   * @see [ModernBiometricLockContext]
   */
  val state: AppLockState

  /**
   * Start the biometric lock.
   * @see [ModernBiometricLockContext]
   */
  fun start()

  /**
   * Cancel the biometric lock.
   * @see [ModernBiometricLockContext]
   */
  fun cancel()

  /**
   * Confirm the biometric lock.
   * @see [ModernBiometricLockContext]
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
     * @see [ModernBiometricLockContext]
     */
    fun onBiometricLockContextSuspended(instance: IBiometricLockContext, wasUserInitiated: Boolean)

    /**
     * A callback raised when the biometric auth confirms an identity.
     * @see [ModernBiometricLockContext]
     */
    fun onBiometricUnlockConfirmed(instance: IBiometricLockContext)

    /**
     * A callback raised when the biometric auth finishes the request.
     * @see [ModernBiometricLockContext]
     */
    fun onBiometricLockContextFinished(instance: IBiometricLockContext, result: AppLockResult)

    /**
     * A callback raised when the biometric auth fails the request.
     * @see [ModernBiometricLockContext]
     */
    fun onBiometricUnlockFailed(instance: IBiometricLockContext, reason: AppLockResult)

    /**
     * A callback raised when the biometric auth is canceled.
     * @see [ModernBiometricLockContext]
     */
    fun onBiometricUnlockCanceled(instance: IBiometricLockContext, reason: AppLockResult)
  }
}
