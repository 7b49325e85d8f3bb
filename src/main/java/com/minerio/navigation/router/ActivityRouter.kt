/*
 * Routes navigation calls for one activity-hosted container. Stack calls (push, pop, replace,
 * present, queryStack) go to the optional component stack, and each rejects its promise with a
 * NavigationException when that stack is null. Push and replace first apply default push styles
 * and modal flags to the screens, while present wraps its screens in a ModalStack. Dismiss is
 * rebuilt as a Pop of type Dismiss and sent through pop(). setRoot is passed to the activity, and
 * web views open in a Custom Tab.
 */
package com.minerio.navigation.router

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.ReactContext
import com.minerio.navigation.IPromise
import com.minerio.navigation.IReactComponentStack
import com.minerio.navigation.IReactContextProvider
import com.minerio.navigation.IReactRootView
import com.minerio.navigation.IRouter
import com.minerio.navigation.IStyles
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.NavigationEventType
import com.minerio.navigation.R
import com.minerio.navigation.activity.ReactComponentActivity
import com.minerio.navigation.schema.screenIds
import com.minerio.navigation.schema.calls.Dismiss
import com.minerio.navigation.schema.calls.DismissToRoot
import com.minerio.navigation.schema.calls.Pop
import com.minerio.navigation.schema.calls.Present
import com.minerio.navigation.schema.calls.Push
import com.minerio.navigation.schema.calls.QueryStack
import com.minerio.navigation.schema.calls.Replace
import com.minerio.navigation.schema.calls.SetRoot
import com.minerio.navigation.schema.calls.ShowWebView
import com.minerio.navigation.schema.types.Animation
import com.minerio.navigation.util.NavigationException
import com.minerio.navigation.util.applyDefaultPresentStyles
import com.minerio.navigation.util.applyDefaultPushStyles
import com.minerio.navigation.util.applyModalFlagsIfNecessary
import com.minerio.navigation.view.ModalStack

/**
 * The class is open, so subclasses can override calls. Because stack is nullable, every
 * stack-backed call checks it on each call rather than once at construction.
 */
open class ActivityRouter(private val activity: ReactComponentActivity, override val containerId: String, override val type: IRouter.Type, val stack: IReactComponentStack?) : IRouter {
    /**
     * The cast throws ClassCastException if the application is not a NavigationApplication, and
     * styles is read only once, here.
     */
    private val navApp = activity.applicationContext as NavigationApplication
    private val styles: IStyles = navApp.styles

    /**
     * This getter runs on every access, so it follows the provider's current React context, which
     * may be null.
     */
    override val reactContext: ReactContext? get() = (activity.applicationContext as IReactContextProvider).reactContext

    override val rootView: IReactRootView? get() = activity.rootView

    override fun push(options: Push, promise: IPromise) {
        if (stack != null) {
            // Styles and modal flags are applied to the screens before the stack receives them, so
            // the stack always pushes the adjusted options.
            applyDefaultPushStyles(options.screens, styles)
            applyModalFlagsIfNecessary(options.screens, stack)
            stack.push(options.screens, promise)
        } else {
            promise.reject(NavigationException("stack not ready for push()"))
        }
    }

    override fun pop(options: Pop, promise: IPromise) {
        if (stack != null) {
            stack.pop(options, promise)
        } else {
            promise.reject(NavigationException("stack not ready for pop()"))
        }
    }

    override fun replace(options: Replace, promise: IPromise) {
        if (stack != null) {
            applyDefaultPushStyles(options.screens, styles)
            applyModalFlagsIfNecessary(options.screens, stack)
            stack.replace(options, promise)
        } else {
            promise.reject(NavigationException("stack not ready for replace()"))
        }
    }

    override fun present(options: Present, promise: IPromise) {
        applyDefaultPresentStyles(options, styles)
        val response = Bundle()
        // This reads the first screen, so an empty screens list throws here, before the stack
        // check runs.
        response.putString("containerId", options.screens[0].containerId)
        response.putStringArrayList("screenIds", options.screens.screenIds())

        if (stack != null) {
            // The bundle of container and screen ids is set as the promise's default result before
            // the push starts.
            promise.setDefaultResult(response)
            // The whole modal goes onto the stack as a single ModalStack entry, pushed with
            // Animation.none().
            stack.push(ModalStack(activity, options), Animation.none(), promise)
        } else {
            promise.reject(NavigationException("stack not ready for present()"))
        }
    }

    override fun dismiss(options: Dismiss, promise: IPromise) {
        // This bundle is what the Pop is built from. Both screenId and containerId take the
        // dismissed container's id.
        val pop = Bundle().apply {
            putString("type", Pop.Type.Dismiss.propValue)
            putString("screenId", options.containerId)
            putString("containerId", options.containerId)
        }

        // This reuses pop(), so a null stack rejects with the pop() message rather than a dismiss
        // one.
        pop(Pop(pop), promise)
    }

    override fun dismissToRoot(options: DismissToRoot, promise: IPromise) {
        // With no root view there are no modals to dismiss, so the promise resolves false.
        if (activity.rootView == null) {
            promise.resolve(false)
        } else {
            activity.rootView?.dismissAllModals(promise)
        }
    }

    override fun queryStack(options: QueryStack, promise: IPromise) {
        if (stack != null) {
            promise.resolve(stack.serialize())
        } else {
            promise.reject(NavigationException("stack not ready for queryStack()"))
        }
    }

    override fun setRoot(options: SetRoot, promise: IPromise) {
        // The call goes straight to the activity, with no stack check.
        activity.setRoot(options, promise)
    }

    override fun showWebView(options: ShowWebView, promise: IPromise) {
        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(ContextCompat.getColor(activity, R.color.color_accent))

        // Push style slides in from the right and shows a back icon. Any other style slides up and
        // down and shows a close icon.
        if (options.style == ShowWebView.Style.Push) {
            builder.setStartAnimations(activity, R.anim.slide_in_right, R.anim.slide_out_left)
            builder.setExitAnimations(activity, R.anim.slide_in_left, R.anim.slide_out_right)
            builder.setCloseButtonIcon(BitmapFactory.decodeResource(activity.resources, R.drawable.ic_back_light))
        } else {
            builder.setStartAnimations(activity, R.anim.slide_up, R.anim.stay_put)
            builder.setExitAnimations(activity, R.anim.stay_put, R.anim.slide_down)
            builder.setCloseButtonIcon(BitmapFactory.decodeResource(activity.resources, R.drawable.ic_close_light))
        }

        val customTabsIntent = builder.build()

        // force to open in the chrome browser
        customTabsIntent.intent.apply {
            setPackage("com.android.chrome")
        }

        // The promise resolves as soon as the tab is launched, not when the tab closes.
        customTabsIntent.launchUrl(activity, Uri.parse(options.url))
        promise.resolve()
    }

    /**
     * Every event type is accepted, with no filtering.
     */
    override fun canHandle(eventType: NavigationEventType): Boolean {
        return true
    }
}
