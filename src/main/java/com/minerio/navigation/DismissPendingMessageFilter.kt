/*
 * Predicate that matches a queued shown message and its optional promise to a dismiss request.
 */
package com.minerio.navigation

import com.minerio.navigation.schema.calls.DismissMessage
import com.minerio.navigation.schema.calls.ShowMessage

class DismissPendingMessageFilter(private val message: DismissMessage) : (Pair<ShowMessage, IPromise?>) -> Boolean {
    override fun invoke(it: Pair<ShowMessage, IPromise?>): Boolean {
        // Only message ids are compared; the promise in the pair plays no part.
        return it.first.messageId == message.messageId
    }
}
