/*
 * Maps each ReadableArray element, read by index as a Dynamic, into a List that keeps the array's
 * order.
 */
package com.minerio.core.collections

import com.facebook.react.bridge.Dynamic
import com.facebook.react.bridge.ReadableArray

fun <T> ReadableArray.map(transform: (Dynamic) -> T): List<T> {
    val destination = ArrayList<T>()
    for (index in 0 until size()) {
        val element = this.getDynamic(index)
        destination.add(transform(element))
    }

    return destination
}
