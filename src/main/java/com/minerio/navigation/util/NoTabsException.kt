/*
 * Exception type reporting that no tabs were given; its message is fixed.
 */
package com.minerio.navigation.util

class NoTabsException: NavigationException("one or more tabs must be specified")
