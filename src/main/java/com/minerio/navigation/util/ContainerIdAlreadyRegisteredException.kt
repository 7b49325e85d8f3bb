/*
 * Rejects registering a second router under a container id already in use.
 */
package com.minerio.navigation.util

class ContainerIdAlreadyRegisteredException(
    id: String
) : NavigationException("a router with containerId=$id already exists!")
