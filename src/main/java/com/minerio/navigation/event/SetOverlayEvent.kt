/*
 * Pairs SetOverlay options with a promise that the handler settles once through ResolvableEvent.
 */
package com.minerio.navigation.event

import com.minerio.navigation.IPromise
import com.minerio.navigation.schema.calls.SetOverlay

internal class SetOverlayEvent(
    val options: SetOverlay,
    promise: IPromise
) : ResolvableEvent(promise)
