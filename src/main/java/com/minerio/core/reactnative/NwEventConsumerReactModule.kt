/*
 * Base for React Native modules that also consume app events, registering when created and
 * unregistering when the catalyst instance is destroyed.
 */
package com.minerio.core.reactnative

import com.facebook.react.bridge.ReactApplicationContext
import com.minerio.core.event.IEventConsumer
import com.minerio.core.event.registerForEvents
import com.minerio.core.event.unregisterForEvents

abstract class NwEventConsumerReactModule(
    reactApplicationContext: ReactApplicationContext
) : NwBaseReactModule(reactApplicationContext), IEventConsumer {
    init {
        // Runs in the base constructor, before any subclass fields are initialised.
        registerForEvents()
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        unregisterForEvents()
    }
}
