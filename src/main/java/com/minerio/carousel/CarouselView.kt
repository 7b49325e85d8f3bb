/*
 * Shows React child views as swipeable pages of a ViewPager2 and reports page changes back to
 * JavaScript. The nested Adapter keeps the children in its own list and places each one into a
 * full-size FrameLayout holder when the page is bound. Each added child reports its index back to
 * the view, so the pager can jump once to the initial item as soon as that item exists. Every page
 * selection is sent as an ItemChangedEvent through the UIManager's event dispatcher. Autoplay
 * posts a runnable on a shared handler; each advance smooth-scrolls, and the return to the idle
 * state posts it again, while a drag or detaching removes it.
 */
package com.minerio.carousel

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.RootViewUtil
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.minerio.core.ui.removeFromParent
import com.minerio.navigation.util.dpToPx
import com.minerio.navigation.util.sharedHandler
import com.minerio.navigation.view.ReactComponentView

class CarouselView : FrameLayout {

    /**
     * Every constructor runs init, so the context must always be a ReactContext that has a
     * UIManagerModule.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(context)
    }

    /**
     * The view manager also uses these values as its ReactProp defaults, so a prop that is removed
     * resets to the same value the view starts with.
     */
    object Defaults {
        const val initialItem = 0
        const val negativeMargin = 0
        const val autoplay = false
        const val autoplayInterval = 5000
    }

    /**
     * The React children live only in allReactViews and never become direct children of this view;
     * the pager shows them through the holders.
     */
    class Adapter(private val itemAddedCallback: (itemIndex: Int) -> Unit) : RecyclerView.Adapter<ViewHolder>() {

        private val allReactViews = mutableListOf<View>()

        /**
         * A holder starts as an empty full-size FrameLayout; the real child is inserted only when
         * bind runs.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val holderView = FrameLayout(parent.context).apply {
                layoutParams = layoutParams()
            }
            return ViewHolder(holderView)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val childView = allReactViews[position]
            holder.bind(childView)
        }

        override fun getItemCount(): Int {
            return allReactViews.count()
        }

        fun get(index: Int): View {
            return allReactViews[index]
        }

        /**
         * notifyDataSetChanged rebinds every page, so an insertion in the middle moves the views
         * that follow it to their new positions.
         */
        fun add(reactView: View, index: Int) {
            allReactViews.add(index, reactView)
            itemAddedCallback(allReactViews.count() - 1)
            reactView.layoutParams = layoutParams()
            notifyDataSetChanged()
        }

        /**
         * Appended views report their indexes in order, so an initial item of 2 is found when the
         * third view is added.
         */
        fun add(reactViews: List<View>) {
            reactViews.forEach { view ->
                allReactViews.add(view)
                itemAddedCallback(allReactViews.count() - 1)
                view.layoutParams = layoutParams()
            }
            notifyDataSetChanged()
        }

        /**
         * removeAt throws IndexOutOfBoundsException if the index is outside 0 until the count.
         */
        fun remove(index: Int) {
            allReactViews.removeAt(index)
            notifyDataSetChanged()
        }

        /**
         * A null view, or one that is not in the list, is ignored.
         */
        fun remove(view: View?) {
            view ?: return
            val index = allReactViews.indexOf(view)
            if (index >= 0) {
                remove(index)
            }
        }

        fun clear() {
            allReactViews.clear()
            notifyDataSetChanged()
        }

        enum class Alignment(val rawValue: String) {
            Left("left"),
            Center("center");

            companion object {
                private val defaultAlignment = Center

                val default: Alignment
                    get() = defaultAlignment

                // Unknown values fall back to the default alignment
                fun from(value: String?): Alignment {
                    return values()
                        .firstOrNull { value == it.rawValue }
                        ?: default
                }
            }
        }

        /**
         * Only a real change rebinds the pages, so setting the same alignment again does nothing.
         */
        var alignment: Alignment = Alignment.default
            set(newAlignment) {
                if (field != newAlignment) {
                    field = newAlignment
                    notifyDataSetChanged()
                }
            }
    }

    class ItemChangedEvent(
        surfaceId: Int,
        viewTag: Int,
        private val itemIndex: Int
    ) : Event<ItemChangedEvent>(surfaceId, viewTag) {

        companion object {
            const val NATIVE_EVENT_NAME = "itemChangedEvent"
            const val JS_CALLBACK_NAME = "onSnapToItem"
        }

        override fun getEventName(): String {
            return NATIVE_EVENT_NAME
        }

        /**
         * JavaScript receives the event as { itemIndex: n }.
         */
        override fun getEventData(): WritableMap {
            val writableMap = WritableNativeMap().apply {
                putInt("itemIndex", itemIndex)
            }
            return writableMap
        }
    }

    class ViewHolder(private val wrapperView: ViewGroup) : RecyclerView.ViewHolder(wrapperView) {

        /**
         * Every holder wrapper is tagged with this marker object.
         */
        object TAG

        init {
            wrapperView.tag = TAG
        }

        fun bind(reactView: View) {
            // A view can have only one parent, so the child is first detached from any holder that
            // showed it before. A recycled holder is then cleared of its old child.
            reactView.removeFromParent()
            wrapperView.removeAllViews()
            wrapperView.addView(reactView)
        }
    }

    // Jumps to the initial item once it has been added, but only the first time
    val adapter = Adapter {
        // initialItemWasSet makes the jump a one-time step; later additions, or a second view
        // arriving at the same index, do not move the pager. The jump is not animated.
        if (!initialItemWasSet && (it == initialItemIndex)) {
            pager.setCurrentItem(it, false)
            initialItemWasSet = true
        }
    }

    var initialItemIndex = Defaults.initialItem
    private var initialItemWasSet = false

    /**
     * The stored value is in pixels, and the new value is converted before the comparison. At
     * density 2, a value of 10 dp is stored as 20 px. The default 0 stays 0.
     */
    var negativeMargin = Defaults.negativeMargin
        set(value) {
            @Suppress("RedundantIf")
            if (field != dpToPx(value)) {
                field = dpToPx(value)
                adapter.notifyDataSetChanged()
            }
        }

    var autoplay = Defaults.autoplay
        set(value) {
            if (field != value) {
                field = value
                updateAutoplayTimer()
            }
        }

    var autoplayInterval = Defaults.autoplayInterval
        set(value) {
            if (field != value) {
                field = value
                updateAutoplayTimer()
            }
        }

    /**
     * A value outside 0 until itemCount is ignored. With no adapter the upper bound is -1, so
     * every value is rejected. Valid changes are smooth-scrolled.
     */
    var selectedItem: Int
        get() = pager.currentItem
        set(value) {
            if (value >= 0 && value < (pager.adapter?.itemCount ?: -1)) {
                pager.setCurrentItem(value)
            }
        }

    /**
     * Removing the pending advance keeps the shared handler from moving a pager that is no longer
     * attached.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAutoplayTimer()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAutoplayTimer()
    }

    /**
     * The count check prevents a modulo by zero. With 3 items, the page after index 2 is (2 + 1) %
     * 3 = 0, so the carousel wraps to the start.
     */
    private val autoplayAdvance = Runnable {
        if (adapter.itemCount > 0) {
            pager.setCurrentItem((pager.currentItem + 1) % adapter.itemCount)
        }
    }

    private lateinit var dispatcher: EventDispatcher
    private lateinit var pager: ViewPager2

    private fun init(context: Context) {
        // The cast, and the !! on a missing UIManagerModule, both throw during construction if the
        // context is not a React one.
        dispatcher = (context as ReactContext)
            .getNativeModule(UIManagerModule::class.java)!!
            .eventDispatcher

        clipToPadding = false
        layoutParams = layoutParams()

        pager = ViewPager2(context).apply {
            layoutParams = layoutParams()
            // The pager neither saves nor restores its own state, so its position comes only from
            // the props, commands and autoplay.
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            clipToPadding = false
            // This keeps one page on each side laid out, so the neighbours exist to be shifted
            // into view.
            offscreenPageLimit = 1
            // Pulls neighbouring pages in by the negative margin so they peek into view
            setPageTransformer { view, position ->
                when (this@CarouselView.adapter.alignment) {
                    Adapter.Alignment.Left -> {
                        // position is the page's offset from the current page. With a margin of 20
                        // px, the page at position 1 moves by -20 and the page at -1 moves by +20.
                        view.translationX = -negativeMargin.toFloat() * position
                    }
                    Adapter.Alignment.Center -> {
                        if (negativeMargin > 0) {
                            // Center doubles the shift: a margin of 20 px at position 1 gives -40.
                            // When the margin is 0, translationX is left unchanged.
                            view.translationX = -negativeMargin.toFloat() * 2 * position
                        }
                    }
                }
            }

            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // This also fires for changes made in code, such as autoplay and snapToItem, so
                // JavaScript hears about every selection.
                override fun onPageSelected(position: Int) {
                    dispatcher.dispatchEvent(
                        ItemChangedEvent(
                            UIManagerHelper.getSurfaceId(this@CarouselView),
                            this@CarouselView.id,
                            position
                        )
                    )
                }

                // Pauses autoplay while the user drags and resumes it once the pager settles
                override fun onPageScrollStateChanged(state: Int) {
                    when (state) {
                        ViewPager2.SCROLL_STATE_DRAGGING -> {
                            stopAutoplayTimer()
                            // The drag is reported to the root view through cancelLastTouchEvent.
                            // The root must be a ReactComponentView, because the cast is not
                            // checked.
                            RootViewUtil.getRootView(this@CarouselView)?.let {
                                (it as ReactComponentView).cancelLastTouchEvent()
                            }
                        }
                        ViewPager2.SCROLL_STATE_IDLE -> {
                            updateAutoplayTimer()
                        }
                    }
                }
            })
            adapter = this@CarouselView.adapter
        }
        addView(pager)
    }

    private fun stopAutoplayTimer() {
        // Only the pending autoplayAdvance is removed; other callbacks on the shared handler are
        // left alone.
        sharedHandler.removeCallbacks(autoplayAdvance)
    }

    private fun updateAutoplayTimer() {
        // Removing the callback first means at most one advance is ever pending. With autoplay on
        // and an interval of 5000, the next page comes after 5 s. An interval of 0 or less turns
        // autoplay off.
        stopAutoplayTimer()
        if (autoplay && autoplayInterval > 0) {
            sharedHandler.postDelayed(autoplayAdvance, autoplayInterval.toLong())
        }
    }

    private fun dpToPx(dp: Int): Int {
        // Delegates to the float conversion and truncates toward zero, so 1.5 px becomes 1.
        return this.dpToPx(dp.toFloat()).toInt()
    }

    companion object {

        /**
         * Every call returns new parameters that fill the parent in both directions.
         */
        private fun layoutParams(): FrameLayout.LayoutParams {
            return FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }
}
