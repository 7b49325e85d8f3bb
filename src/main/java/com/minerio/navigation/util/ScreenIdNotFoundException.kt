/*
 * Exception type reporting that no screenId was given; its message is fixed.
 */
package com.minerio.navigation.util

class ScreenIdNotFoundException: NavigationException("no screenId specified")
