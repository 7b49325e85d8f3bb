/*
 * Parses a show-message call from a Bundle, requiring options, a messageId and a known type, then
 * validates by building the message for that type. toastMessage builds a new ToastMessage from the
 * same stored values each time it is read.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.optionsOrThrow
import com.minerio.navigation.schema.typeOrThrow
import com.minerio.navigation.schema.types.ToastMessage
import com.minerio.navigation.util.InvalidMessageTypeException
import com.minerio.navigation.util.MessageIdNotFoundException

/**
 * {
 *     type: String ("toast")
 *     messageId: String,
 *     dedupeKey: [String] optional,
 *     options: [Object]
 * }
 */
class ShowMessage {
    val messageId: String
    val type: Type

    private val dedupeKey: String
    private val messageOptions: Bundle

    enum class Type(val rawValue: String) {
        Toast("toast");

        companion object {
            fun from(value: String) = values().firstOrNull {
                it.rawValue == value
            } ?: throw InvalidMessageTypeException(value)

            fun fromOrNull(value: String) = values().firstOrNull { it.rawValue == value }
        }
    }

    internal constructor(options: Bundle) {
        messageOptions = options.optionsOrThrow()

        messageId = options.getString("messageId") ?: throw MessageIdNotFoundException()

        // When dedupeKey is absent, messageId is used instead, so the key is never null.
        dedupeKey = options.getString("dedupeKey") ?: messageId

        type = Type.from(options.typeOrThrow())

        validate()
    }

    private fun validate() {
        when (type) {
            // The ToastMessage is built only so that its constructor can reject invalid options;
            // the result is discarded.
            Type.Toast -> ToastMessage(messageId, dedupeKey, messageOptions)
        }
    }

    val toastMessage: ToastMessage
        get() = ToastMessage(messageId, dedupeKey, messageOptions)
}
