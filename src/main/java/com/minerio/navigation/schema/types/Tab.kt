/*
 * Describes one tab (an identifier, its screen, a title, normal and selected images and a numeric
 * badge) and builds it either from an options Bundle keyed by the companion's OPTION_ constants or
 * from a Parcel. The Parcel constructor reads the six fields in exactly the order writeToParcel
 * writes them, and equality and hashing both cover every field.
 */
package com.minerio.navigation.schema.types

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.minerio.navigation.ext.getSafeBundle
import com.minerio.navigation.ext.parcelable
import com.minerio.navigation.ext.string
import java.util.Objects

class Tab(val id: String, val screen: Screen, val title: String, val image: Image, val selectedImage: Image, val badge: Double) : Parcelable {
    /**
     * Keys that are missing fall back to defaults: the id and title become empty strings, each
     * image is built from an empty Bundle, and the badge becomes -1.0. For example, a Bundle
     * holding only id "home" yields a tab with badge -1.0.
     */
    constructor(options: Bundle) : this(
        options.getString(OPTION_ID, ""),
        Screen(options.getSafeBundle(OPTION_SCREEN)),
        options.getString(OPTION_TITLE, ""),
        Image(options.getBundle(OPTION_IMAGE) ?: Bundle()),
        Image(options.getBundle(OPTION_SELECTED_IMAGE) ?: Bundle()),
        options.getDouble(OPTION_BADGE, -1.0)
    )

    /**
     * Reads must follow the write order in writeToParcel, because shifting one read misaligns
     * every value after it.
     */
    constructor(source: Parcel) : this(
        source.string(),
        source.parcelable(Screen::class.java.classLoader),
        source.string(),
        source.parcelable(Image::class.java.classLoader),
        source.parcelable(Image::class.java.classLoader),
        source.readDouble()
    )

    /**
     * Acts both as the Parcelable creator and as the holder of the Bundle keys read by the options
     * constructor.
     */
    companion object CREATOR : Parcelable.Creator<Tab> {
        const val OPTION_ID = "id"
        const val OPTION_SCREEN = "screen"
        const val OPTION_TITLE = "title"
        const val OPTION_IMAGE = "image"
        const val OPTION_SELECTED_IMAGE = "selectedImage"
        const val OPTION_BADGE = "badge"

        override fun createFromParcel(source: Parcel): Tab = Tab(source)

        override fun newArray(size: Int): Array<Tab?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    /**
     * This order is the contract with the Parcel constructor, so any change here must be made
     * there too.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeParcelable(screen, flags)
        dest.writeString(title)
        dest.writeParcelable(image, flags)
        dest.writeParcelable(selectedImage, flags)
        dest.writeDouble(badge)
    }

    /**
     * Screen and image equality depend on those types' own equals.
     */
    override fun equals(other: Any?) =
        other === this || (
            other is Tab &&
                id == other.id &&
                screen == other.screen &&
                title == other.title &&
                image == other.image &&
                selectedImage == other.selectedImage &&
                badge == other.badge
            )

    /**
     * Hashes the same six fields that equals compares, so equal tabs produce equal hashes.
     */
    override fun hashCode() = Objects.hash(id, screen, title, image, selectedImage, badge)
}
