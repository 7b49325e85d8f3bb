/*
 * Base exception for navigation errors; the message is also kept in errorMessage.
 */
package com.minerio.navigation.util

open class NavigationException constructor(val errorMessage: String) : Exception(errorMessage)
