/*
 * Construction throws ContainerIdNotFoundException when there is no container id, and validate
 * only constructs an instance so that this check runs.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.containerIdOrThrow

class Dismiss(options: Bundle) : IRoutable {
  val containerId: String = options.containerIdOrThrow()
  override val routerId: String get() = containerId

  companion object {
    fun validate(options: Bundle) = Dismiss(options)
  }
}
