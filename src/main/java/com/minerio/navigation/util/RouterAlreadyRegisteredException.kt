/*
 * Exception whose message names a containerId that already has a registered router.
 */
package com.minerio.navigation.util

class RouterAlreadyRegisteredException(id: String):
    NavigationException("router with containerId=$id already registered")
