/*
 * Pairs DismissMessage options with a promise, so the handler answers the caller once through
 * ResolvableEvent.
 */
package com.minerio.navigation.event

import com.minerio.navigation.IPromise
import com.minerio.navigation.schema.calls.DismissMessage

internal class DismissMessageEvent(
    val options: DismissMessage,
    promise: IPromise
) : ResolvableEvent(promise)
