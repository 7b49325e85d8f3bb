/*
 * Registers CarouselView with React Native as NWCarouselView. The UIManager's child operations are
 * sent to the carousel's adapter rather than to the ViewGroup, so each React child becomes a page.
 * Props are passed straight to view properties, using CarouselView.Defaults as the reset values.
 * The exported event constants link the itemChangedEvent to the onSnapToItem JavaScript callback.
 * The snapToItem command sets selectedItem.
 */
package com.minerio.carousel

import android.view.View
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.minerio.carousel.CarouselView.Defaults

@Suppress("unused")
@ReactModule(name = CarouselViewManager.NAME)
class CarouselViewManager : ViewGroupManager<CarouselView>() {

    companion object {
        const val NAME = "NWCarouselView"
        private const val SNAP_TO_ITEM_COMMAND_ID = 1
        private const val SNAP_TO_ITEM_COMMAND_NAME = "snapToItem"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): CarouselView {
        return CarouselView(reactContext)
    }

    override fun addView(carousel: CarouselView, child: View, index: Int) {
        carousel.adapter.add(child, index)
    }

    override fun addViews(carousel: CarouselView, children: MutableList<View>) {
        carousel.adapter.add(children)
    }

    /**
     * The count and the lookups come from the adapter, so they match what addView stored and not
     * the view's real children.
     */
    override fun getChildCount(carousel: CarouselView): Int {
        return carousel.adapter.itemCount
    }

    override fun getChildAt(carousel: CarouselView, index: Int): View {
        return carousel.adapter.get(index)
    }

    /**
     * An index outside the adapter's list throws, as removeAt does.
     */
    override fun removeViewAt(carousel: CarouselView, index: Int) {
        carousel.adapter.remove(index)
    }

    override fun removeView(carousel: CarouselView, child: View) {
        carousel.adapter.remove(child)
    }

    override fun removeAllViews(carousel: CarouselView) {
        carousel.adapter.clear()
    }

    override fun getName(): String {
        return NAME
    }

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        // The super map may be null, so a new map is used in that case. The entry tells React
        // Native to deliver itemChangedEvent to the onSnapToItem prop.
        return (super.getExportedCustomDirectEventTypeConstants()
            ?: mutableMapOf<String, Any>())
            .apply {
                put(
                    CarouselView.ItemChangedEvent.NATIVE_EVENT_NAME,
                    mutableMapOf(
                        "registrationName" to CarouselView.ItemChangedEvent.JS_CALLBACK_NAME
                    )
                )
            }
    }

    override fun getCommandsMap(): MutableMap<String, Int> {
        return (super.getCommandsMap()
            ?: mutableMapOf<String, Int>())
            .apply {
                // JavaScript dispatches snapToItem by this numeric id, 1, which receiveCommand
                // matches.
                put(SNAP_TO_ITEM_COMMAND_NAME, SNAP_TO_ITEM_COMMAND_ID)
            }
    }

    override fun receiveCommand(carousel: CarouselView, commandId: Int, args: ReadableArray?) {
        when (commandId) {
            // Missing or empty arguments are ignored. An out-of-range index is dropped by
            // selectedItem, and any other command id goes to the base class.
            SNAP_TO_ITEM_COMMAND_ID ->
                if ((args != null) && (args.size() > 0)) carousel.selectedItem = args.getInt(0)

            else -> super.receiveCommand(carousel, commandId, args)
        }
    }

    /**
     * Returning true tells React Native not to lay out the children itself, leaving their sizing
     * to the pager and holders.
     */
    override fun needsCustomLayoutForChildren(): Boolean {
        return true
    }

    @ReactProp(name = "initialItem", defaultInt = Defaults.initialItem)
    fun setInitialItem(carousel: CarouselView, value: Int) {
        // Only takes effect if this is set before the matching child is added, because the adapter
        // callback jumps just once.
        carousel.initialItemIndex = value
    }

    @ReactProp(name = "alignment")
    fun setAlignment(carousel: CarouselView, alignment: String?) {
        // Unrecognised strings, and a prop that is omitted or removed, fall back to center alignment.
        carousel.adapter.alignment = CarouselView.Adapter.Alignment.from(alignment)
    }

    @ReactProp(name = "negativeMargin", defaultInt = Defaults.negativeMargin)
    fun setNegativeMargin(carousel: CarouselView, margin: Int) {
        carousel.negativeMargin = margin
    }

    @ReactProp(name = "autoplay", defaultBoolean = Defaults.autoplay)
    fun setAutoplay(carousel: CarouselView, autoplay: Boolean) {
        carousel.autoplay = autoplay
    }

    @ReactProp(name = "autoplayInterval", defaultInt = Defaults.autoplayInterval)
    fun setAutoplayInterval(carousel: CarouselView, interval: Int) {
        carousel.autoplayInterval = interval
    }
}
