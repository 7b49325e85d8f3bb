/*
 * Holds a status bar's optional background color and text style, read from options or a Parcel and
 * written back to both. Text style strings map to the enum through TextStyle.from, which falls
 * back to Default, so an unknown or missing style never fails. A shared TRANSLUCENT instance pairs
 * a transparent color with the default style.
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

class SystemStatusBar : Parcelable {
    enum class TextStyle(val rawValue: String) {
        Default("default"),
        Light("light"),
        Dark("dark");

        companion object {
            /**
             * Example: "light" maps to Light, while null or "bright" maps to Default.
             */
            fun from(rawValue: String?) = values().firstOrNull { rawValue == it.rawValue } ?: Default
        }
    }

    val backgroundColor: Int?
    val textStyle: TextStyle

    /**
     * Used by TRANSLUCENT below, which always passes a non-null color.
     */
    private constructor(backgroundColor: Int, textStyle: TextStyle) {
        this.backgroundColor = backgroundColor
        this.textStyle = textStyle
    }

    constructor(options: Bundle) {
        backgroundColor = options.getColor(OPTION_BACKGROUND_COLOR)
        textStyle = TextStyle.from(options.getString(OPTION_TEXT_STYLE, TextStyle.Default.rawValue))
    }

    /**
     * Reads the color first and then the style string, the same order in which writeToParcel
     * writes them.
     */
    constructor(source: Parcel) {
        backgroundColor = source.color()
        textStyle = TextStyle.from(source.readString())
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeColor(backgroundColor)
        dest.writeString(textStyle.rawValue)
    }

    fun toBundle() = Bundle().apply {
        putColor(OPTION_BACKGROUND_COLOR, backgroundColor)
        putString(OPTION_TEXT_STYLE, textStyle.rawValue)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is SystemStatusBar) {
            return false
        }
        return backgroundColor == other.backgroundColor && textStyle == other.textStyle
    }

    /**
     * Hashes the rawValue string rather than the enum. Each style has a distinct rawValue, so
     * equal objects still hash equally.
     */
    override fun hashCode(): Int = Objects.hash(backgroundColor, textStyle.rawValue)

    companion object CREATOR : Parcelable.Creator<SystemStatusBar> {
        const val OPTION_BACKGROUND_COLOR = "backgroundColor"
        const val OPTION_TEXT_STYLE = "textStyle"

        // A single shared instance; both fields are read-only, so sharing it cannot spread changes
        // between users.
        val TRANSLUCENT = SystemStatusBar(Color.TRANSPARENT, TextStyle.Default)

        override fun createFromParcel(source: Parcel): SystemStatusBar = SystemStatusBar(source)

        override fun newArray(size: Int): Array<SystemStatusBar?> = arrayOfNulls(size)
    }
}
