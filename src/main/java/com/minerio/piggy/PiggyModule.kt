package com.minerio.piggy

import com.facebook.react.bridge.ReactApplicationContext
import com.minerio.core.reactnative.NwBaseReactModule

/**
 * The module behind JavaScript's developer tools, which receive Piggy's events.
 */
class PiggyModule(reactContext: ReactApplicationContext) : NwBaseReactModule(reactContext) {
    override fun getName() = NAME

    companion object {
        const val NAME = "NWPiggy"
    }
}
