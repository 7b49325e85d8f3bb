/*
 * Holds off a callback until calls stop. Each call cancels the pending run and reschedules it
 * delay milliseconds later on the main looper. onDebounced then receives the last stored context.
 */
package com.minerio.navigation.util

import android.os.Handler
import android.os.Looper

/**
 * Used to debounce calls that trigger [onDebounced].
 *
 * @param delay delay in milliseconds.
 */
abstract class Debouncer<T : Any?>
constructor(private val delay: Long) {
  private var last: T? = null
  private val handler = Handler(Looper.getMainLooper())
  private val deferred = object : Runnable {
    override fun run() {
      onDebounced(last)
    }
  }

  /**
   * Keeps the previously stored context, so onDebounced may receive null.
   */
  fun call() {
    handler.removeCallbacks(deferred)
    handler.postDelayed(deferred, delay)
  }

  fun call(context: T) {
    last = context
    handler.removeCallbacks(deferred)
    handler.postDelayed(deferred, delay)
  }

  fun cancel() {
    handler.removeCallbacks(deferred)
  }

  protected abstract fun onDebounced(last: T?)
}
