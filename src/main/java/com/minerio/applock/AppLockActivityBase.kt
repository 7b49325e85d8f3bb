/*
 * Wraps each activity's content in a frame with an app-lock overlay on top, and drives that
 * overlay from lifecycle callbacks and app-lock bus events. onCreate builds the AppLockView and
 * loads AppLockState from AppLock before it registers for events, and setContentView routes every
 * content view through the wrapper. ShowAppLockUi leads to lock(), which either re-prompts
 * biometrics or shows the default lock, suspends navigation and hides global toasts. unlock()
 * undoes those steps and logs out when the reason is Logout. Permission requests are reported to
 * AndroidAppStateModule so it knows an external screen started or finished.
 */
package com.minerio.applock

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.modules.core.PermissionListener
import com.facebook.react.bridge.ReactMethod
import com.minerio.core.R
import com.minerio.core.event.IEventConsumer
import com.minerio.core.event.NwEvent
import com.minerio.core.event.registerForEvents
import com.minerio.core.event.unregisterForEvents
import com.minerio.core.ui.removeFromParent
import com.minerio.core.ui.setVisible
import com.minerio.device.AndroidAppStateModule
import com.minerio.navigation.IReactRootView
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.NavigationModule
import com.minerio.navigation.activity.ReactComponentActivity
import com.minerio.navigation.event.SetGlobalToastVisibilityEvent
import com.minerio.navigation.util.navigationEventBus
import com.minerio.navigation.util.sharedHandler
import com.minerio.navigation.view.RootFrameLayout
import com.minerio.performance.Logger
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private val log = Logger("AppLock/AppLockActivityBase")

@Suppress("HasPlatformType")
abstract class AppLockActivityBase : ReactComponentActivity(), IEventConsumer {

    // Placeholder state built from an empty Bundle; initAppLockViews replaces it with
    // AppLock.loadState() during onCreate.
    private var appLockState = AppLockState(NavigationApplication.instance, Bundle())
    // Set in onCreate; any callback reached before that throws
    // UninitializedPropertyAccessException.
    private lateinit var appLockView: AppLockView
    private lateinit var mainLayout: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        log.d("onCreate() initial appLockState is ${getAppLock().loadState()}")
        // Views are built before registering so event handlers, which all use appLockView, never
        // see it unset.
        initAppLockViews()
        // AppLock posts its events on the app's private bus.
        registerForEvents()
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so no bus event reaches a destroyed activity.
        unregisterForEvents()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        appLockView.showEmptyMaskIfNotLocked()
    }

    override fun onResume() {
        super.onResume()
        appLockView.hideAppLockIfNotLocked()
    }

    override fun onPostResume() {
        super.onPostResume()
        appLockView.onLayoutSettled()
    }

    override fun onBackPressed() {
        // A lock counts as hard when the view is locked and the user is not enrolling. For
        // example, with isEnrolling=true and isLocked=true, isHard is false and back behaves
        // normally.
        val isHard = !appLockState.isEnrolling && appLockView.isLocked

        // On a hard lock, the first back press opens the auth-type chooser instead of leaving. A
        // second press while the chooser is active falls through to the default behaviour.
        if (isHard && !appLockView.isSelectAuthTypeActive) {
            appLockView.showSelectAuthType()
            return
        }

        super.onBackPressed()
    }

    override fun onRootViewInitialized(
        oldRootView: IReactRootView?,
        newRootView: IReactRootView
    ) {
        super.onRootViewInitialized(oldRootView, newRootView)
        // Posted so the logout check runs after the current callback has finished with the new
        // root view.
        sharedHandler.post { showMaskIfLoggingOut() }
    }

    override fun setContentView(view: View) {
        // Kept so the overlay is always a sibling drawn above the app content.
        mainLayout = wrapViewWithAppLockLayout(view)
        super.setContentView(mainLayout)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Reports the finish by request code before results are dispatched. This is skipped when
        // getAppStateModule returns null.
        getAppStateModule()?.onExternalActivityDidFinish(requestCode)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun requestPermissions(
        permissions: Array<String>,
        requestCode: Int,
        listener: PermissionListener
    ) {
        // An empty request shows no dialog, so no start is reported, but super is still called.
        if (permissions.isNotEmpty()) {
            getAppStateModule()?.onExternalActivityWillStart(requestCode)
        }
        super.requestPermissions(permissions, requestCode, listener)
    }

    /**
     * Handles the app lock events that AppLock posts, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(event: NwEvent) {
        when (event) {
            is AppLock.ShowAppLockUi -> {
                log.d("onEvent event=${event::class.java.simpleName}")
                lock()
            }
            is AppLock.HideAppLockUi -> {
                log.d("onEvent event=${event::class.java.simpleName}")
                unlock(AppLockResult.Confirmed)
            }
            is AppLock.PendingLogoutAcknowledged -> {
                log.d("onEvent event=${event::class.java.simpleName}")
                appLockView.hideAppLockIfNotLocked()
            }
            is AppLock.AppLockFinishedEvent -> {
                log.d("onEvent event=${event::class.java.simpleName}")
                // LockedOut shows the dialog whatever the lock status; the other results are
                // handled only while the view is locked.
                if (event.type == AppLockResult.LockedOut) {
                    AppLockLockedOutDialog.show(this)
                } else {
                    if (appLockView.isLocked) {
                        // State is reloaded so the isEnrolling check below sees the current value.
                        updateAppLockState()

                        if (
                            event.type == AppLockResult.Confirmed ||
                            event.type == AppLockResult.Logout
                        ) {
                            log.d(
                                "onEvent event=${event::class.java.simpleName} " +
                                    "unlocking. type=${event.type}"
                            )
                            unlock(event.type)
                        } else if (
                            event.type == AppLockResult.Suspended &&
                            !appLockState.isEnrolling
                        ) {

                            log.d(
                                "onEvent event=${event::class.java.simpleName} " +
                                    "canceling. type=${event.type}, " +
                                    "appLockState.isEnrolling=${appLockState.isEnrolling}"
                            )
                            appLockView.showSelectAuthType()
                        }
                    }
                }
            }
        }
    }

    @Suppress("ComplexCondition")
    private fun lock() {
        // State is refreshed first so isLocked and showDefaultLock work on current data.
        updateAppLockStateAndRefreshViews()

        // When already locked, only the biometric prompt is re-requested. Otherwise
        // showDefaultLock decides, and a true result suspends navigation and hides toasts until
        // unlock restores them.
        if (appLockView.isLocked) {
            log.d("lock() showing app lock because `appLockView.isLocked=true`")
            AppLock.instance().showBiometricLockIfEnabled()
        } else if (appLockView.showDefaultLock(appLockState)) {
            log.d("lock() showing app lock because `showDefaultLock()=true`")
            NavigationModule.setSuspended(true)
            navigationEventBus.post(SetGlobalToastVisibilityEvent(false))
        }
    }

    private fun showMaskIfLoggingOut() {
        // Masks only when the user is both enrolled and has a logout pending.
        if (getAppLock().isEnrolled && getAppLock().isPendingLogout) {
            log.d("showMaskIfLoggingOut() user logging out, showing mask...")
            appLockView.showEmptyMaskIfNotLocked()
        }
    }

    private fun unlock(reason: AppLockResult) {
        log.d("unlock() reason=$reason")

        // Order: resume navigation, update the view, restore toasts, dismiss any locked-out
        // dialog, then act on the reason.
        NavigationModule.setSuspended(false)
        appLockView.onUnlocked(reason)

        // restore global toast.
        navigationEventBus.post(SetGlobalToastVisibilityEvent(visible = true))

        AppLockLockedOutDialog.dismiss(this)

        // Only Confirmed and Logout are accepted. Any other reason throws IllegalArgumentException
        // after the view has already been updated. The callers in this class pass only those two.
        when (reason) {
            AppLockResult.Confirmed -> {
                // no-op
            }
            AppLockResult.Logout -> {
                getAppLock().logout()
            }
            else -> {
                throw IllegalArgumentException("'$reason' is an invalid unlock reason")
            }
        }
    }

    private fun onLogoutButtonPressed() {
        log.d("logout()")
        unlock(AppLockResult.Logout)
    }

    // The content fills a new RootFrameLayout, and the overlay is inflated hidden, given the same
    // params object and added after it.
    private fun wrapViewWithAppLockLayout(view: View): ViewGroup {

        val appLockActivityContext = view.context
        val rootFrameLayout = RootFrameLayout(appLockActivityContext)

        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        view.layoutParams = params
        // A View can have only one parent, so it is detached before addView.
        rootFrameLayout.addView(view.removeFromParent())

        val appLockViewOverlay =
            View.inflate(this, R.layout.app_lock_overlay, null).apply {
                setVisible(false)
                layoutParams = params
            }

        // last in, first on top.
        rootFrameLayout.addView(appLockViewOverlay.removeFromParent())

        return rootFrameLayout
    }

    private fun initAppLockViews() {
        appLockView = AppLockView(this).apply {
            // The view's logout button goes through unlock(Logout), which also calls
            // AppLock.logout().
            onLogoutButtonPressed = {
                this@AppLockActivityBase.onLogoutButtonPressed()
            }
        }

        updateAppLockStateAndRefreshViews()
    }

    private fun updateAppLockState() {
        appLockState = getAppLock().loadState()
    }

    private fun updateAppLockStateAndRefreshViews() {
        updateAppLockState()
        appLockView.updateAppLockState(appLockState)
    }

    private fun getAppLock(): AppLock {
        return AppLock.instance()
    }

    // Returns null when there is no React context or no active instance, or when the lookup
    // throws. Callers then skip the notification.
    private fun getAppStateModule(): AndroidAppStateModule? {
        return try {
            val context = NavigationApplication.instance.reactContext
            if (context?.hasActiveReactInstance() == true) {
                context.getNativeModule<AndroidAppStateModule>(AndroidAppStateModule::class.java)
            } else {
                null
            }
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Intentionally empty.
     */
    @JvmName("addListener")
    @ReactMethod
    fun addListener(eventName: String) {
    }

    /**
     * Intentionally empty.
     */
    @JvmName("removeListener")
    @ReactMethod
    fun removeListener(id: Int) {
    }
}
