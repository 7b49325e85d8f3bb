/*
 * Hosts a navigation stack of React screens and nested containers as the children of a
 * FrameLayout. The addView overrides keep the stack list in step with the child views, using the
 * ViewContext stored in each child's tag. Push, pop and replace add or remove children, run enter
 * or exit animators against a cached view below, and resolve the caller's promise when the
 * animator ends; an exit animation removes its view only once it finishes. Listeners hear when the
 * stack first gains a child, when it empties, and when nested containers are presented or
 * dismissed, which lets a parent show the view beneath a closing modal. Deferred work, such as
 * unmounting and clearing the cached view below, runs later on the handler from the application's
 * IReactContextProvider.
 */
package com.minerio.navigation.view

import android.animation.Animator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.facebook.react.ReactInstanceManager
import com.minerio.navigation.IPromise
import com.minerio.navigation.IReactComponentStack
import com.minerio.navigation.IReactComponentView
import com.minerio.navigation.IReactContextProvider
import com.minerio.navigation.IRouter
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.NavigationModule
import com.minerio.navigation.activity.ReactComponentActivity
import com.minerio.navigation.anim.createStackAnimator
import com.minerio.navigation.event.JsEvent
import com.minerio.navigation.ext.setGone
import com.minerio.navigation.ext.setVisible
import com.minerio.navigation.ext.startAnimation
import com.minerio.navigation.schema.screenIds
import com.minerio.navigation.schema.calls.Pop
import com.minerio.navigation.schema.calls.Replace
import com.minerio.navigation.schema.types.Animation
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.util.ContainerEmptyException
import com.minerio.navigation.util.NoScreensException
import com.minerio.navigation.util.NoScreensToPopException
import com.minerio.navigation.util.ScreenNotFoundException
import com.minerio.navigation.util.defaultPushAnimation
import com.minerio.navigation.util.dpToPx
import com.minerio.navigation.util.sendScreenWillDestroy
import com.minerio.navigation.util.sendStackEvent

open class ReactComponentStack : FrameLayout, IReactComponentStack {
    /**
     * Blank by default; while it stays blank, containerId falls back to the hosting activity's id,
     * and setId overwrites it.
     */
    var screenId: String = ""

    /**
     * When set, popping the last remaining screen resolves the promise
     * without playing the final animation.
     */
    var suppressFinalAnimation: Boolean = false

    /**
     * Holds the running animator for each component, from playAnimation until its finalize lambda
     * or cancelAnimation drops it; updateChildViewVisibility hides lower children only while this
     * is empty.
     */
    private val animations = mutableMapOf<IReactComponentView, Animator>()
    private val listeners = mutableSetOf<IReactComponentStack.EventListener>()

    /**
     * Lists the children bottom first, filled by addToInternalStack from every addView overload.
     * popTop and a nested stack's onEmptied drop an entry here while its view stays a child until
     * the exit animation finishes.
     */
    internal val stack = ArrayList<IReactComponentView>()

    /**
     * Set only by destroy, and written by serialize under OPTIONS_DESTROYED.
     */
    final override var destroyed = false
        private set

    override val stackCount get() = stack.size

    override val modal: Boolean
        get() = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun addListener(listener: IReactComponentStack.EventListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: IReactComponentStack.EventListener) {
        listeners.remove(listener)
    }

    /**
     * Rejects an empty list before touching any view. The current top is cached as viewBelow and
     * obscured before the new screens are added, so the enter animation has a backdrop and only
     * the new top is revealed at the end. The default result listed here is then overwritten by
     * the results that pushOne and pushMany set.
     */
    override fun push(screens: List<Screen>, promise: IPromise) {
        if (screens.isEmpty()) {
            promise.reject(NoScreensException())
            return
        }

        hideSoftKeyboard()

        cacheTopViewForPushAnimation()

        top()?.obscure()

        val initialCount = stack.size

        val bundle = Bundle().apply {
            putStringArrayList("screenIds", screens.screenIds())
        }
        promise.setDefaultResult(bundle)

        if (screens.size == 1) {
            pushOne(screens[0], initialCount, true, promise = promise)
        } else {
            pushMany(screens, initialCount, promise)
        }

        if (screens.isNotEmpty()) {
            top()?.reveal()
        }
    }

    /**
     * Pushes a view that is already built. For a nested IReactComponentStack no animation plays
     * here: the promise resolves only when the nested stack reports onAfterPopulated, and its
     * emptied events are forwarded as modal dismissal events. Any other view animates in directly.
     */
    override fun push(componentView: IReactComponentView, animation: Animation, promise: IPromise) {
        hideSoftKeyboard()

        cacheTopViewForPushAnimation()

        top()?.obscure()

        val initialCount = stack.size

        // Reports this stack as populated only if it was empty before this push, so pushing onto
        // an existing stack sends nothing.
        val notifyAfterPopulated = { _: Boolean ->
            if (initialCount == 0) notify { it.onAfterPopulated(this) }
        }

        componentView.view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The tag must be set before addView, because addToInternalStack reads the ViewContext
        // from it and throws without one.
        componentView.view.tag = ViewContext(componentView, animation, false)
        addView(componentView.view)

        componentView.mount(reactInstanceManager)
        updateVisibility()

        if (componentView is IReactComponentStack) {
            componentView.addListener(object : IReactComponentStack.EventListener() {
                override fun onEmptied(source: IReactComponentStack) {
                    // Show the view below the modal before the dismiss animation begins.
                    if (stack.size > 1) {
                        stack[stack.size - 2].view.setVisible(true)
                    } else {
                        mainView?.setVisible(true)
                    }
                    // Drops the topmost entry at once, while its view stays attached until
                    // onAfterEmptied, so top() already points below during the dismiss animation.
                    if(stack.isNotEmpty())
                        stack.removeAt(stack.size - 1)
                    notify { it.onBeforeModalDismissed(this@ReactComponentStack) }
                }

                override fun onAfterEmptied(source: IReactComponentStack) {
                    componentView.removeListener(this)
                    // removeComponent detaches the view; if the list is now empty, it has already
                    // sent onAfterEmptied to this stack's listeners before the onEmptied below.
                    removeComponent(componentView)
                    if (stack.isEmpty()) {
                        notify { it.onEmptied(this@ReactComponentStack) }
                    } else {
                        this@ReactComponentStack.top()?.reveal() // reveal the screen that is now on top
                    }
                    sendStackEvent(JsEvent.OnContainerDidDismiss, componentView.screenId)
                    notify { it.onAfterModalDismissed(this@ReactComponentStack) }
                }

                override fun onPopulated(source: IReactComponentStack) {
                    notify { it.onBeforeModalPresented(this@ReactComponentStack) }
                }

                override fun onAfterPopulated(source: IReactComponentStack) {
                    updateChildViewVisibility()
                    notifyAfterPopulated(false)
                    sendStackEvent(JsEvent.OnContainerDidPresent, componentView.screenId)
                    notify { it.onAfterModalPresented(this@ReactComponentStack) }
                    // A nested container's push resolves only here, after its own first screen has
                    // finished populating.
                    promise.resolve()
                }
            })
        } else {
            playAnimation(componentView, animation, Direction.In, promise, notifyAfterPopulated)
        }
        componentView.reveal()
    }

    override operator fun get(index: Int): IReactComponentView {
        return stack[index]
    }

    override fun find(screenId: String): IReactComponentView? {
        return findByScreenId(screenId)?.second
    }

    /**
     * Builds, mounts and adds one ReactScreenView; if the screen has no component name it returns
     * null and adds nothing. initialCount is the size the caller treats as the size before the
     * push, and onAfterPopulated fires only when it is zero. An index of -1 appends on top; any
     * other index inserts at that child position.
     */
    private fun pushOne(
        screen: Screen,
        initialCount: Int,
        animate: Boolean = true,
        animationOverride: Animation? = null,
        promise: IPromise? = null,
        index: Int = -1
    ): IReactComponentView? {
        clipToPadding = false
        if (screen.componentName.isEmpty()) {
            return null
        }

        val componentView = ReactScreenView(context).apply {
            // The toolbar back action pops only when this screen is the current top.
            toolbarBackListener = { componentView: ReactScreenView ->
                if (componentView.screenId == top()?.screenId) {
                    NavigationModule.popTop(componentView.containerId)
                }
            }
        }

        componentView.view.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // screens get an opaque white background
        componentView.view.background = ColorDrawable(Color.WHITE)

        componentView.mount(reactInstanceManager, screen)

        // animationOverride takes precedence over the screen's own animation
        val animation = animationOverride ?: screen.animation ?: Animation.none()

        // The chosen animation is kept so that popTop can later play its complement when this
        // screen leaves.
        componentView.view.tag = ViewContext(componentView, animation, screen.cancelDefaultBackPress)

        promise?.setDefaultResult(resultForPush(screen))
        if (index == -1) {
            addView(componentView.view)
        } else {
            addView(componentView.view, index)
        }

        componentView.forceLayout()

        // Without animation the promise resolves at once, but onAfterPopulated is posted to a
        // later handler pass.
        if (animate && !animation.disabled()) {
            playAnimation(componentView, animation, Direction.In, promise) { _ ->
                if (initialCount == 0) {
                    notify { it.onAfterPopulated(this) }
                }
            }
        } else {
            promise?.resolve()
            defaultHandler.post {
                if (initialCount == 0) {
                    notify { it.onAfterPopulated(this) }
                }
            }
        }

        return componentView
    }

    /**
     * Example with an empty stack and three screens: the first two get initialCount 1 and animate
     * false, so they stay hidden and never report population; the third gets 0, animates, resolves
     * the promise and fires onAfterPopulated once.
     */
    private fun pushMany(screens: List<Screen>, initialCount: Int, promise: IPromise): List<String> {
        val screenIds = mutableListOf<String>()
        screens.forEachIndexed { ix, screen ->
            val isVisible = ix == screens.size - 1
            // Only the last screen animates, stays visible, resolves the promise and reports the
            // stack populated. Earlier screens are added hidden without animation.
            val screenPromise = if (isVisible) promise else null
            val componentView = pushOne(screen, if (isVisible) initialCount else initialCount + 1, isVisible, promise = screenPromise)
            // Replaces the single-screen result that pushOne set with one listing every screen,
            // using the first screen's containerId.
            screenPromise?.setDefaultResult(resultForPush(screens))
            if (componentView != null) {
                componentView.view.setVisible(isVisible)
                screenIds.add(componentView.screenId)
            }
        }

        return screenIds
    }

    override fun top(): IReactComponentView? {
        if (stack.size == 0) {
            return null
        }
        return stack[stack.size - 1]
    }

    /**
     * A nested container answers for itself; otherwise the flag taken from the screen when it was
     * pushed decides.
     */
    override fun cancelDefaultBackPress(): Boolean {
        val top = top()
        if (top == null) {
            return false
        } else if (top is IReactComponentStack) {
            return top.cancelDefaultBackPress()
        } else {
            return (top.view.tag as ViewContext).cancelDefaultBackPress
        }
    }

    /**
     * Returns false only for an empty stack. A top screen that cancels the default back press gets
     * a back event through NavigationModule.back; any other top is popped through its container.
     * Either way the press counts as handled.
     */
    override fun back(router: IRouter): Boolean {
        val top = top()
        if (top == null) {
            return false
        } else if (top is IReactComponentStack) {
            return top.back(router)
        } else {
            val cancel = cancelDefaultBackPress()
            if (cancel) {
                NavigationModule.back(router, top.screenId)
            } else {
                // the top screen didn't cancel the back press, so pop it directly
                NavigationModule.popTop(top.containerId)
            }

            return true
        }
    }

    /**
     * ToRoot pops size minus one, so on a one-screen stack the count is 0 and popMany rejects with
     * NoScreensToPopException.
     */
    override fun pop(options: Pop, promise: IPromise) {
        hideSoftKeyboard()

        val animationOverride = options.animationOverride
        when (options.type) {
            Pop.Type.Single -> popMany(1, promise, animationOverride)
            Pop.Type.Count -> popMany(options.count, promise, animationOverride)
            Pop.Type.All -> popMany(stack.size, promise, animationOverride)
            Pop.Type.ToRoot -> popMany(stack.size - 1, promise, animationOverride)
            Pop.Type.Until -> popUntil(options, promise)
            Pop.Type.Dismiss -> popDismiss(promise, animationOverride)
        }
    }

    /**
     * The exit animation is the override if given, otherwise the complement of the push animation,
     * or none when the push animation was disabled. The entry leaves the list right after the
     * animator starts; finalizeOutAnimation removes the view when it ends.
     */
    override fun popTop(promise: IPromise, animationOverride: Animation?) {
        // Caches the screen below the top as the backdrop, which happens even on an empty stack
        // before the rejection.
        cacheBottomViewForPopAnimation()
        if (stack.isEmpty()) {
            promise.reject(ContainerEmptyException())
        } else {
            val componentView = stack[stack.size - 1]

            notifyScreenWillDestroy(componentView)
            top()?.obscure()

            // onEmptied goes out before the last screen animates away, so a parent's listener can
            // show its own view beneath in time.
            if (stack.size == 1) {
                notify { it.onEmptied(this@ReactComponentStack) }
            }

            // With suppressFinalAnimation the last screen resolves at once, and no animator starts
            // for it.
            if (stack.size <= 1 && suppressFinalAnimation) {
                promise.resolve()
            } else {
                val pushAnimation = (componentView.view.tag as ViewContext).pushAnimation
                val animation = animationOverride ?: (if (pushAnimation.disabled()) Animation.none() else pushAnimation.complement())
                playAnimation(componentView, animation, Direction.Out, promise)
            }

            stack.remove(componentView)

            if(stack.isNotEmpty()) {
                // The new top may have been set gone by updateChildViewVisibility, so it is shown
                // again while the popped view animates out above it.
                stack[stack.size - 1].view.setVisible(true)
            }

            top()?.let {
                it.reveal()

                if (it is IReactComponentStack) {
                    // A nested container that becomes top again is reported to JS as presented.
                    sendStackEvent(JsEvent.OnContainerDidPresent, it.screenId)
                }
            }
        }
    }

    /**
     * Adds the replacement screens above the current ones without animation, fades in the last of
     * them, and removes the old screens only when that fade ends. The fade lasts 150 ms when
     * options.animationOverride is set and 0 otherwise.
     */
    override fun replace(options: Replace, promise: IPromise) {
        hideSoftKeyboard()

        val animationDuration: Long = if (options.animationOverride) 150 else 0
        val replaceAnimation = Animation(Animation.Type.FadeIn, animationDuration, Animation.Interpolator.Linear)

        val replacementScreens = options.screens
        promise.setDefaultResult(Bundle().apply {
            putStringArray("screenIds", replacementScreens.map { it.screenId }.toTypedArray())
        })
        val initialCount = stack.size
        if (initialCount > 0) {
            val topView = stack.last()
            // Only the current top stays visible, and it becomes the backdrop under the fade.
            stack.forEach { it.view.setVisible(it == topView) }
            cacheBottomViewForReplaceAnimation(topView.view)
        }
        // Saves the push animation of the current bottom screen, or the styles default on an empty
        // stack, and gives it to the new bottom screen after the fade.
        val animation = if (initialCount == 0) {
            NavigationApplication.instance.styles.defaultPushAnimation()
        } else {
            val viewContext = stack[0].view.tag as ViewContext
            viewContext.pushAnimation
        }
        replacementScreens.forEach { screen ->
            val isVisible = screen == replacementScreens.last()
            val componentView = pushOne(screen, initialCount, false)
            val view = componentView?.view ?: return@forEach
            view.setVisible(isVisible)
        }

        // Example with [A, B] replaced by [C]: the list becomes [A, B, C]. For Replace.Type.Stack
        // the loop removes A, then B, leaving [C]; any other type removes the entry at
        // initialCount - 1, the old top B, leaving [A, C].
        playAnimation(stack.last(), replaceAnimation, Direction.In, promise) {
            if (options.type == Replace.Type.Stack) {
                for (i in 0 until initialCount) {
                    removeComponent(stack[0])
                }
            } else if (initialCount > 0) {
                removeComponent(stack.removeAt(initialCount - 1))
            }
            (stack[0].view.tag as ViewContext).pushAnimation = animation
            reveal()
        }
    }

    /**
     * Screens are written top first. Plain screens get this stack's screenId as their containerId,
     * nested containers keep what their own serialize wrote, and count is stored as a double.
     */
    override fun serialize(): Bundle {
        val bundle = Bundle()
        val screens =  ArrayList<Bundle>()

        bundle.putString("containerId", containerId)
        bundle.putDouble("count", stack.size.toDouble())
        bundle.putString("type", SERIALIZED_TYPE)
        bundle.putBoolean(OPTIONS_DESTROYED, destroyed)

        var i = stack.size - 1
        while(i >= 0) {
            val componentView = stack[i]
            val serializedScreen = componentView.serialize()
            if(componentView !is IReactComponentStack) {
                serializedScreen.putString("containerId", screenId)
            }
            screens.add(serializedScreen)
            i--
        }

        bundle.putParcelableArrayList("screens", screens)
        return bundle
    }

    // containers use the screenId as their containerId
    val containerId: String
        get() = screenId.ifBlank {
            (context as ReactComponentActivity).containerId
        }

    override fun setId(id: String) {
        screenId = id
    }

    /**
     * Each ModalStack child is popped with a Dismiss request built from its containerId, and all
     * of them receive the same promise; with no modals the promise resolves at once.
     */
    override fun dismissAllModals(animated: Boolean, promise: IPromise) {
        val modals = stack.filterIsInstance<ModalStack>()
        if (modals.isEmpty()) {
            promise.resolve()
        } else {
            modals.forEach { modal ->
                val pop = Pop(Bundle().apply {
                    putString("type", Pop.Type.Dismiss.propValue)
                    putString("screenId", modal.containerId)
                    putString("containerId", modal.containerId)
                    putBoolean("animated", animated)
                })
                modal.pop(pop, promise)
            }
        }
    }

    /**
     * Pops everything above the matching screen, which becomes the new top. Example: four screens
     * with the target at index 1 give a count of 4 - 1 - 1 = 2; a target already on top gives 0,
     * which popMany rejects.
     */
    private fun popUntil(options: Pop, promise: IPromise) {
        val tuple = findByScreenId(options.screenId)
        if (tuple == null) {
            promise.reject(ScreenNotFoundException())
        } else {
            val count = stack.size - tuple.first - 1
            popMany(count, promise, options.animationOverride)
        }
    }

    /**
     * Removes every screen below the top without animation, then gives the survivor the bottom
     * screen's push animation, so popTop plays its complement. Example: [A, B, C] loses A and B, C
     * takes A's animation, and C is popped.
     */
    private fun popDismiss(promise: IPromise, animationOverride: Animation?) {
        if(stack.size >= 1) {
            val pushAnimation = (stack[0].view.tag as ViewContext).pushAnimation
            while(stack.size > 1) {
                notifyScreenWillDestroy(stack[0])
                removeComponent(stack[0])
            }
            (stack[0].view.tag as ViewContext).pushAnimation = pushAnimation

            popTop(promise, animationOverride)
        } else {
            promise.reject(ContainerEmptyException())
        }
    }

    /**
     * The count is clamped to the stack size. Screens above the lowest popped one are removed at
     * once, top first, without animation; only the lowest is animated out through popTop. Example:
     * with five screens and a count of 3, indexes 4 and 3 are removed, then index 2 animates out
     * over the view cached from index 1.
     */
    private fun popMany(count: Int, promise: IPromise, animationOverride: Animation?) {
        if (stack.isEmpty()) {
            promise.reject(ContainerEmptyException())
        } else if (count <= 0) {
            promise.reject(NoScreensToPopException())
        } else {
            cacheBottomViewForPopAnimation(count)
            var i = Math.min(stack.size, count) - 1
            while (i >= 0) {
                if (i == 0) {
                    popTop(promise, animationOverride)
                } else {
                    notifyScreenWillDestroy(stack[stack.size - 1])
                    removeComponent(stack.removeAt(stack.size - 1))
                }
                i--
            }
        }
    }

    /**
     * Every screen gets a will-destroy event before any is removed. Emptying the children fires
     * onAfterEmptied while the listeners are still registered, and only then are they cleared.
     */
    override fun destroy() {
        for (i in 0 until stackCount) {
            notifyScreenWillDestroy(stack[i])
        }
        while (childCount > 0) {
            removeComponent(asComponentView(getChildAt(0)))
        }

        listeners.clear()

        destroyed = true
    }

    override fun obscure() {
        top()?.obscure()
    }

    override fun reveal() {
        top()?.reveal()
    }

    /**
     * Setting this reapplies child visibility at once; it is shown only while the stack is empty.
     */
    override var mainView: View? = null
        set(value) {
            field = value
            updateChildViewVisibility()
        }

    /**
     * Each addView overload inserts into the stack list first, at the given index or at the end,
     * so a child whose tag holds no ViewContext throws before it is attached.
     */
    override fun addView(child: View) {
        addToInternalStack(child, stack.size)
        super.addView(child)
        adjustElevations()
    }

    override fun addView(child: View, index: Int) {
        addToInternalStack(child, index)
        super.addView(child, index)
        adjustElevations()
    }

    override fun addView(child: View, width: Int, height: Int) {
        addToInternalStack(child, stack.size)
        super.addView(child, width, height)
        adjustElevations()
    }

    override fun addView(child: View, params: ViewGroup.LayoutParams) {
        addToInternalStack(child, stack.size)
        super.addView(child, params)
        adjustElevations()
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        addToInternalStack(child, index)
        super.addView(child, index, params)
        adjustElevations()
    }

    /**
     * Gives the last child 96 dp of elevation and every other child none, so the top child draws
     * above the rest.
     */
    private fun adjustElevations() {
        for (i in 0 until childCount) {
            val view = getChildAt(i)
            val elevation = if (i == childCount - 1) dpToPx(ELEVATION_STEP_DP) else 0f
            ViewCompat.setElevation(view, elevation)
        }
    }

    /**
     * A view already in the list is not added again; the first entry fires onPopulated.
     */
    private fun addToInternalStack(child: View, index: Int) {
        val componentView = asComponentView(child)
        if (!stack.contains(componentView)) {
            stack.add(index, componentView)
            if (stack.size == 1) {
                notify { it.onPopulated(this) }
            }
        }
    }

    /**
     * Searches from the bottom and returns the first match with its index.
     */
    private fun findByScreenId(screenId: String): Pair<Int, IReactComponentView>? {
        for (i in stack.indices) {
            val screen = stack[i]
            if (screen.screenId == screenId) {
                return Pair(i, screen)
            }
        }

        return null
    }

    /**
     * With no animator recorded for the component, this changes nothing.
     */
    private fun cancelAnimation(componentView: IReactComponentView) {
        val animator = animations[componentView]
        animator?.cancel()
        animations.remove(componentView)
    }

    /**
     * Any animator already running on the same component is cancelled first. The new animator
     * moves the view over the cached viewBelow and gets the finalize lambda for its direction.
     * When it ends the promise resolves and the callback runs, whether or not it was cancelled.
     */
    private fun playAnimation(
        componentView: IReactComponentView,
        animation: Animation,
        direction: Direction,
        promise: IPromise?,
        callback: ((Boolean) -> Unit)? = null
    ) {
        cancelAnimation(componentView)
        updateVisibility()

        val finalizeAnimation = when (direction) {
            Direction.In -> finalizeInAnimation
            Direction.Out -> finalizeOutAnimation
        }

        val animator = createStackAnimator(this, componentView.view, viewBelow, animation, finalizeAnimation)
        animations[componentView] = animator

        notify {
            it.onBeforeModalAnimation(this)
        }

        startAnimation(animator) { cancelled ->
            promise?.resolve()
            callback?.invoke(cancelled)
        }
    }

    /**
     * Finds the component by its animator and drops its entry; lower children are hidden and
     * listeners told only if the animation was not cancelled.
     */
    private val finalizeInAnimation = { animator: Animator, cancelled: Boolean ->
        componentFromAnimator(animator)?.let {
            animations.remove(it)
            if (!cancelled) {
                updateChildViewVisibility()
                notify { it.onAfterModalAnimation(this) }
            }
        }
        Unit
    }

    /**
     * Works like the enter case, but an uncancelled exit also removes the component, which is
     * where a popped view finally leaves the view group.
     */
    private val finalizeOutAnimation = { animator: Animator, cancelled: Boolean ->
        componentFromAnimator(animator)?.let {
            animations.remove(it)
            if (!cancelled) {
                removeComponent(it)
                updateChildViewVisibility()
                notify { it.onAfterModalAnimation(this) }
            }
        }
        Unit
    }

    /**
     * Detaches the view, drops it from the list and stops its animator, then fires onAfterEmptied
     * if nothing is left. A nested container is destroyed along with it, and unmount is posted to
     * run later on the handler.
     */
    private fun removeComponent(component: IReactComponentView) {
        removeView(component.view)
        stack.remove(component)

        cancelAnimation(component)

        adjustElevations()
        updateVisibility()

        if (stack.size == 0) {
            notify { it.onAfterEmptied(this) }
        }

        component.obscure()

        if (component is IReactComponentStack) {
            component.destroy()
        }

        // unmount on the next run loop rather than synchronously
        defaultHandler.post { component.unmount() }
    }

    private fun notifyScreenWillDestroy(componentView: IReactComponentView) {
        sendScreenWillDestroy(componentView, containerId)
    }

    /**
     * Searches by value, so it returns null once the entry has been removed.
     */
    private fun componentFromAnimator(animator: Animator): IReactComponentView? {
        return animations.entries.firstOrNull { animator == it.value }?.key
    }

    private enum class Direction {
        In,
        Out
    }

    private fun updateVisibility() {
        // The container itself is visible only while it has children.
        setVisible(childCount > 0)
    }

    private fun updateChildViewVisibility() {
        // While any animation runs, the lower children are left as they are; otherwise every child
        // but the last is set gone.
        if (animations.isEmpty()) {
            if (childCount > 0) {
                // make all views but the last invisible
                for (ix in 0 until childCount - 1) {
                    val view = getChildAt(ix)
                    view.setGone(true)
                }
            }
        }
        mainView?.setVisible(stack.isEmpty())
    }

    // view shown beneath the animating view, cleared on the next run loop
    private var viewBelow: View? = null
    /**
     * The current top child, or mainView on an empty stack, becomes the backdrop. Only the first
     * cache call before the posted reset takes effect, so a later call in the same pass keeps the
     * earlier view.
     */
    private fun cacheTopViewForPushAnimation() {
        if (viewBelow == null) {
            viewBelow = if (childCount > 0) getChildAt(childCount - 1) else mainView
            defaultHandler.post { viewBelow = null }
        }
    }
    /**
     * Example: with three screens, popping one gives index 3 - 1 - 1 = 1, the screen right below
     * the top; popping all three gives a negative index, and mainView is used.
     */
    private fun cacheBottomViewForPopAnimation(popCount: Int = 1) {
        if (viewBelow == null) {
            val ix = stackCount - 1 - popCount
            viewBelow = if (ix >= 0) stack[ix].view else mainView
            defaultHandler.post { viewBelow = null }
        }
    }
    private fun cacheBottomViewForReplaceAnimation(view: View) {
        if (viewBelow == null) {
            viewBelow = view
            defaultHandler.post { viewBelow = null }
        }
    }

    /**
     * The application context must implement IReactContextProvider, or the cast throws; the same
     * holds for defaultHandler.
     */
    private val reactInstanceManager: ReactInstanceManager get() {
        val contextProvider = context.applicationContext as IReactContextProvider
        return contextProvider.reactInstanceManager
    }

    private fun hideSoftKeyboard() = ContextCompat
        .getSystemService(context, InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)

    /**
     * Iterates over a copy, so a listener may add or remove listeners while it is being notified.
     */
    internal fun notify(fn: (IReactComponentStack.EventListener) -> Unit) = listeners.toList().forEach(fn)

    private val defaultHandler: Handler get() {
        val contextProvider = context.applicationContext as IReactContextProvider
        return contextProvider.defaultHandler
    }

    /**
     * Stored in each child's tag; replace and popDismiss rewrite pushAnimation so the remaining
     * screen carries the bottom screen's exit animation.
     */
    private data class ViewContext(
        val componentView: IReactComponentView,
        var pushAnimation: Animation,
        val cancelDefaultBackPress: Boolean
    )

    companion object {
        const val SERIALIZED_TYPE = "stack"
        const val OPTIONS_DESTROYED = "destroyed"

        private const val END = -1

        private const val ELEVATION_STEP_DP = 96f

        private fun resultForPush(screen: Screen) = Bundle().apply {
            putString("containerId", screen.containerId)
            putStringArrayList("screenIds", arrayListOf(screen.screenId))
        }

        /**
         * Requires a non-empty list; pushMany calls this only with two or more screens.
         */
        private fun resultForPush(screens: List<Screen>) = Bundle().apply {
            putString("containerId", screens[0].containerId)
            putStringArrayList("screenIds", screens.screenIds())
        }

        /**
         * Throws unless the view's tag holds a ViewContext.
         */
        private fun asComponentView(view: View): IReactComponentView {
            val tag = view.tag
            if (tag == null || tag !is ViewContext) {
                throw RuntimeException("child view's tag is not of type 'ViewContext'")
            }
            return tag.componentView
        }
    }
}
