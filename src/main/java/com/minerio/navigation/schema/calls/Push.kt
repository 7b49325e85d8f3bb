/*
 * Builds a push call either from an options bundle or from a StackRoot, whose screenId becomes the
 * container id. Both constructors end with validate, which throws NoScreensException on an empty
 * screens list.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.containerIdOrThrow
import com.minerio.navigation.schema.screenList
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.schema.types.StackRoot
import com.minerio.navigation.util.NoScreensException

class Push : IRoutable {
  val screens: List<Screen>
  val containerId: String
  override val routerId: String get() = containerId

  constructor(options: Bundle) {
    // screenList turns failures other than NavigationException into an empty list, which validate
    // then rejects.
    screens = options.screenList()
    containerId = options.containerIdOrThrow()
    validate()
  }

  constructor(stack: StackRoot) {
    screens = stack.screens
    containerId = stack.screenId
    validate()
  }

  fun validate() {
    if (screens.isEmpty()) throw NoScreensException()
  }

  companion object {
    fun validate(options: Bundle) = Push(options)
  }
}
