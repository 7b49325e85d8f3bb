/*
 * Exception type for a screen that cannot be found; its message is fixed.
 */
package com.minerio.navigation.util

class ScreenNotFoundException: NavigationException("screen not found")
