/*
 * Maps a prop string to a conflict policy; any unknown string falls back to Replace.
 */
package com.minerio.navigation.schema.calls

enum class OnConflict(val propValue: String) {
  Replace("replace"),
  Reject("reject"),
  ;
  companion object {
    val DEFAULT = Replace

    fun fromValue(raw: String): OnConflict {
      return entries.firstOrNull { it.propValue == raw } ?: DEFAULT
    }
  }
}
