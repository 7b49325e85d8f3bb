/*
 * Exception type for a pop() call when no screens remain to pop.
 */
package com.minerio.navigation.util

class NoScreensToPopException: NavigationException("pop() operation called, but no screens to pop")
