/*
 * Signals a navigation call that arrived without any container id.
 */
package com.minerio.navigation.util

class ContainerIdNotFoundException : NavigationException("no containerId specified")
