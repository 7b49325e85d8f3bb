/*
 * Carries the DismissAllMessages options together with a promise that a handler settles once
 * through ResolvableEvent.
 */
package com.minerio.navigation.event

import com.minerio.navigation.IPromise
import com.minerio.navigation.schema.calls.DismissAllMessages

internal class DismissAllMessagesEvent(
    val options: DismissAllMessages,
    promise: IPromise
) : ResolvableEvent(promise)
