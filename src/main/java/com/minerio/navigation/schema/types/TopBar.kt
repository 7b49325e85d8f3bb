package com.minerio.navigation.schema.types

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.minerio.navigation.ext.boolean
import com.minerio.navigation.ext.color
import com.minerio.navigation.ext.getColor
import com.minerio.navigation.ext.optionalParcelable
import com.minerio.navigation.ext.parcelable
import com.minerio.navigation.ext.parcelableArrayList
import com.minerio.navigation.ext.putColor
import com.minerio.navigation.ext.string
import com.minerio.navigation.ext.writeBool
import com.minerio.navigation.ext.writeColor
import com.minerio.navigation.ext.writeOptionalParcelable
import com.minerio.navigation.ext.writeParcelableArrayList
import com.minerio.navigation.util.isBundle
import java.util.Objects

/**
 * TopBar section of the schema
 *
 * Properties:
 * @property title String The text to show in the top bar.
 * @property titleImage Image The image to show in the top bar.
 * @property textColor Int? The text color of the top bar.
 * @property tintColor Int? The tint color of the top bar.
 * @property backgroundColor Int? The background color of the top bar.
 * @property showBorder Boolean Whether to show a bottom separator.
 * @property hideBackButton Boolean Does not show the back button.
 * @property hideDefaultCloseButton Boolean Does not show the default close button.
 * @property hidden Boolean Will cause the bar to be invisible.
 * @property backButton TopBarButton? Will show a button to navigate back.
 * @property leftButton TopBarButton? Will show a button on the left side.
 * @property rightButtons ArrayList<TopBarButton> Will show buttons on the right side.
 * @property titleBadge Badge? The badge to show in the top bar.
 */
class TopBar : Parcelable {

    /**
     * Named CREATOR so that Parcel can find the creator through the static field the Android
     * framework looks up by that name.
     */
    companion object CREATOR : Parcelable.Creator<TopBar> {
        const val OPTION_TITLE = "title"
        const val OPTION_TITLE_IMAGE = "titleImage"
        const val OPTION_TEXT_COLOR = "textColor"
        const val OPTION_TINT_COLOR = "tintColor"
        const val OPTION_BACKGROUND_COLOR = "backgroundColor"
        const val OPTION_SHOW_BORDER = "showBorder"
        const val OPTION_HIDE_BACK_BUTTON = "hideBackButton"
        const val OPTION_HIDE_DEFAULT_CLOSE_BUTTON = "hideDefaultCloseButton"
        const val OPTION_HIDDEN = "hidden"
        const val OPTION_BACK_BUTTON = "backButton"
        const val OPTION_LEFT_BUTTON = "leftButton"
        const val OPTION_RIGHT_BUTTONS = "rightButtons"
        const val OPTION_TITLE_BADGE = "titleBadge"

        override fun createFromParcel(source: Parcel): TopBar = TopBar(source)

        override fun newArray(size: Int): Array<TopBar?> = arrayOfNulls(size)

        private fun extractTopBarButton(key: String, options: Bundle): TopBarButton? {
            // The type check comes first, so a key that is absent or holds a non-Bundle value
            // gives null instead of failing on the non-null assertion.
            return if (options.isBundle(key)) TopBarButton(options.getBundle(key)!!) else null
        }

        private fun extractTopBarButtonArray(
            key: String,
            options: Bundle
        ): ArrayList<TopBarButton> {
            val buttons = ArrayList<TopBarButton>()

            if (options.containsKey(key)) {
                // A key that is present but holds null yields an empty list rather than an
                // exception.
                val buttonsBundle = options.getParcelableArrayList<Bundle>(key) ?: arrayListOf()

                buttonsBundle.forEach {
                    val button = TopBarButton(it)
                    buttons.add(button)
                }
            }

            // The stored list is in reverse of the bundle's order. With bundles [a, b, c],
            // rightButtons is [c, b, a]. The parcel keeps the stored order; toBundle reverses it
            // back.
            buttons.reverse()

            return buttons
        }
    }

    /** The text to show in the top bar. */
    val title: String

    /** The image to show in the top bar. */
    val titleImage: Image

    /** The text color of the top bar. */
    val textColor: Int?

    /** The tint color of the top bar. */
    val tintColor: Int?

    /** The background color of the top bar. */
    val backgroundColor: Int?

    /** Whether to show a bottom separator. */
    val showBorder: Boolean

    /** If true, do not show a back button. */
    val hideBackButton: Boolean

    /** If true, do not show the default close button. */
    val hideDefaultCloseButton: Boolean

    /** If true, the bar will be invisible. */
    val hidden: Boolean

    /** If set, will show a button to navigate back. */
    val backButton: TopBarButton?

    /** If set, will show a button on the left side. */
    val leftButton: TopBarButton?

    /** If set, will show buttons on the right side. */
    val rightButtons: ArrayList<TopBarButton>

    /** The badge to show in the top bar. */
    val titleBadge: Badge?

    /**
     * @param options A bundle containing Top Bar options.
     */
    constructor(options: Bundle) {
        // Bundle.getString with a default also returns "" when the key maps to null, so title is
        // never null.
        this.title = options.getString(OPTION_TITLE, "")
        // A missing title image still builds an Image from an empty Bundle, so titleImage is never
        // null.
        this.titleImage = Image(options.getBundle(OPTION_TITLE_IMAGE) ?: Bundle())
        this.textColor = options.getColor(OPTION_TEXT_COLOR)
        this.tintColor = options.getColor(OPTION_TINT_COLOR)
        this.backgroundColor = options.getColor(OPTION_BACKGROUND_COLOR)

        // All four flags default to false when their keys are absent.
        this.showBorder = options.getBoolean(OPTION_SHOW_BORDER, false)
        this.hideBackButton = options.getBoolean(OPTION_HIDE_BACK_BUTTON, false)
        this.hideDefaultCloseButton =
            options.getBoolean(OPTION_HIDE_DEFAULT_CLOSE_BUTTON, false)
        this.hidden = options.getBoolean(OPTION_HIDDEN, false)

        this.backButton = extractTopBarButton(OPTION_BACK_BUTTON, options)
        this.leftButton = extractTopBarButton(OPTION_LEFT_BUTTON, options)
        this.rightButtons = extractTopBarButtonArray(OPTION_RIGHT_BUTTONS, options)
        this.titleBadge = Badge.extract(options, OPTION_TITLE_BADGE)
    }

    /**
     * @param source A parcel with TopBar data
     */
    constructor(source: Parcel) {
        // Fields must be read in exactly the order writeToParcel writes them. Reordering either
        // side shifts every later field.
        this.title = source.string()
        // The non-null assertion holds for parcels from writeToParcel, which always writes a
        // non-null titleImage.
        this.titleImage = source.parcelable(Image::class.java.classLoader)
        this.textColor = source.color()
        this.tintColor = source.color()
        this.backgroundColor = source.color()

        this.showBorder = source.boolean()
        this.hideBackButton = source.boolean()
        this.hideDefaultCloseButton = source.boolean()
        this.hidden = source.boolean()

        // Optional values are read with the optional helpers, matching writeOptionalParcelable on
        // the write side.
        this.backButton =
            source.optionalParcelable(TopBarButton::class.java.classLoader)
        this.leftButton =
            source.optionalParcelable(TopBarButton::class.java.classLoader)
        this.rightButtons = source.parcelableArrayList(TopBarButton::class.java.classLoader)
        this.titleBadge = source.optionalParcelable(Badge::class.java.classLoader)
    }

    /**
     * Flatten the object into a Parcel
     *
     * @param dest The Parcel in which the object will be written.
     * @param flags Additional flags about how the object should be written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Write order is the parcel format and must mirror the Parcel constructor field by field.
        dest.run {
            writeString(title)
            writeParcelable(titleImage, flags)
            writeColor(textColor)
            writeColor(tintColor)
            writeColor(backgroundColor)

            writeBool(showBorder)
            writeBool(hideBackButton)
            writeBool(hideDefaultCloseButton)
            writeBool(hidden)

            writeOptionalParcelable(backButton, flags)
            writeOptionalParcelable(leftButton, flags)
            writeParcelableArrayList(rightButtons, flags)
            writeOptionalParcelable(titleBadge, flags)
        }
    }

    /** Creates a [Bundle] from this object. */
    fun toBundle(): Bundle {
        return Bundle().apply {
            putString(OPTION_TITLE, title)
            putBundle(OPTION_TITLE_IMAGE, titleImage.toBundle())
            putColor(OPTION_TEXT_COLOR, textColor)
            putColor(OPTION_TINT_COLOR, tintColor)
            putColor(OPTION_BACKGROUND_COLOR, backgroundColor)
            putBoolean(OPTION_SHOW_BORDER, showBorder)
            putBoolean(OPTION_HIDE_BACK_BUTTON, hideBackButton)
            putBoolean(OPTION_HIDE_DEFAULT_CLOSE_BUTTON, hideDefaultCloseButton)
            putBoolean(OPTION_HIDDEN, hidden)
            putBundle(OPTION_BACK_BUTTON, backButton?.toBundle())
            putBundle(OPTION_LEFT_BUTTON, leftButton?.toBundle())
            // Right buttons are stored as a list of Bundles in the order given, the element type
            // and order the Bundle constructor reads back under this key.
            putParcelableArrayList(
                OPTION_RIGHT_BUTTONS,
                ArrayList(rightButtons.reversed().map { it.toBundle() })
            )
            putBundle(OPTION_TITLE_BADGE, titleBadge?.toBundle())
        }
    }

    /**
     * @param other Any type to compare TopBar too.
     * @return true if the two items are equal, otherwise false
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TopBar) return false

        // Every field is compared, and hashCode must hash the same set so equal bars get equal
        // hashes.
        return title == other.title &&
                titleImage == other.titleImage &&
                textColor == other.textColor &&
                tintColor == other.tintColor &&
                backgroundColor == other.backgroundColor &&
                showBorder == other.showBorder &&
                hideBackButton == other.hideBackButton &&
                hideDefaultCloseButton == other.hideDefaultCloseButton &&
                hidden == other.hidden &&
                backButton == other.backButton &&
                leftButton == other.leftButton &&
                rightButtons == other.rightButtons &&
                titleBadge == other.titleBadge
    }

    /**
     * @return the hash code of the TopBar
     */
    override fun hashCode(): Int {
        // Objects.hash boxes the nullable colors and flags, and null entries hash as 0.
        return Objects.hash(
            this.title,
            this.titleImage,
            this.textColor,
            this.tintColor,
            this.backgroundColor,
            this.showBorder,
            this.hideBackButton,
            this.hideDefaultCloseButton,
            this.hidden,
            this.backButton,
            this.leftButton,
            this.rightButtons.hashCode(),
            this.titleBadge
        )
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable instance's marshaled [Parcel]
     *
     * @return a bitmask indicating the set of special object types marshaled by this Parcelable object instance.
     */
    override fun describeContents(): Int {
        // Nothing here marshals file descriptors, so no special content flags apply.
        return 0
    }
}
