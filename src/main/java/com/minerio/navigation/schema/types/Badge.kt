/*
 * Holds badge display settings read from an options Bundle. Missing count, colours, border width
 * and size get defaults, while the border colour stays null when absent. Numbers arrive as
 * doubles, and count and size are truncated to Int. writeToParcel and the Parcel constructor must
 * keep the same field order, with colours going through the nullable colour helpers. toBundle
 * writes the values back under the same keys, and extract pulls a nested badge Bundle out of a
 * larger options Bundle.
 */
package com.minerio.navigation.schema.types

import android.graphics.Color
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.minerio.navigation.ext.color
import com.minerio.navigation.ext.getColor
import com.minerio.navigation.ext.putColor
import com.minerio.navigation.ext.writeColor
import java.util.Objects

@Suppress(names = ["MemberVisibilityCanBePrivate", "unused"])
class Badge : Parcelable {
    val count: Int
    val textColor: Int
    val backgroundColor: Int
    val borderColor: Int?
    val borderWidth: Double
    val size: Int

    constructor(options: Bundle) {
        // A missing count gives 0; a value such as 3.7 truncates to 3.
        count = options.getDouble(OPTION_COUNT, 0.0).toInt()
        textColor = options.getColor(OPTION_TEXT_COLOR) ?: DEFAULT_TEXT_COLOR
        backgroundColor = options.getColor(OPTION_BACKGROUND_COLOR) ?: DEFAULT_BACKGROUND_COLOR
        // This field has no default, so null stays possible and is compared in equals and hashed
        // in hashCode.
        borderColor = options.getColor(OPTION_BORDER_COLOR)
        borderWidth = options.getDouble(OPTION_BORDER_WIDTH, DEFAULT_BORDER_WIDTH_DP)
        size = options.getDouble(OPTION_SIZE, DEFAULT_SIZE_DP.toDouble()).toInt()
    }

    constructor(source: Parcel) {
        count = source.readInt()
        // These fallbacks mirror the Bundle constructor when a parcelled colour reads back as
        // null.
        textColor = source.color() ?: DEFAULT_TEXT_COLOR
        backgroundColor = source.color() ?: DEFAULT_BACKGROUND_COLOR
        borderColor = source.color()
        borderWidth = source.readDouble()
        size = source.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(count)
        dest.writeColor(textColor)
        dest.writeColor(backgroundColor)
        dest.writeColor(borderColor)
        dest.writeDouble(borderWidth)
        dest.writeInt(size)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is Badge) {
            return false
        }
        return count == other.count &&
                textColor == other.textColor &&
                backgroundColor == other.backgroundColor &&
                borderColor == other.borderColor &&
                borderWidth == other.borderWidth &&
                size == other.size
    }

    /**
     * Hashes the same six fields that equals compares, so equal badges produce equal hashes.
     */
    override fun hashCode() = Objects.hash(count, textColor, backgroundColor, borderColor, borderWidth, size)

    override fun describeContents() = 0

    fun toBundle(): Bundle {
        return Bundle().apply {
            putDouble(OPTION_COUNT, count.toDouble())
            putColor(OPTION_TEXT_COLOR, textColor)
            putColor(OPTION_BACKGROUND_COLOR, backgroundColor)
            putColor(OPTION_BORDER_COLOR, borderColor)
            putDouble(OPTION_BORDER_WIDTH, borderWidth)
            putDouble(OPTION_SIZE, size.toDouble())
        }
    }

    companion object CREATOR : Parcelable.Creator<Badge> {

        const val OPTION_COUNT = "count"
        const val OPTION_TEXT_COLOR = "textColor"
        const val OPTION_BACKGROUND_COLOR = "backgroundColor"
        const val OPTION_BORDER_COLOR = "borderColor"
        const val OPTION_BORDER_WIDTH = "borderWidth"
        const val OPTION_SIZE = "size"

        private const val DEFAULT_SIZE_DP = 16
        private const val DEFAULT_BORDER_WIDTH_DP = 1.5
        private val DEFAULT_BACKGROUND_COLOR = Color.parseColor("#64666A")
        private val DEFAULT_TEXT_COLOR = Color.parseColor("#ffffff")

        override fun createFromParcel(source: Parcel) = Badge(source)

        override fun newArray(size: Int) = arrayOfNulls<Badge>(size)

        /**
         * Returns null both when the key is absent and when its value is not a Bundle, so a
         * malformed entry is ignored.
         */
        fun extract(options: Bundle, propName: String = "badge") : Badge? {
            if (options.containsKey(propName)) {
                val bundle = options[propName] as? Bundle
                if (bundle != null) {
                    return Badge(bundle)
                }
            }
            return null
        }
    }
}
