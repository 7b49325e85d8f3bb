/*
 * Signals that a router of the given type cannot perform the call.
 */
package com.minerio.navigation.util

class InvalidRouterOperationException(
  call: String,
  routerType: String
) : NavigationException("routerType=$routerType does not support call=$call")
