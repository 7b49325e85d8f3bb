/*
 * Parses a pop call from its option bundle. The type string selects a Pop.Type, defaulting to
 * Single, and the container id is required. Construction also checks that an Until pop carries a
 * screen id. The count and screenId values are read only on access, only for the type that owns
 * them, and throw for any other type.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle
import com.minerio.navigation.schema.Options
import com.minerio.navigation.schema.containerIdOrThrow
import com.minerio.navigation.schema.extractAnimationOrNull
import com.minerio.navigation.schema.numberToIntOrThrow
import com.minerio.navigation.schema.screenIdOrThrow
import com.minerio.navigation.schema.types.Animation
import com.minerio.navigation.util.NavigationException

class Pop(private val options: Bundle) : IRoutable {
  val animationOverride: Animation? = options.extractAnimationOrNull()

  val type: Type = Type.fromValue(options.getString(Options.TYPE, ""))
  val containerId: String = options.containerIdOrThrow()
  override val routerId: String get() = containerId
  val count: Int
    get() {
      return when (type) {
        // The count is read again on every access and is not checked at construction, so a Count
        // pop without a count fails only here.
        Type.Count -> options.numberToIntOrThrow(Options.COUNT)
        else -> throw NavigationException("type='$type' does not have a 'count'")
      }
    }

  val screenId: String
    get() {
      return when (type) {
        Type.Until -> options.screenIdOrThrow()
        else -> throw NavigationException("type='$type' does not have a screenId")
      }
    }

  init {
    validate()
  }

  private fun validate() {
    when (type) {
      Type.Until -> options.screenIdOrThrow()
      else -> Unit
    }
  }

  enum class Type(val propValue: String) {
    Single("single"),
    Count("count"),
    All("all"),
    Until("until"),
    ToRoot("toRoot"),
    Dismiss("dismiss"),
    ;

    companion object {
      fun fromValue(raw: String): Type {
        return entries.firstOrNull { it.propValue == raw } ?: Single
      }
    }
  }

  companion object {
    fun validate(options: Bundle) = Pop(options)
  }
}
