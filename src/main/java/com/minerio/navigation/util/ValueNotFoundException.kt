/*
 * Exception that keeps the missing key as a public property and in its message.
 */
package com.minerio.navigation.util

class ValueNotFoundException(val key: String):
    NavigationException("could not find value with key=$key")
