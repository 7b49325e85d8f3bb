/*
 * Debug logging helper that discards its message and always returns 0.
 */
package com.minerio.navigation.ext

@Suppress("UNUSED_PARAMETER")
internal inline fun <T> T.debug(message: String): Int {
    return 0
}
