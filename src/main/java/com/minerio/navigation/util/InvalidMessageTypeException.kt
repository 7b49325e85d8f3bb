/*
 * Rejects a message whose type string is unrecognised, quoting that type.
 */
package com.minerio.navigation.util

class InvalidMessageTypeException(type: String) : NavigationException("invalid legacyMessage type='$type' specified")
