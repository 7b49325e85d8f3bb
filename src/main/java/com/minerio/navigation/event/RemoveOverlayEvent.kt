/*
 * Carries only a promise, which is settled once through ResolvableEvent's resolve or reject.
 */
package com.minerio.navigation.event

import com.minerio.navigation.IPromise

internal class RemoveOverlayEvent(promise: IPromise) : ResolvableEvent(promise)
