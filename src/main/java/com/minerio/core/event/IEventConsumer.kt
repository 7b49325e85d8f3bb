package com.minerio.core.event

/**
 * Marker type for objects that registerForEvents can attach to the private bus.
 */
interface IEventConsumer
