/*
 * Describes a stack as an id plus an ordered list of Screen objects, built either from options or
 * from a Parcel. writeToParcel stores the id and then the screens as a parcelable array, and the
 * Parcel constructor reads them back in that order.
 */
package com.minerio.navigation.schema.types

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.minerio.navigation.ext.parcelableArray
import com.minerio.navigation.ext.string
import com.minerio.navigation.schema.screenListOrThrow
import java.util.Objects

@Suppress("UNCHECKED_CAST")
class StackRoot : Parcelable {
    val screenId: String
    val screens: List<Screen>

    constructor(options: Bundle) {
        // A missing screenId becomes an empty string.
        screenId = options.getString("screenId", "")
        screens = options.screenListOrThrow()
    }

    constructor(source: Parcel) {
        screenId = source.string()
        // Screen's class loader is what lets the array elements be recreated as Screen before the
        // cast.
        screens = source.parcelableArray(Screen::class.java.classLoader).map { it as Screen }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(screenId)
        dest.writeParcelableArray(screens.toTypedArray(), flags)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is StackRoot) {
            return false
        }

        // Sizes are compared first so the indexed loop never reads past the other list. Order
        // matters: the same screens in a different order are unequal.
        if (screens.size != other.screens.size) {
            return false
        }

        screens.forEachIndexed { index, screen ->
            if (screen != other.screens[index]) {
                return false
            }
        }

        return screenId == other.screenId
    }

    override fun hashCode(): Int = Objects.hash(screenId, screens)

    companion object CREATOR : Parcelable.Creator<StackRoot> {
        override fun createFromParcel(source: Parcel): StackRoot = StackRoot(source)

        override fun newArray(size: Int): Array<StackRoot?> = arrayOfNulls(size)
    }
}
