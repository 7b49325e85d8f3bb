/*
 * Marker type for app-lock events carried on the event bus.
 */
package com.minerio.applock

import com.minerio.core.event.NwEvent

interface AppLockEvent : NwEvent
