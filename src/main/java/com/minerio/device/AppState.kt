/*
 * App lifecycle states, each with the string sent to listeners.
 */
package com.minerio.device

enum class AppState(val rawValue: String) {
  Uninitialized(rawValue = "uninitialized"),
  Active(rawValue = "active"),
  Background(rawValue = "inactive")
}
