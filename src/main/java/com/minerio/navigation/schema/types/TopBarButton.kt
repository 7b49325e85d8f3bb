package com.minerio.navigation.schema.types

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.minerio.navigation.ext.boolean
import com.minerio.navigation.ext.optionalParcelable
import com.minerio.navigation.ext.parcelable
import com.minerio.navigation.ext.putOptionalBundle
import com.minerio.navigation.ext.string
import com.minerio.navigation.ext.writeBool
import com.minerio.navigation.ext.writeOptionalParcelable
import java.util.Objects

/**
 * TopBarButton section of the schema
 *
 * Properties:
 * @property id String A unique id for the button
 * @property image Image The image for the bar button
 * @property title String The text for the bar button
 * @property enabled Boolean If false, the user will not be able to interact with the button. Default value: true
 * @property imageRenderMode ImageRenderMode How the image should be interpreted by the System.
     Default value: Tinted
 * @property testId String The testId of the Button. The default value: ""
 * @property badge Badge? The badge to show on the button. If the badge is nil, no badge is shown.
 */
class TopBarButton : Parcelable {

    /** How the image should be interpreted by the System. */
    enum class ImageRenderMode(val rawValue: String) {
        Original("original"),
        Tinted("tinted");

        companion object {
            /**
             * Only the exact string "original" maps to Original. Any other value, including
             * unknown or differently cased strings, becomes Tinted.
             */
            fun from(value: String) =
                if (value == "original") Original else DEFAULT_IMAGE_RENDER_MODE
        }
    }

    companion object CREATOR : Parcelable.Creator<TopBarButton> {
        const val OPTION_ID = "id"
        const val OPTION_IMAGE = "image"
        const val OPTION_TITLE = "title"
        const val OPTION_TEST_ID = "testID"
        const val OPTION_ENABLED = "enabled"
        const val OPTION_IMAGE_RENDER_MODE = "imageRenderMode"
        const val OPTION_BADGE = "badge"

        /**
         * Both the Bundle default and the fallback in ImageRenderMode.from use this value.
         */
        val DEFAULT_IMAGE_RENDER_MODE = ImageRenderMode.Tinted

        override fun createFromParcel(source: Parcel): TopBarButton = TopBarButton(source)

        override fun newArray(size: Int): Array<TopBarButton?> = arrayOfNulls(size)
    }

    /** A unique id for the button */
    val id: String

    /** The testId of the Button. The default value: "" */
    val testId: String

    /** The image for the bar button. */
    val image: Image

    /** The text for the bar button. */
    val title: String

    /**
     * If false, the user will not be able to interact with the button.
     * The default value: true
     */
    val enabled: Boolean

    /**
     * How the image should be interpreted by the System.
     * Default value: tinted
     */
    val imageRenderMode: ImageRenderMode

    /** The badge to show on the button. If the badge is nil, no badge is shown. */
    val badge: Badge?

    /** Provides main constructor access through the Bundle to [TopBarButton] */
    constructor(options: Bundle) {
        // A missing id becomes "unknownButtonId", so buttons without ids share that same id.
        this.id = options.getString(OPTION_ID, "unknownButtonId")
        this.testId = options.getString(OPTION_TEST_ID, "")
        this.image = Image(options.getBundle(OPTION_IMAGE) ?: Bundle())
        this.title = options.getString(OPTION_TITLE, "")
        // Buttons are enabled unless the bundle explicitly says false.
        this.enabled = options.getBoolean(OPTION_ENABLED, true)
        // A missing key goes through the default's raw value "tinted" and maps back to Tinted.
        this.imageRenderMode = ImageRenderMode.from(
            options.getString(OPTION_IMAGE_RENDER_MODE, DEFAULT_IMAGE_RENDER_MODE.rawValue)
        )
        this.badge = Badge.extract(options, OPTION_BADGE)
    }

    /**
     * @param source A parcel with TopBarButton data
     */
    constructor(source: Parcel) {
        // Reads must follow the exact order of writeToParcel: id, testId, image, title, enabled,
        // render mode, badge.
        this.id = source.string()
        this.testId = source.string()
        // The non-null assertion holds because writeToParcel always writes a non-null image.
        this.image = source.parcelable(Image::class.java.classLoader)
        this.title = source.string()
        this.enabled = source.boolean()
        // The mode travels as its raw string and is mapped back by ImageRenderMode.from.
        this.imageRenderMode = ImageRenderMode.from(source.string())
        this.badge = source.optionalParcelable(Badge::class.java.classLoader)
    }

    /**
     * Flatten the object into a Parcel
     *
     * @param dest The Parcel in which the object will be written.
     * @param flags Additional flags about how the object should be written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            writeString(id)
            writeString(testId)
            writeParcelable(image, flags)
            writeString(title)
            writeBool(enabled)
            // The raw value is written rather than the enum name, so the Parcel constructor's
            // mapping through ImageRenderMode.from applies.
            writeString(imageRenderMode.rawValue)
            writeOptionalParcelable(badge, flags)
        }
    }

    /** Creates a [Bundle] from this object. */
    fun toBundle(): Bundle {
        return Bundle().apply {
            putString(OPTION_ID, id)
            putString(OPTION_TEST_ID, testId)
            putBundle(OPTION_IMAGE, image.toBundle())
            putString(OPTION_TITLE, title)
            putBoolean(OPTION_ENABLED, enabled)
            putString(OPTION_IMAGE_RENDER_MODE, imageRenderMode.rawValue)
            putOptionalBundle(OPTION_BADGE, badge?.toBundle())
        }
    }

    /**
     * @param other Any type to compare TopBarButton too.
     * @return true if the two items are equal, otherwise false
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TopBarButton) return false

        return id == other.id &&
                testId == other.testId &&
                image == other.image &&
                title == other.title &&
                enabled == other.enabled &&
                imageRenderMode == other.imageRenderMode &&
                badge == other.badge
    }

    /** @return the hash code of the TopBarButton */
    override fun hashCode(): Int {
        // The raw value stands in for the enum, which keeps the hash consistent with equals
        // because each mode has its own raw value.
        return Objects.hash(
            id,
            testId,
            image,
            title,
            enabled,
            imageRenderMode.rawValue,
            badge?.hashCode() ?: 0
        )
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable instance's marshaled [Parcel]
     *
     * @return a bitmask indicating the set of special object types marshaled by this Parcelable object instance.
     */
    override fun describeContents(): Int {
        return 0
    }
}
