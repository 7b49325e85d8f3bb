/*
 * Exception type reporting that no options were given; its message is fixed.
 */
package com.minerio.navigation.util

class OptionsNotFoundException: NavigationException("no options specified")
