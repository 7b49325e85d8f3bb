/*
 * Signals a message operation that arrived without a message id.
 */
package com.minerio.navigation.util

class MessageIdNotFoundException : NavigationException("no messageId specified")
