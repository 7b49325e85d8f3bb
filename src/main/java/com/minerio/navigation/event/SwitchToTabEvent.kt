/*
 * Pairs SwitchToTab options with a promise that is settled once through ResolvableEvent.
 */
package com.minerio.navigation.event

import com.minerio.navigation.IPromise
import com.minerio.navigation.schema.calls.SwitchToTab

internal class SwitchToTabEvent(
    val options: SwitchToTab,
    promise: IPromise
) : ResolvableEvent(promise)
