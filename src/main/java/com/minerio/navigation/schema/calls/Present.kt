/*
 * Parses a present call. Construction throws when the screen id or the container id is missing, or
 * when the screens list is empty. Routing uses the screen id rather than the container id used by
 * the other calls.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.containerIdOrThrow
import com.minerio.navigation.schema.screenIdOrThrow
import com.minerio.navigation.schema.screenList
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.util.NoScreensException

class Present(bundle: Bundle) : IRoutable {
  val screens: List<Screen> = bundle.screenList()
  val screenId = bundle.screenIdOrThrow()
  override val routerId: String get() = screenId
  val containerId = bundle.containerIdOrThrow()

  init {
    if (screens.isEmpty()) throw NoScreensException()
  }

  companion object {
    fun validate(options: Bundle) = Present(options)
  }
}
