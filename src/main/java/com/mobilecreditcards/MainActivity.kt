package com.mobilecreditcards

import android.os.Bundle
import com.minerio.applock.AppLockActivityBase

/**
 * The launcher activity, behind the app lock.
 */
class MainActivity : AppLockActivityBase() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    running = true
  }

  override fun onDestroy() {
    running = false
    super.onDestroy()
  }

  companion object {
    /**
     * True while MainActivity exists, so a notification's deep link reaches it as an event.
     */
    var running = false
      private set
  }
}
