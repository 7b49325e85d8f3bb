package com.minerio.user

import com.minerio.core.event.NwEvent

/**
 * Event representing user properties changed
 */
class UserPropertiesChangedEvent(val props: Map<String, Any>) : NwEvent
