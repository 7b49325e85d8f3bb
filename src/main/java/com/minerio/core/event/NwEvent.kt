package com.minerio.core.event

/**
 * Declares no members, so it serves only as a marker type.
 */
interface NwEvent
