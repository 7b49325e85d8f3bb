/*
 * Runs a touch-blocking, full-screen overlay inside the activity's layout. The overlay shows a
 * bare mask, a chooser between biometric and PIN unlock, or a PIN keypad. AppLockView calls the
 * shared AppLock instance to start biometric prompts and to report a confirmed PIN, and mirrors
 * its own lock flag into appLock.isViewLocked. Callers pass enrollment and PIN data in through
 * updateAppLockState, then pick a lock with showDefaultLock; onUnlocked clears the flag and hides
 * the overlay. The inner classes SelectAuthType and PinCode each own a subtree of the root view
 * and call back into the outer class.
 */
package com.minerio.applock

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.minerio.core.R
import com.minerio.core.ui.animateInFromBottom
import com.minerio.core.ui.animateOutFromTop
import com.minerio.core.ui.colorized
import com.minerio.core.ui.getVisible
import com.minerio.core.ui.setGone
import com.minerio.core.ui.setVisible
import com.minerio.device.AndroidAppStateModule
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.util.sharedHandler
import com.minerio.performance.Logger

/**
 * The AppLockView shows a full-screen overlay which is used to raise an auth request (biometric
 * or PIN code), or to conceal the app state.
 */
class AppLockView(
  private val activity: Activity
) {
  companion object {
    /**
     * How long a full-length wrong PIN stays shown in red before the entry is cleared and the
     * keypad accepts digits again.
     */
    private const val INVALID_DELAY_MS = 1500L
    /**
     * Delay after a correct PIN before appLock.onPinEntryConfirmed runs, so the green dots are
     * briefly visible.
     */
    private const val VALID_DELAY_MS = 250L
  }

  /**
   * Looked up at construction, so the activity's content view must already contain
   * appLockRootView.
   */
  private val appLockRootView = activity.findViewById<View>(R.id.appLockRootView)
  /**
   * Declared after appLockRootView because the inner classes' initializers call findViewById on
   * it, and property initializers run in declaration order.
   */
  private val pinCodeView = PinCode()
  private val selectAuthTypeView = SelectAuthType()

  private val appLock: AppLock
    get() = AppLock.instance()

  init {
    // Initialize a View which is a finger-tap blocker, and can be used to completely conceal the
    // app and prevent any interactions with anything at lower z-levels
    appLockRootView.background = ColorDrawable(if (ENABLE_APP_LOCK_OVERLAY_DEBUGGING) Color.RED else Color.WHITE)
    // Being clickable with no-op click, long-click (returning true) and key listeners makes the
    // overlay consume these events so they never reach views underneath.
    appLockRootView.isClickable = true
    appLockRootView.setOnClickListener {}
    appLockRootView.setOnLongClickListener { true }
    appLockRootView.setOnKeyListener { _, _, _ -> true }
  }

  /**
   * Invoked when the "Logout" button is tapped.
   */
  var onLogoutButtonPressed: (() -> Unit)? = null

  /**
   * Hides any active lock view and shows the select auth view. Sends a "canceled" analytics event
   * if the select auth view wasn't already visible.
   */
  fun showSelectAuthType() {
    // Fires only on the transition into the chooser, so repeated calls send no duplicates; the
    // event names PIN if the keypad was showing, else the biometric type.
    if (!selectAuthTypeView.visible) {
      AppLockAnalytics.sendAppLockAnalyticsEvent(
        AppLockAnalyticEvent.Canceled,
        if (pinCodeView.visible) AppLockType.Pin else getBiometricLockType(activity)
      )
    }
    pinCodeView.hide()
    selectAuthTypeView.show()
  }

  /**
   * Returns true if a lock is active.
   */
  var isLocked: Boolean = false
    /**
     * The setter is private, and each write is copied to AppLock, so the view's flag and
     * appLock.isViewLocked stay equal.
     */
    private set(value) {
      field = value
      this.appLock.isViewLocked = value
    }

  /**
   * Returns true if the "<select auth>" window is visible.
   */
  val isSelectAuthTypeActive
    get() = this.selectAuthTypeView.visible

  /**
   * Shows the app lock view with an empty mask if it's not already locked. This method is used to
   * conceal the last-rendered screen.
   */
  fun showEmptyMaskIfNotLocked() {
    // Any exception while reaching the React context or the module yields null, which counts as
    // "not waiting", so the mask can still be shown.
    val appStateModule = try {
      val reactContext = NavigationApplication.instance.reactContext
      if (reactContext?.hasActiveReactInstance() == true) {
        reactContext.getNativeModule(AndroidAppStateModule::class.java)
      } else {
        null
      }
    } catch (e: Exception) {
      null
    }
    if (appStateModule?.isWaitingForExternalActivities() == true) {
      // Don't show the mask while the app is waiting on external activities
      log.d("showMaskIfNotLocked() detected waiting for external activities")
      return
    } else if (this.appLock.isEnrolled && !isLocked) {
      log.d("showMaskIfNotLocked() showing lock because isLocked=false")
      this.show()
      this.selectAuthTypeView.hide(animate = false)
      this.pinCodeView.hide()
    }
  }

  /**
   * Hides the app lock view if it's not already locked.
   */
  fun hideAppLockIfNotLocked() {
    // While a lock is active the overlay stays up; only a bare mask is removed here.
    if (!isLocked) {
      // The lock isn't active.
      log.d("hideMaskIfNotLocked() hiding isLocked=false")
      this.hide()
    } else {
      log.d("hideMaskIfNotLocked() called, but lock is not active")
    }
  }

  /**
   * Re-measures the view once the activity layout has settled.
   */
  fun onLayoutSettled() {
    this.pinCodeView.updateTopMargin()
  }

  /**
   * Displays the biometric lock, or else the PIN lock, based on [appLockState]. Returns false if
   * neither is enrolled.
   */
  fun showDefaultLock(appLockState: AppLockState): Boolean {
    // Biometric takes precedence: with both enrolled, the biometric lock is shown. With neither,
    // nothing changes on screen and false is returned.
    return when {
      appLockState.isBiometricLockEnrolledOrEnrolling -> {
        showBiometricLock()
        true
      }
      appLockState.isPinCodeLockEnrolled -> {
        showPinLock()
        true
      }
      else -> false
    }
  }

  // Invoked when the lock is dismissed
  fun onUnlocked(reason: AppLockResult) {
    log.d("onUnlocked(), hiding AppLockView")
    // Cleared before the logout check so that showEmptyMaskIfNotLocked sees the view as unlocked
    // and can mask again.
    isLocked = false
    hide()

    // on logout, mask the app again
    if (reason == AppLockResult.Logout) {
      showEmptyMaskIfNotLocked()
    }
  }

  /**
   * PinCode keeps an empty expected code until this runs, and with an empty code the length check
   * rejects every digit, so this must precede PIN entry.
   */
  fun updateAppLockState(state: AppLockState) {
    pinCodeView.update(state)
    selectAuthTypeView.update(state)
  }

  private fun hide() {
    // Only the root's visibility changes; the panels keep their own visibility for the next show.
    setVisible(appLockRootView, false)
  }

  private fun show() {
    setVisible(appLockRootView, true)
  }

  /**
   * The biometric lock leaves the overlay bare, with no chooser or keypad; the prompt itself comes
   * from appLock.showBiometricLockIfEnabled.
   */
  private fun showBiometricLock() {
    show()
    this.pinCodeView.hide()
    this.selectAuthTypeView.hide(animate = false)
    this.isLocked = true
    this.appLock.showBiometricLockIfEnabled()
    AppLockAnalytics.sendAppLockAnalyticsEvent(
      AppLockAnalyticEvent.Viewed,
      getBiometricLockType(activity)
    )
  }

  /**
   * Unlike the biometric path, the chooser is hidden with its exit animation here.
   */
  private fun showPinLock() {
    show()
    this.pinCodeView.show()
    this.selectAuthTypeView.hide()
    this.isLocked = true
    AppLockAnalytics.sendAppLockAnalyticsEvent(
      AppLockAnalyticEvent.Viewed,
      AppLockType.Pin
    )
  }

  /**
   * Only Normal accepts keypad input; Invalid and Validated block it until the state is reset.
   */
  private enum class PinState { Normal, Invalid, Validated }

  private inner class SelectAuthType {
    var visible: Boolean = false
      private set
    private val selectAuthContainer: View =
      this@AppLockView.appLockRootView.findViewById(R.id.selectAuthTypeContainer)
    private val biometricButtonText: TextView =
      this@AppLockView.appLockRootView.findViewById(R.id.biometricButtonText)
    private val biometricButtonImage: ImageView =
      this@AppLockView.appLockRootView.findViewById(R.id.biometricButtonImage)
    private val biometricSpacer: View = this@AppLockView.appLockRootView.findViewById(R.id.biometricSpacer)
    private val pinSpacer: View = this@AppLockView.appLockRootView.findViewById(R.id.pinSpacer)
    private val biometricButton: View = this@AppLockView.appLockRootView.findViewById(R.id.biometricButton)
    private val pinButton: View = this@AppLockView.appLockRootView.findViewById(R.id.pinButton)
    private val logoutButton: View = this@AppLockView.appLockRootView.findViewById(R.id.logoutButton)

    init {
      // Starts gone, matching visible = false.
      setGone(selectAuthContainer, true)
      selectAuthContainer.background =
        ColorDrawable(if (ENABLE_APP_LOCK_OVERLAY_DEBUGGING) Color.argb(128, 0, 255, 255) else Color.TRANSPARENT)
      pinButton.setOnClickListener { this@AppLockView.showPinLock() }
      biometricButton.setOnClickListener { this@AppLockView.showBiometricLock() }
      logoutButton.setOnClickListener { onLogoutButtonPressed?.invoke() }

      updateBiometricsButton()
    }

    /**
     * Each spacer follows its button, so the layout collapses around a method that isn't enrolled.
     */
    fun update(state: AppLockState) {
      setVisible(biometricButton, state.isBiometricLockEnrolledOrEnrolling)
      setVisible(biometricSpacer, state.isBiometricLockEnrolledOrEnrolling)
      setVisible(pinButton, state.isPinCodeLockEnrolled)
      setVisible(pinSpacer, state.isPinCodeLockEnrolled)
      updateBiometricsButton()
    }

    private fun updateBiometricsButton() {
      // Any non-fingerprint biometric switches the button to the face label and icon; otherwise
      // the fingerprint ones are used.
      if (hasNonFingerprintBiometrics(activity)) {
        biometricButtonText.text = activity.getText(R.string.app_lock_select_face_unlock)
        biometricButtonImage.setImageResource(R.drawable.ic_app_lock_face)
      } else {
        biometricButtonText.text = activity.getText(R.string.app_lock_select_fingerprint)
        biometricButtonImage.setImageResource(R.drawable.ic_app_lock_touch)
      }
    }

    fun show(animate: Boolean = true) {
      // Set before any animation runs, so visible reports the requested state rather than what is
      // on screen yet.
      this.visible = true
      if (animate) {
        activity.animateInFromBottom(selectAuthContainer)
      } else {
        setVisible(selectAuthContainer, true)
        // Resets any offset an earlier slide animation may have left behind.
        selectAuthContainer.translationY = 0F
      }
    }

    fun hide(animate: Boolean = true) {
      this.visible = false
      if (animate) {
        activity.animateOutFromTop(selectAuthContainer)
      } else {
        setVisible(selectAuthContainer, false)
      }
    }
  }

  private inner class PinCode {
    private val pinContainer: View = this@AppLockView.appLockRootView.findViewById(R.id.pinContainer)
    private val editText: TextView = this@AppLockView.appLockRootView.findViewById(R.id.pinEdit)
    private var state: PinState = PinState.Normal
    private var actualCode: String = ""
    private var enteredCode: String = ""

    init {
      pinContainer.findViewById<View>(R.id.buttonBack).setOnClickListener {
        this@AppLockView.showSelectAuthType()
      }
      bindPush(R.id.button0, "0")
      bindPush(R.id.button1, "1")
      bindPush(R.id.button2, "2")
      bindPush(R.id.button3, "3")
      bindPush(R.id.button4, "4")
      bindPush(R.id.button5, "5")
      bindPush(R.id.button6, "6")
      bindPush(R.id.button7, "7")
      bindPush(R.id.button8, "8")
      bindPush(R.id.button9, "9")
      bindPop()
      // The keypad stays hidden until showPinLock calls show.
      setGone(pinContainer, true)
    }

    fun show() {
      setVisible(pinContainer, true)
      updateTopMargin()
    }

    fun hide() {
      setVisible(pinContainer, false)
      updateTopMargin()
    }

    /**
     * Unlike SelectAuthType, this reads the container's actual visibility.
     */
    val visible: Boolean
      get() = getVisible(pinContainer)

    fun update(state: AppLockState) {
      // Any new state discards partial input and clears Invalid or Validated.
      this.state = PinState.Normal
      enteredCode = ""
      actualCode = state.pinCode
      onChanged()
    }

    fun updateTopMargin() {
      // Pad the PIN container by the top of the window's visible display frame
      val rect = Rect()
      activity.window.decorView.getWindowVisibleDisplayFrame(rect)
      // The top padding equals the top of the visible frame; for example, a frame top of 63 gives
      // 63 pixels, which keeps the keypad below that area.
      pinContainer.setPadding(0, rect.top, 0, 0)
    }

    private fun bindPush(id: Int, digit: String) {
      this@AppLockView.appLockRootView.findViewById<View>(id).setOnClickListener {
        // Digits are accepted only in Normal and only up to the PIN length; for a 4-digit PIN, a
        // fifth tap is ignored.
        if (state == PinState.Normal && enteredCode.length < actualCode.length) {
          enteredCode += digit
          onChanged()
        }
      }
    }

    private fun bindPop() {
      this@AppLockView.appLockRootView.findViewById<View>(R.id.buttonDel).setOnClickListener {
        if (state == PinState.Normal && enteredCode.isNotEmpty()) {
          // Drops the last entered digit.
          enteredCode = enteredCode.substring(0, enteredCode.length - 1)
          onChanged()
        }
      }
    }

    private fun onChanged() {
      // Filled circles for digits entered and hollow circles for those remaining; for example, a
      // 4-digit PIN with 1 entered gives one filled and three hollow.
      val targetText = "\u25cf".repeat(enteredCode.length) + "\u25cb".repeat(actualCode.length - enteredCode.length)
      var text: Spannable =
        targetText.colorized(0, enteredCode.length, color(R.color.app_lock_pin_text))
      // With no expected code, nothing is checked and neither delayed action is scheduled.
      if (actualCode.isNotEmpty()) {
        if (enteredCode == actualCode) {
          state = PinState.Validated
          text = targetText.colorized(0, targetText.length, color(R.color.app_lock_pin_green))
          // State stays Validated, so the keypad remains blocked until update resets it.
          sharedHandler.postDelayed({ appLock.onPinEntryConfirmed() }, VALID_DELAY_MS)
        } else if (enteredCode.length == actualCode.length) {
          state = PinState.Invalid
          text = targetText.colorized(0, targetText.length, color(R.color.app_lock_pin_red))
          // After the delay, input is cleared and the display re-renders as all hollow circles.
          sharedHandler.postDelayed({
            enteredCode = ""
            state = PinState.Normal
            onChanged()
          }, INVALID_DELAY_MS)
        }
      }
      editText.setTextColor(color(R.color.app_lock_pin_border))
      editText.setText(text, TextView.BufferType.SPANNABLE)
    }

    private fun color(colorRes: Int): Int {
      // Uses getColor with a null theme.
      return pinContainer.resources.getColor(colorRes, null)
    }
  }
}

/**
 * Logger shared by the whole file.
 */
private val log = Logger("AppLock/AppLockView")
