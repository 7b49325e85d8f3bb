/*
 * Exception whose message quotes the eventType that was not recognized.
 */
package com.minerio.navigation.util

class UnknownNavigationEventException(eventType: String): NavigationException("unknown navigation event specified: eventType=$eventType")
