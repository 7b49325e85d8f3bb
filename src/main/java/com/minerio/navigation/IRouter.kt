/*
 * Defines the operations a navigation router performs. Each takes its schema options object plus
 * an IPromise for reporting the outcome. The operations cover push, pop, replace, setting the
 * root, presenting and dismissing modals, dismissing to root, querying the stack and showing a web
 * view. Routers also expose their React context, root view, container id and kind.
 */
package com.minerio.navigation

import com.facebook.react.bridge.ReactContext
import com.minerio.navigation.schema.calls.Dismiss
import com.minerio.navigation.schema.calls.DismissToRoot
import com.minerio.navigation.schema.calls.Pop
import com.minerio.navigation.schema.calls.Present
import com.minerio.navigation.schema.calls.Push
import com.minerio.navigation.schema.calls.QueryStack
import com.minerio.navigation.schema.calls.Replace
import com.minerio.navigation.schema.calls.SetRoot
import com.minerio.navigation.schema.calls.ShowWebView

interface IRouter {

    /**
     * The three router kinds a router reports through type.
     */
    enum class Type {
        Stack, Tab, Modal
    }

    val reactContext: ReactContext?
    val rootView: IReactRootView?
    val containerId: String
    val type: Type

    fun push(options: Push, promise: IPromise)
    fun pop(options: Pop, promise: IPromise)
    fun replace(options: Replace, promise: IPromise)
    fun setRoot(options: SetRoot, promise: IPromise)
    fun present(options: Present, promise: IPromise)
    fun dismiss(options: Dismiss, promise: IPromise)
    fun dismissToRoot(options: DismissToRoot, promise: IPromise)
    fun queryStack(options: QueryStack, promise: IPromise)
    fun showWebView(options: ShowWebView, promise: IPromise)

    /**
     * Answers, per NavigationEventType, whether this router accepts that event.
     */
    fun canHandle(eventType: NavigationEventType): Boolean
}
