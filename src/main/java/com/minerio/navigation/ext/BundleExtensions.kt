package com.minerio.navigation.ext

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.ColorInt
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableNativeMap
import java.util.ArrayList
import java.util.BitSet

/**
 * Write a boolean to parcel
 * @param value boolean val
 */
fun Parcel.writeBool(value: Boolean) = writeInt(if (value) 1 else 0)

/**
 * Read a boolean value from Parcel
 *
 * Does not do non-null assertion, so set up as a function
 */
fun Parcel.boolean(): Boolean = readInt() != 0

/**
 * Read an optional parcelable from parcel
 *
 * Does not do non-null assertion, so set up as a function
 */
fun <T : Parcelable?> Parcel.optionalParcelable(classLoader: ClassLoader?): T? =
    if (boolean()) readParcelable(classLoader) else null

/**
 * Write an optional parcelable, with a 0 for null, and 1 for value
 */
fun Parcel.writeOptionalParcelable(parcelable: Parcelable?, flags: Int) {
    if (parcelable == null) {
        writeBool(false)
    } else {
        writeBool(true)
        writeParcelable(parcelable, flags)
    }
}

/**
 * Write an array of parcelable objects
 */
fun <T : Parcelable> Parcel.writeParcelableArrayList(parcelables: ArrayList<T>, flags: Int) {
    // The count prefix is what parcelableArrayList reads to know how many entries follow.
    writeInt(parcelables.size)
    for (parcelable in parcelables) {
        this.writeParcelable(parcelable, flags)
    }
}

/**
 * Read an array list of parcelable, skipping null entries
 */
fun <T : Parcelable> Parcel.parcelableArrayList(classLoader: ClassLoader?): ArrayList<T> {
    val output = ArrayList<T>()
    val size = readInt()
    for (i in 0 until size) {
        // Null entries still use up one slot, so the result can be shorter than the written count.
        readParcelable<T>(classLoader)?.let { output.add(it) }
    }
    return output
}

/**
 * Read a bitset from parcel
 *
 * Does not null assert, so set up as a function
 */
fun Parcel.readBitSet(): BitSet {
    val size = readInt()
    // writeBitSet writes no array when the count is zero, so nothing more may be read here.
    return if (size == 0) {
        BitSet()
    } else {
        // readLongArray throws if the array length differs from the written one, so the count
        // prefix sizes it.
        val data = LongArray(size)
        readLongArray(data)
        return BitSet.valueOf(data)
    }
}

/**
 * Write a bitset to parcel
 */
fun Parcel.writeBitSet(bitset: BitSet) {
    val array = bitset.toLongArray()
    writeInt(array.size)
    if (array.isNotEmpty()) {
        writeLongArray(array)
    }
}

/**
 * Same layout as an optional parcelable: a flag int, then the value only when present. Read with
 * color().
 */
fun Parcel.writeColor(value: Int?) {
    if (value == null) {
        writeBool(false)
    } else {
        writeBool(true)
        writeInt(value)
    }
}

fun Parcel.color() = if (boolean()) readInt() else null

/**
 * Read a non null string from Parcel
 *
 * Function call for chaining accessors
 *
 * @throws NullPointerException if the string read is null
 */
fun Parcel.string() = readString()!!

/**
 * Read a non null bundle from parcel
 *
 * Function call for chaining accessors
 *
 * @throws NullPointerException if the bundle read is null
 */
fun Parcel.bundle(loader: ClassLoader?) = readBundle(loader)!!

/**
 * Read a parcelable array from parcel, empty if the array read is null
 *
 * Function call for chaining accessors
 */
fun Parcel.parcelableArray(loader: ClassLoader?) = readParcelableArray(loader) ?: arrayOf()

/**
 * Read a non null parcelable
 *
 * Function call for chaining accessors
 *
 * @throws NullPointerException if the parcelable read is null
 */
fun <T : Parcelable?> Parcel.parcelable(loader: ClassLoader?) = readParcelable<T>(loader)!!

/**
 * Simple helper function to avoid having a weird put then get and check later, this will replace
 * an if (!bundle.containsKey(key)) { bundle.putString(key, value)} with bundle.putIfMissing(key, value)
 *
 * @param key String key for the value in the bundle
 * @param value string value to put into the bundle for the key
 */
fun Bundle.putIfMissing(key: String, value: String) {
    // A key that is present is kept, even if it maps to null.
    if (!containsKey(key)) {
        putString(key, value)
    }
}

fun Bundle.putColor(key: String, value: Int?) {
    // A null value writes nothing and leaves any existing entry for the key.
    if (value != null) {
        putInt(key, value)
    }
}

/**
 * Since android lacks a get that accepts a default value if color isn't present you
 * have to do bundle.get(key) ?: defaultColor, this can be written as bundle.getColor(key, default)
 * which makes things nicer and more readable
 *
 * @param key Key to lookup in the bundle
 * @param defaultColor Default color if the key is not in the bundle
 *
 * @return Returns the default color if the key is not in the bundle, otherwise returns the specified
 *  color in the bundle, whatever number type it was written as (putColor writes an Int, JavaScript
 *  sends a Double)
 */
fun Bundle.getColor(
    key: String,
    @ColorInt defaultColor: Int? = null
): Int? {
    // Presence is checked with containsKey, so only a missing key falls back to the default.
    if (containsKey(key)) {
        return (get(key) as Number).toInt()
    }
    return defaultColor
}

/**
 * Adds an optional bundle given a key, is a no-op if null is passed in
 *
 * @param key key to use on add
 * @param bundle checks for null, if present put the value in the outgoing bundle
 */
fun Bundle.putOptionalBundle(key: String, bundle: Bundle?) {
    if (bundle != null) {
        putBundle(key, bundle)
    }
}

/**
 * Adds a bitset flag to a bundle, stored as a LongArray
 * @param key BitSet flag key
 * @param bitset value to store
 */
fun Bundle.putBitSet(key: String, bitset: BitSet) {
    putLongArray(key, bitset.toLongArray())
}

/**
 * Read a bitset stored as a LongArray from the bundle, empty if missing
 * @param key BitSet flag key
 */
fun Bundle.getBitSet(key: String): BitSet {
    val result = getLongArray(key)
    // A missing key gives an empty BitSet.
    val longArray = result ?: longArrayOf()
    return BitSet.valueOf(longArray)
}

/**
 * Kotlin extension to add a safe bundle accessor, does not do null assertion and is useful for
 * chaining
 *
 * @param key lookup key for the nested bundle
 *
 * @return the nested bundle, or an empty bundle if missing
 */
fun Bundle.getSafeBundle(key: String) = getBundle(key) ?: Bundle()

fun Bundle.toWritableNativeMap(): WritableNativeMap = Arguments.makeNativeMap(this)

fun Map<String, Any>.createWritableMap(): WritableNativeMap = Arguments.makeNativeMap(this)
