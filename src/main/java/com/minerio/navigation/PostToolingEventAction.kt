/*
 * Deferred action that posts a tooling request event with the event type's name, the promise id
 * and the unparsed options.
 */
package com.minerio.navigation

import com.facebook.react.bridge.ReadableMap
import com.minerio.navigation.event.ToolingRequestEvent
import com.minerio.navigation.util.navigationEventBus

class PostToolingEventAction(
    private val type: NavigationEventType,
    private val promise: IPromise,
    private val rawOptions: ReadableMap
) : () -> Unit {
    override fun invoke() {
        // Only the promise's id goes on the bus, not the promise itself.
        navigationEventBus.post(ToolingRequestEvent(type.name, promise.id, rawOptions))
    }
}
