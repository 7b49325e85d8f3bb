/*
 * Passes the type string, or an empty string when the key is absent, to
 * ShowMessage.Type.fromOrNull.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.Options

class DismissAllMessages(options: Bundle) {
  val type: ShowMessage.Type? = options.getString(Options.TYPE, "").let(ShowMessage.Type::fromOrNull)
}
