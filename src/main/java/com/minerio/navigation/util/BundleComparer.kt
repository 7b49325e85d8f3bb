/*
 * Wraps a Bundle so that two wrappers compare by content rather than by identity. equals checks
 * the size, the key sets and each value, recursing into nested Bundles. hashCode hashes a
 * flattened list of sorted keys and values, so equal wrappers hash alike.
 */
package com.minerio.navigation.util

import android.os.Bundle

class BundleComparer(val value: Bundle) {
  override fun equals(other: Any?): Boolean {
    if (other !is BundleComparer) return false
    val thisBundle = value
    val otherBundle = other.value
    if (thisBundle.size() != otherBundle.size()) {
      return false
    }
    // Equal sizes plus this containment mean both key sets are identical.
    if (!thisBundle.keySet().containsAll(otherBundle.keySet())) {
      return false
    }
    for (key in thisBundle.keySet()) {
      val thisVal = thisBundle[key]
      val otherVal = otherBundle[key]
      // Recurse if both are Bundles
      if (thisVal is Bundle && otherVal is Bundle) {
        if (BundleComparer(thisVal) != BundleComparer(otherVal)) {
          return false
        }
        continue
      }
      if (thisVal != otherVal) {
        return false
      }
    }
    return true
  }

  override fun hashCode(): Int {
    return accumulate(value).toTypedArray().contentHashCode()
  }

  /** Depth-first traversal of the input bundle */
  private fun accumulate(
    bundle: Bundle,
    accumulator: MutableList<Any?> = mutableListOf()
  ): List<Any?> {
    // Sorting the keys makes the hash ignore insertion order; e.g. {b=1, a={c=2}} flattens to [a,
    // c, 2, b, 1].
    bundle.keySet().sorted().forEach { key ->
      val item = bundle[key]
      accumulator.add(key)
      if (item is Bundle) {
        accumulate(item, accumulator)
      } else {
        accumulator.add(item)
      }
    }
    return accumulator
  }
}
