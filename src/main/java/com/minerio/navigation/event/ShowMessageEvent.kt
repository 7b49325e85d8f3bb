/*
 * Extends NavigationEvent directly, so its promise lacks ResolvableEvent's settle-once guard and
 * autoReject.
 */
package com.minerio.navigation.event

import com.minerio.navigation.IPromise
import com.minerio.navigation.schema.calls.ShowMessage

internal class ShowMessageEvent(
    val options: ShowMessage,
    val promise: IPromise
) : NavigationEvent()
