/*
 * Holds one screen's description: its identity strings, props, colors, layout switches, optional
 * animation, top bar, status bar and button images, plus a bit set of flags. The Bundle
 * constructor parses options, and toBundle writes them back using the same constant keys for most
 * fields. The Parcel constructor and writeToParcel carry the same data through a Parcel, so the
 * read order must mirror the write order exactly. Nested options become TopBar, SystemStatusBar or
 * Image objects only when their key holds a Bundle. Flag and synthesizeCloseButton read the flags
 * together with the top bar to decide whether a close button is added.
 */
package com.minerio.navigation.schema.types

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.minerio.navigation.ext.boolean
import com.minerio.navigation.ext.bundle
import com.minerio.navigation.ext.color
import com.minerio.navigation.ext.getBitSet
import com.minerio.navigation.ext.getColor
import com.minerio.navigation.ext.optionalParcelable
import com.minerio.navigation.ext.putBitSet
import com.minerio.navigation.ext.putColor
import com.minerio.navigation.ext.putOptionalBundle
import com.minerio.navigation.ext.readBitSet
import com.minerio.navigation.ext.string
import com.minerio.navigation.ext.writeBitSet
import com.minerio.navigation.ext.writeBool
import com.minerio.navigation.ext.writeColor
import com.minerio.navigation.ext.writeOptionalParcelable
import com.minerio.navigation.schema.componentNameOrThrow
import com.minerio.navigation.schema.containerIdOrThrow
import com.minerio.navigation.schema.extractAnimationOrNull
import com.minerio.navigation.schema.passPropsOrEmptyBundle
import com.minerio.navigation.schema.routeOrEmpty
import com.minerio.navigation.schema.screenIdOrThrow
import com.minerio.navigation.util.BundleComparer
import com.minerio.navigation.util.isBundle
import java.util.BitSet
import java.util.Objects

class Screen : Parcelable {
    val componentName: String
    val screenId: String
    val containerId: String
    val route: String
    val passProps: Bundle
    /**
     * Nullable, so the absence of a color can be told apart from any color value.
     */
    val backgroundColor: Int?
    val drawUnderTopBar: Boolean
    val drawUnderSystemStatusBar: Boolean
    /**
     * This is the only mutable field, and equals and hashCode both include it, so reassigning it
     * changes the screen's equality and hash; avoid it while the screen sits in a hashed
     * collection.
     */
    var animation: Animation?
    val cancelDefaultBackPress: Boolean
    val topBar: TopBar?
    val systemStatusBar: SystemStatusBar?
    val defaultBackButtonImage: Image?
    val defaultCloseButtonImage: Image?
    val flags: BitSet

    constructor(options: Bundle) {
        componentName = options.componentNameOrThrow()
        screenId = options.screenIdOrThrow()
        containerId = options.containerIdOrThrow()
        route = options.routeOrEmpty()
        passProps = options.passPropsOrEmptyBundle()
        backgroundColor = options.getColor(OPTION_BACKGROUND_COLOR)
        // A missing key defaults to false, and the same holds for the other two boolean options.
        drawUnderTopBar = options.getBoolean(OPTION_UNDER_TOPBAR, false)
        drawUnderSystemStatusBar = options.getBoolean(OPTION_UNDER_STATUSBAR, false)
        animation = options.extractAnimationOrNull()
        cancelDefaultBackPress = options.getBoolean(OPTION_CANCEL_DEFAULT_BACK_PRESS, false)
        // isBundle guards getBundle, so the !! runs only when the key holds a Bundle; a missing
        // key or a non-Bundle value leaves topBar null. The next three lines follow the same
        // pattern.
        topBar = if (options.isBundle(OPTION_TOP_BAR)) { TopBar(options.getBundle(OPTION_TOP_BAR)!!) } else { null }
        systemStatusBar = if (options.isBundle(OPTION_SYSTEM_STATUS_BAR)) { SystemStatusBar(options.getBundle(OPTION_SYSTEM_STATUS_BAR)!!) } else { null }
        defaultBackButtonImage = if (options.isBundle(OPTION_DEFAULT_BACK_BUTTON_IMAGE)) { Image(options.getBundle(OPTION_DEFAULT_BACK_BUTTON_IMAGE)!!) } else { null }
        defaultCloseButtonImage = if (options.isBundle(OPTION_DEFAULT_CLOSE_BUTTON_IMAGE)) { Image(options.getBundle(OPTION_DEFAULT_CLOSE_BUTTON_IMAGE)!!) } else { null }
        flags = options.getBitSet("flags")
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
     * field on only one side shifts every later read onto the wrong data.
     */
    constructor(source: Parcel) {
        componentName = source.string()
        screenId = source.string()
        containerId = source.string()
        route = source.string()
        passProps = source.bundle(Bundle::class.java.classLoader)
        backgroundColor = source.color()
        drawUnderTopBar = source.boolean()
        drawUnderSystemStatusBar = source.boolean()
        animation = source.optionalParcelable(Animation::class.java.classLoader)
        cancelDefaultBackPress = source.boolean()
        topBar = source.optionalParcelable(TopBar::class.java.classLoader)
        systemStatusBar = source.optionalParcelable(SystemStatusBar::class.java.classLoader)
        defaultBackButtonImage = source.optionalParcelable(Image::class.java.classLoader)
        defaultCloseButtonImage = source.optionalParcelable(Image::class.java.classLoader)
        flags = source.readBitSet()
    }

    override fun describeContents(): Int = 0

    /**
     * The flags parameter is the Parcelable write flag and is passed on to nested parcelables. It
     * shadows the BitSet field, which is why the last line writes this.flags.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(componentName)
        dest.writeString(screenId)
        dest.writeString(containerId)
        dest.writeString(route)
        dest.writeBundle(passProps)
        dest.writeColor(backgroundColor)
        dest.writeBool(drawUnderTopBar)
        dest.writeBool(drawUnderSystemStatusBar)
        dest.writeOptionalParcelable(animation, flags)
        dest.writeBool(cancelDefaultBackPress)
        dest.writeOptionalParcelable(topBar, flags)
        dest.writeOptionalParcelable(systemStatusBar, flags)
        dest.writeOptionalParcelable(defaultBackButtonImage, flags)
        dest.writeOptionalParcelable(defaultCloseButtonImage, flags)
        dest.writeBitSet(this.flags)
    }

    /**
     * Nested objects are converted through their own toBundle. The option keys are the same
     * constants the Bundle constructor reads, so a Screen built from this Bundle sees the same
     * values for those fields.
     */
    fun toBundle(): Bundle = Bundle().apply {
        putString("componentName", componentName)
        putString("screenId", screenId)
        putString("containerId", containerId)
        putString("route", route)
        putBundle("passProps", passProps)
        putColor(OPTION_BACKGROUND_COLOR, backgroundColor)
        putBoolean(OPTION_UNDER_TOPBAR, drawUnderTopBar)
        putBoolean(OPTION_UNDER_STATUSBAR, drawUnderSystemStatusBar)
        putBundle(OPTION_ANIMATION, animation?.toBundle())
        putBoolean(OPTION_CANCEL_DEFAULT_BACK_PRESS, cancelDefaultBackPress)
        putBundle(OPTION_TOP_BAR, topBar?.toBundle())
        putOptionalBundle(OPTION_SYSTEM_STATUS_BAR, systemStatusBar?.toBundle())
        putOptionalBundle(OPTION_DEFAULT_BACK_BUTTON_IMAGE, defaultBackButtonImage?.toBundle())
        putOptionalBundle(OPTION_DEFAULT_CLOSE_BUTTON_IMAGE, defaultCloseButtonImage?.toBundle())
        putBitSet("flags", flags)
    }

    /**
     * passProps is compared through BundleComparer because Bundle does not override equals. Nested
     * objects use their own equals, and flags uses BitSet equality on the set bits.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is Screen) {
            return false
        }
        return componentName == other.componentName &&
            screenId == other.screenId &&
            containerId == other.containerId &&
            route == other.route &&
            BundleComparer(passProps) == BundleComparer(other.passProps) &&
            backgroundColor == other.backgroundColor &&
            drawUnderTopBar == other.drawUnderTopBar &&
            drawUnderSystemStatusBar == other.drawUnderSystemStatusBar &&
            animation == other.animation &&
            cancelDefaultBackPress == other.cancelDefaultBackPress &&
            topBar == other.topBar &&
            systemStatusBar == other.systemStatusBar &&
            defaultBackButtonImage == other.defaultBackButtonImage &&
            defaultCloseButtonImage == other.defaultCloseButtonImage &&
            flags == other.flags
    }

    /**
     * Hashes a subset of the fields that equals compares, leaving out drawUnderSystemStatusBar and
     * cancelDefaultBackPress, so equal screens still get equal hashes. passProps is wrapped in
     * BundleComparer, as in equals.
     */
    override fun hashCode(): Int = Objects.hash(
        componentName,
        screenId,
        route,
        containerId,
        BundleComparer(passProps),
        backgroundColor,
        systemStatusBar,
        drawUnderTopBar,
        animation,
        topBar,
        defaultBackButtonImage,
        defaultCloseButtonImage,
        flags
    )

    /**
     * Each value is a bit index into the flags BitSet, and exists tests that single bit. For
     * example, a BitSet with bits 1 and 3 set reports IsModal and IsTabRoot but not IsModalRoot;
     * index 0 belongs to none of them.
     */
    enum class Flag(val value: Int) {
        IsModal(1),
        IsModalRoot(2),
        IsTabRoot(3);

        fun exists(bitSet: BitSet) = bitSet.get(value)
    }

    // Modal screens get a close button unless the top bar brings its own buttons or hides the default one
    val synthesizeCloseButton: Boolean
        get() {
            val isModal = Flag.IsModal.exists(flags)
            if (!isModal) return false
            // Example: a modal with no top bar returns true here. A modal whose top bar has no
            // right buttons, no left button and hideDefaultCloseButton false also returns true,
            // while adding a single right button makes it false.
            val modalTopBar = topBar ?: return true
            return modalTopBar.rightButtons.isEmpty() && modalTopBar.leftButton == null && !modalTopBar.hideDefaultCloseButton
        }

    /**
     * Named CREATOR so the companion instance is exposed as the static CREATOR field that
     * Android's Parcelable machinery looks up. It also holds the option keys shared by the Bundle
     * constructor and toBundle.
     */
    companion object CREATOR : Parcelable.Creator<Screen> {
        const val OPTION_BACKGROUND_COLOR = "backgroundColor"
        const val OPTION_UNDER_TOPBAR = "drawUnderTopBar"
        const val OPTION_UNDER_STATUSBAR = "drawUnderSystemStatusBar"
        const val OPTION_ANIMATION = "animation"
        const val OPTION_TOP_BAR = "topBar"
        const val OPTION_CANCEL_DEFAULT_BACK_PRESS = "cancelDefaultBackPress"
        const val OPTION_DEFAULT_BACK_BUTTON_IMAGE = "defaultBackButtonImage"
        const val OPTION_DEFAULT_CLOSE_BUTTON_IMAGE = "defaultCloseButtonImage"
        const val OPTION_SYSTEM_STATUS_BAR = "systemStatusBar"

        override fun createFromParcel(source: Parcel): Screen = Screen(source)

        override fun newArray(size: Int): Array<Screen?> = arrayOfNulls(size)
    }
}
