/*
 * Exception type reporting that no type was given; its message is fixed.
 */
package com.minerio.navigation.util

class TypeNotFoundException: NavigationException("no type specified")
