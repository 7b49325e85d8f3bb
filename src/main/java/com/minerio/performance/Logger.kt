/*
 * Sends log messages both to Android logcat and to the Piggy tooling console, and only while the
 * tooling reports itself enabled. Every level method follows the same path: it checks enabled,
 * writes to logcat under the constructor's tag, then forwards the same content to logConsoleEvent
 * with a level string. Map overloads print a rendered map to logcat but hand tooling the raw map
 * plus its title. The one-letter methods only delegate to the named ones. Every call reads
 * enabled, so the first call of any kind triggers the lazy tooling lookup.
 */
package com.minerio.performance

import android.util.Log
import com.facebook.react.bridge.WritableNativeMap
import com.minerio.core.reactnative.putAll
import com.minerio.navigation.NavigationApplication
import com.minerio.piggy.Piggy
import java.io.PrintWriter
import java.io.StringWriter

internal class Logger(private val tag: String) {
  private object Level {
    const val INFO = "info"
    const val WARN = "warn"
    const val DEBUG = "debug"
    const val ERROR = "error"
  }

  /**
   * Resolved once, on first access, from the application instance, then shared by every method of
   * this Logger.
   */
  private val tooling: Piggy by lazy {
      Piggy.instance(NavigationApplication.instance)
  }

  /**
   * A getter, not a stored value, so each call rereads the tooling flag and a change applies
   * without a new Logger.
   */
  private val enabled get() = tooling.enabled

  fun info(message: String) = run {
    if (enabled) {
      Log.i(tag, message)
      tooling.logConsoleEvent(
        tag = tag,
        level = Level.INFO,
        message = message
      )
    }
  }

  /**
   * Title goes only to the tooling console; logcat gets the rendered map alone.
   */
  fun info(data: Map<String, Any?>, title: String = "") = run {
    if (enabled) {
      Log.i(tag, mapToString(data))
      tooling.logConsoleEvent(
        tag = tag,
        level = Level.INFO,
        messages = data,
        title = title,
      )
    }
  }

  fun warn(message: String) = run {
    if (enabled) {
      Log.w(tag, message)
      tooling.logConsoleEvent(
        tag = tag,
        level = Level.WARN,
        message = message
      )
    }
  }

  fun warn(data: Map<String, Any?>, title: String = "") = run {
    if (enabled) {
      Log.w(tag, mapToString(data))
      tooling.logConsoleEvent(
        tag = tag,
        level = Level.WARN,
        messages = data,
        title = title
      )
    }
  }

  fun debug(message: String) = run {
    if (enabled) {
      Log.d(tag, message)
      tooling.logConsoleEvent(
        tag = tag,
        level = Level.DEBUG,
        message = message
      )
    }
  }

  fun debug(data: Map<String, Any?>, title: String = "") = run {
    if (enabled) {
      Log.d(tag, mapToString(data))
      tooling.logConsoleEvent(
        tag = tag,
        level = Level.DEBUG,
        messages = data,
        title = title
      )
    }
  }

  fun error(message: String) = run {
    if (enabled) {
      Log.e(tag, message)
      tooling.logConsoleEvent(
        tag = tag,
        level = Level.ERROR,
        message = message
      )
    }
  }

  fun error(data: Map<String, Any?>, title: String = "") = run {
    if (enabled) {
      Log.e(tag, mapToString(data))
      tooling.logConsoleEvent(
        tag = tag,
        level = Level.ERROR,
        messages = data,
        title = title
      )
    }
  }

  /**
   * The outer enabled check skips building the stack trace when logging is off; the delegated map
   * overload checks it again.
   */
  fun error(message: String, throwable: Throwable) = run {
    if (enabled) {
      // printStackTrace writes into the StringWriter, so the full trace, including causes, becomes
      // one string.
      val errorMessage = StringWriter().also {
        throwable.printStackTrace(PrintWriter(it))
      }.toString()

      // Routed through the map overload, so logcat shows an object with message and stack keys
      // instead of plain text.
      error(
        mapOf(
          "message" to message,
          "stack" to errorMessage
        )
      )
    }
  }

  fun i(message: String) = info(message)
  fun w(message: String) = warn(message)
  fun d(message: String) = debug(message)
  fun e(message: String) = error(message)
  fun e(message: String, throwable: Throwable) = error(message, throwable)

  fun i(data: Map<String, Any?>, title: String = "") = info(data, title)
  fun w(data: Map<String, Any?>, title: String = "") = warn(data, title)
  fun d(data: Map<String, Any?>, title: String = "") = debug(data, title)
  fun e(data: Map<String, Any?>, title: String = "") = error(data, title)

  /**
   * Copies the entries into a React Native WritableNativeMap via putAll and uses that map's
   * toString as the logcat text.
   */
  private fun mapToString(data: Map<String, Any?>) = WritableNativeMap().also { it.putAll(data) }.toString()
}
