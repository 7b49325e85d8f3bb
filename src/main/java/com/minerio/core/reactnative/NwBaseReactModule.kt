/*
 * Base class shared by CoreModule and by event-consuming modules; it adds nothing to
 * ReactContextBaseJavaModule.
 */
package com.minerio.core.reactnative

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

abstract class NwBaseReactModule(
    reactApplicationContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactApplicationContext)
