/*
 * Serves as the application-level router. It reports a fixed container id "default" of Stack type
 * and has no root view. Every stack, modal and web view call rejects with
 * InvalidRouterOperationException through error(). The one call that works is setRoot, which
 * starts an activity built by the application's intent factory and answers with the new screen id.
 * canHandle returns false for stack and web view events, returns true for a listed set of others,
 * and throws for any type it does not list.
 */
package com.minerio.navigation.router

import android.app.Application
import android.content.Context
import android.os.Bundle

import com.facebook.react.bridge.ReactContext
import com.minerio.navigation.IIntentFactory
import com.minerio.navigation.IPromise
import com.minerio.navigation.IReactContextProvider
import com.minerio.navigation.IReactRootView
import com.minerio.navigation.IRouter
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.NavigationEventType
import com.minerio.navigation.schema.calls.Dismiss
import com.minerio.navigation.schema.calls.DismissToRoot
import com.minerio.navigation.schema.calls.Pop
import com.minerio.navigation.schema.calls.Present
import com.minerio.navigation.schema.calls.Push
import com.minerio.navigation.schema.calls.QueryStack
import com.minerio.navigation.schema.calls.Replace
import com.minerio.navigation.schema.calls.SetRoot
import com.minerio.navigation.schema.calls.ShowWebView
import com.minerio.navigation.util.InvalidRouterOperationException
import com.minerio.navigation.util.UnknownNavigationEventException

class ApplicationRouter(private val app: Application) : IRouter {
    // Intent factory used to instantiate intents for root views
    private val intents: IIntentFactory = (app as NavigationApplication).intentFactory

    /**
     * This getter runs on every access, reading the context from the application cast to
     * IReactContextProvider, so it may be null.
     */
    override val reactContext: ReactContext?
        get() = (app as IReactContextProvider).reactContext

    /**
     * The id is fixed and never changes.
     */
    override val containerId: String = "default"

    override val type: IRouter.Type = IRouter.Type.Stack

    override val rootView: IReactRootView? = null

    override fun push(options: Push, promise: IPromise) {
        error("push", promise)
    }

    override fun pop(options: Pop, promise: IPromise) {
        error("pop", promise)
    }

    override fun replace(options: Replace, promise: IPromise) {
        error("replace", promise)
    }

    override fun dismiss(options: Dismiss, promise: IPromise) {
        error("dismiss", promise)
    }

    override fun dismissToRoot(options: DismissToRoot, promise: IPromise) {
        error("dismissToRoot", promise)
    }

    override fun queryStack(options: QueryStack, promise: IPromise) {
        error("queryStack", promise)
    }

    override fun showWebView(options: ShowWebView, promise: IPromise) {
        error("showWebView", promise)
    }

    override fun present(options: Present, promise: IPromise) {
        error("present", promise)
    }

    /**
     * Prefers the React context's current activity as the launch context and falls back to the
     * application itself when the React context or its activity is null.
     */
    private fun getContext(): Context =
            (app as NavigationApplication).reactContext?.currentActivity ?: app

    override fun setRoot(options: SetRoot, promise: IPromise) {
        // The intent factory builds the launch intent from the SetRoot options.
        getContext().startActivity(intents.get(getContext(), options))
        val response = Bundle().apply {
            // Both keys take the screen id, so the new root's container id equals its screen id.
            putString("screenId", options.screenId)
            putString("containerId", options.screenId)
        }

        // The promise completes through deferredResolve rather than resolve, since startActivity
        // only queues the launch.
        promise.deferredResolve(response)
    }

    override fun canHandle(eventType: NavigationEventType): Boolean {
        return when (eventType) {
            NavigationEventType.Push,
            NavigationEventType.Pop,
            NavigationEventType.Replace,
            NavigationEventType.Dismiss,
            NavigationEventType.DismissToRoot,
            NavigationEventType.QueryStack,
            NavigationEventType.ShowWebView -> {
                // These stack and web view event types are reported as not handled by this router.
                false
            }
            NavigationEventType.Present,
            NavigationEventType.SetRoot,
            NavigationEventType.SetOverlay,
            NavigationEventType.RemoveOverlay,
            NavigationEventType.UpdateScreen,
            NavigationEventType.SwitchToTab,
            NavigationEventType.ShowMessage,
            NavigationEventType.DismissMessage,
            NavigationEventType.DismissAllMessages -> {
                // Root, present, overlay, screen update, tab switch and message events are
                // reported as handled.
                true
            }
            else -> throw UnknownNavigationEventException(eventType.name)
        }
    }

    /**
     * Each unsupported call rejects with the call name and "ApplicationRouter" and has no other
     * effect.
     */
    private fun error(call: String, promise: IPromise) {
        promise.reject(InvalidRouterOperationException(call, "ApplicationRouter"))
    }
}
