/*
 * Describes a stack of React component views, which may be modal. Views are pushed singly with an
 * Animation or as a list of Screen descriptions, then popped, replaced or looked up by index or
 * screen id. The whole stack can be obscured, revealed, serialized to a Bundle and destroyed.
 * Observers register an EventListener to hear about modal animation, presentation and dismissal,
 * and about the stack being populated or emptied.
 */
package com.minerio.navigation

import android.os.Bundle
import android.view.View
import com.minerio.navigation.schema.calls.Pop
import com.minerio.navigation.schema.calls.Replace
import com.minerio.navigation.schema.types.Animation
import com.minerio.navigation.schema.types.Screen

interface IReactComponentStack {
    /**
     * The only mutable property here; it is nullable.
     */
    var mainView: View?
    val modal: Boolean
    val destroyed: Boolean
    val stackCount: Int

    fun push(componentView: IReactComponentView, animation: Animation, promise: IPromise)
    fun push(screens: List<Screen>, promise: IPromise)
    fun pop(options: Pop, promise: IPromise)
    fun replace(options: Replace, promise: IPromise)
    /**
     * animationOverride defaults to null, so callers may omit it.
     */
    fun popTop(promise: IPromise, animationOverride: Animation? = null)
    fun top(): IReactComponentView?
    fun find(screenId: String): IReactComponentView?
    operator fun get(index: Int): IReactComponentView?

    fun obscure()
    fun reveal()
    /**
     * The promise defaults to IPromise.none, so omitting it discards the outcome.
     */
    fun dismissAllModals(animated: Boolean, promise: IPromise = IPromise.none)
    fun back(router: IRouter): Boolean
    fun cancelDefaultBackPress(): Boolean

    fun addListener(listener: EventListener)
    fun removeListener(listener: EventListener)

    fun destroy()
    /**
     * The stack's id, a String unlike View's; setId is the only member this interface offers for
     * it.
     */
    fun setId(id: String)
    fun serialize(): Bundle

    /**
     * An open class with empty default bodies, so a listener overrides only the callbacks it
     * needs. It is registered through addListener and removeListener.
     */
    open class EventListener {
        open fun onBeforeModalAnimation(source: IReactComponentStack) {}
        open fun onAfterModalAnimation(source: IReactComponentStack) {}

        open fun onBeforeModalPresented(source: IReactComponentStack) {}
        open fun onBeforeModalDismissed(source: IReactComponentStack) {}

        open fun onAfterModalDismissed(source: IReactComponentStack) {}
        open fun onAfterModalPresented(source: IReactComponentStack) {}

        open fun onPopulated(source: IReactComponentStack) {}
        open fun onEmptied(source: IReactComponentStack) {}

        open fun onAfterPopulated(source: IReactComponentStack) {}
        open fun onAfterEmptied(source: IReactComponentStack) {}
    }
}
