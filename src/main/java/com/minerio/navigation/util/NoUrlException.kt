/*
 * Exception type reporting that no URL was given; its message is fixed.
 */
package com.minerio.navigation.util

class NoUrlException: NavigationException("no URL specified")
