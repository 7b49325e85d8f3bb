/*
 * Requires a message id and throws MessageIdNotFoundException without one. The dismissType string,
 * which may be null, is passed to ToastMessage.DismissType.from, which handles null or unknown
 * values.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.Options
import com.minerio.navigation.schema.types.ToastMessage
import com.minerio.navigation.util.MessageIdNotFoundException

class DismissMessage(options: Bundle) {
  val messageId: String = options.getString(Options.MESSAGE_ID) ?: throw MessageIdNotFoundException()
  val dismissType: ToastMessage.DismissType = ToastMessage.DismissType.from(options.getString(DISMISS_TYPE))

  companion object {
    private const val DISMISS_TYPE = "dismissType"
  }
}
