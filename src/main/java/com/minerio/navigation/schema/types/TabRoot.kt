/*
 * Holds the tab layout for one root screen (its id, the ordered tab list and the index of the
 * first tab shown) and builds it from an options Bundle or a Parcel. The tab list crosses the
 * Parcel as an array of Tab, and the Parcel constructor must read the fields in the order
 * writeToParcel writes them.
 */
package com.minerio.navigation.schema.types

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.minerio.navigation.ext.parcelableArray
import com.minerio.navigation.ext.string
import com.minerio.navigation.schema.tabListOrThrow
import java.util.Objects

class TabRoot(val screenId: String, val tabs: List<Tab>, val initialTabIndex: Int) : Parcelable {
    /**
     * The initial index is stored as a double and truncated, so 2.9 gives 2 and a missing key
     * gives 0. A missing screenId becomes an empty string.
     */
    constructor(options: Bundle) : this(
        options.getString("screenId", ""),
        options.tabListOrThrow(),
        options.getDouble(INITIAL_TAB_INDEX, 0.0).toInt()
    )

    /**
     * Each array element is cast back to Tab, because writeToParcel only writes Tab instances.
     */
    constructor(source: Parcel) : this(
        source.string(),
        source.parcelableArray(Tab::class.java.classLoader).map { (it as Tab) },
        source.readInt()
    )

    companion object CREATOR : Parcelable.Creator<TabRoot> {
        const val INITIAL_TAB_INDEX = "initialTabIndex"

        override fun createFromParcel(source: Parcel): TabRoot = TabRoot(source)

        override fun newArray(size: Int): Array<TabRoot?> = arrayOfNulls(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(screenId)
        dest.writeParcelableArray(tabs.toTypedArray(), flags)
        dest.writeInt(initialTabIndex)
    }

    /**
     * Tabs are compared position by position after a size check, so the same tabs in a different
     * order are not equal. Only then are screenId and initialTabIndex checked.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is TabRoot) return false
        if (tabs.size != other.tabs.size) {
            return false
        }
        tabs.forEachIndexed { index, tab -> if (tab != other.tabs[index]) {
            return false
        } }
        return screenId == other.screenId && initialTabIndex == other.initialTabIndex
    }

    /**
     * The list hash combines its elements in order, which matches the positional comparison in
     * equals.
     */
    override fun hashCode() = Objects.hash(screenId, tabs, initialTabIndex)
}
