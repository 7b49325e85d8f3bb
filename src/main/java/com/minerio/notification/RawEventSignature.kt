/*
 * Wraps the endpoint's JSON reply; a non-null error makes the service ignore data.
 */
package com.minerio.notification

data class RawEventSignature(
    val data: BlueshiftEventSignature,
    val error: Any?
)
