/*
 * Builds typed stopwatches from one lazily created NativeStopwatch shared by every call.
 */
package com.minerio.performance

internal fun create(
  type: StopwatchType,
  colorHint: String? = null
) = instance.create(name = type.stopwatchName, priority = type.priority, options = mapOf("colorHint" to colorHint))

private val instance by lazy { NativeStopwatch() }
