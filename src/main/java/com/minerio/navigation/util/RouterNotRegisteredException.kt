/*
 * Exception whose message names a containerId that has no registered router.
 */
package com.minerio.navigation.util

class RouterNotRegisteredException(id: String):
    NavigationException("router with containerId=$id not registered")
