/*
 * Rejects a root whose type string is unrecognised, quoting that type.
 */
package com.minerio.navigation.util

class InvalidRootTypeException(type: String) : NavigationException("invalid root type='$type' specified")
