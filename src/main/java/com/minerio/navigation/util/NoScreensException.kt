/*
 * Exception type for a request that names no screens; its message is fixed.
 */
package com.minerio.navigation.util

class NoScreensException: NavigationException("one or more screens must be specified")
