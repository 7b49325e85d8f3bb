package com.minerio.user

import com.minerio.core.event.NwEvent

/**
 * Event representing user info changed
 */
class UserInfoChangedEvent(val userId: String, val deviceId: String, val emailAddress: String) : NwEvent
