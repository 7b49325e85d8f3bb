package com.minerio.core.serialization

import android.os.Bundle
import android.os.Parcel

/**
 * Helper Parcel extensions to read back values written to a Parcel.
 */

fun Parcel.boolean(): Boolean {
    // Any nonzero int reads as true, so this pairs with a writer that stores 1 or 0.
    return this.readInt() != 0
}

fun Parcel.string(): String {
    // Throws if the string written at this position was null.
    return this.readString() as String
}

fun Parcel.color(): Int? {
    // Expects a presence flag followed by the int only when the flag is set.
    if (this.boolean()) {
        return this.readInt()
    }
    return null
}

fun Parcel.bundle(loader: ClassLoader?): Bundle {
    return this.readBundle(loader) as Bundle
}
