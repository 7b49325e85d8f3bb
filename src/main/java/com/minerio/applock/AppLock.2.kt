package com.minerio.applock

import com.minerio.performance.Logger

/**
 * Logger tag for this file.
 */
private val log = Logger("AppLock/AppLock")
