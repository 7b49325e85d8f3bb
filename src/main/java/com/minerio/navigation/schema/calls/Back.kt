/*
 * Reads the required container id and throws when it is absent.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.containerIdOrThrow

class Back(options: Bundle) {
  val containerId = options.containerIdOrThrow()
}
