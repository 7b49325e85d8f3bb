/*
 * Exception type whose message quotes the resource key that was not found.
 */
package com.minerio.navigation.util

class ResourceNotFoundException(key: String):
    NavigationException("resource '$key' not found")
