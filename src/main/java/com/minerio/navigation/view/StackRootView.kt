/*
 * Hosts one React component stack under a full-screen overlay and acts as a root view for the
 * navigation router. Every constructor builds both children through create, so stackView and
 * overlay exist at once. The StackRoot arrives later: configure must run before start, screenId or
 * childScreenIds touch the lateinit root. start pushes that root through the router, and a back
 * request from JavaScript is first offered to a nested stack before falling back to a single pop.
 * When the stack reports it has emptied, the hosting activity is finished unless the application
 * reports unit-test mode.
 */
package com.minerio.navigation.view

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.minerio.navigation.IPromise
import com.minerio.navigation.IReactComponentStack
import com.minerio.navigation.IReactComponentView
import com.minerio.navigation.IReactContextProvider
import com.minerio.navigation.IReactRootView
import com.minerio.navigation.IRouter
import com.minerio.navigation.ext.visible
import com.minerio.navigation.schema.calls.Pop
import com.minerio.navigation.schema.calls.Push
import com.minerio.navigation.schema.calls.SetOverlay
import com.minerio.navigation.schema.types.StackRoot

class StackRootView : CoordinatorLayout, IReactRootView {
    private lateinit var root: StackRoot
    override lateinit var stackView: ReactComponentStack

    private lateinit var overlay: OverlayView
    /**
     * Attached in create and detached in destroy. If the context is not an Activity, an emptied
     * stack is simply ignored.
     */
    private val stackEventListener = object : IReactComponentStack.EventListener() {
        override fun onEmptied(source: IReactComponentStack) {
            if (!unitTestMode) {
                val activity = context as? Activity

                activity?.finish()
            }
        }
    }

    fun configure(root: StackRoot) {
        this.root = root
        // The stack view takes the root's screen id, so both report the same identifier.
        stackView.setId(root.screenId)
    }

    override fun start(router: IRouter) {
        // The whole StackRoot is pushed as one call, and IPromise.none means nobody waits on the
        // outcome.
        router.push(Push(root), IPromise.none)
    }

    override fun destroy() {
        stackView.removeListener(stackEventListener)
        stackView.destroy()
        overlay.destroy()
    }

    override fun backWithEmptyStack(): Boolean {
        return false
    }

    override fun backFromJavascript(router: IRouter, promise: IPromise): Boolean {
        // An empty stack rejects with "stack_empty" and returns false. A top that is itself a
        // stack and handles back resolves here. Every other case asks the router for a single pop
        // and leaves settling the promise to the router.
        val top = this.top()

        if (top == null) {
            promise.reject("stack_empty", "cannot perform a default pop operation because the stack is empty")
            return false
        } else if (top is IReactComponentStack && top.back(router)) {
            promise.resolve()
            return true
        }

        router.pop(
            Pop(
                Bundle().apply {
                    putString("containerId", router.containerId)
                    putString("type", Pop.Type.Single.propValue)
                }
            ),
            promise
        )

        return true
    }

    override val screenId: String
        get() = root.screenId

    /**
     * Built from the configured root's screens, not from what the live stack currently holds.
     */
    override val childScreenIds: List<String>
        get() = root.screens.map { it.screenId }

    override val toastAnchorView: View?
        get() = null

    override fun top(): IReactComponentView? {
        return stackView.top()
    }

    override fun setOverlay(options: SetOverlay): Boolean {
        return overlay.set(options)
    }

    override fun removeOverlay() {
        overlay.remove()
    }

    override fun dismissAllModals(promise: IPromise) {
        stackView.dismissAllModals(true, promise)
    }

    override val overlayVisible: Boolean
        get() = overlay.visible

    private fun create() {
        stackView = ReactComponentStack(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )

            suppressFinalAnimation = true

            addListener(stackEventListener)
        }

        overlay = OverlayView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        }

        // The overlay is added after the stack, so it is drawn on top of it.
        addView(stackView)
        addView(overlay)
    }

    private val unitTestMode: Boolean
        get() {
            // Read again on every access by casting the application context.
            val provider = context.applicationContext as IReactContextProvider

            return provider.unitTestMode
        }

    //region Constructors

    constructor(context: Context) : super(context) {
        create()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        create()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        create()
    }

    //endregion
}
