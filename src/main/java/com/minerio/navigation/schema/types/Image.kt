/*
 * Carries an image reference between an options Bundle and a Parcel. The Bundle constructor
 * defaults a missing uri to an empty string, width and height to 0 and scale to 1.0, and truncates
 * the double width and height to Int. writeToParcel and the Parcel constructor must keep the order
 * uri, width, height, scale. toBundle writes the same keys back, with the sizes as doubles.
 */
package com.minerio.navigation.schema.types

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.minerio.navigation.ext.string
import java.util.Objects

/** An image asset referenced by uri, with its size and scale. */
@Suppress(names = ["MemberVisibilityCanBePrivate", "unused"])
class Image : Parcelable {
    val uri: String
    val width: Int
    val height: Int
    val scale: Double

    constructor(options: Bundle) {
        uri = options.getString(OPTION_URI, "")
        // Fractional sizes truncate, so 24.6 becomes 24.
        width = options.getDouble(OPTION_WIDTH, 0.0).toInt()
        height = options.getDouble(OPTION_HEIGHT, 0.0).toInt()
        scale = options.getDouble(OPTION_SCALE, 1.0)
    }

    constructor(source: Parcel) {
        uri = source.string()
        width = source.readInt()
        height = source.readInt()
        scale = source.readDouble()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uri)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeDouble(scale)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is Image) {
            return false
        }
        return uri == other.uri &&
                width == other.width &&
                height == other.height &&
                scale == other.scale
    }

    /**
     * Hashes the same four fields that equals compares, so equal images hash alike.
     */
    override fun hashCode() = Objects.hash(uri, width, height, scale)

    fun toBundle() = Bundle().apply {
        putString(OPTION_URI, uri)
        putDouble(OPTION_WIDTH, width.toDouble())
        putDouble(OPTION_HEIGHT, height.toDouble())
        putDouble(OPTION_SCALE, scale)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Image> {

        const val OPTION_URI = "uri"
        const val OPTION_WIDTH = "width"
        const val OPTION_HEIGHT = "height"
        const val OPTION_SCALE = "scale"

        override fun createFromParcel(source: Parcel) = Image(source)
        override fun newArray(size: Int) = arrayOfNulls<Image>(size)
    }
}
