/*
 * Pairs UpdateScreen options with a promise that is settled once through ResolvableEvent, and
 * unlike most classes here it is public.
 */
package com.minerio.navigation.event

import com.minerio.navigation.IPromise
import com.minerio.navigation.schema.calls.UpdateScreen

class UpdateScreenEvent(
    val options: UpdateScreen,
    promise: IPromise
) : ResolvableEvent(promise)
