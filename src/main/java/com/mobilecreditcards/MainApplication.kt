package com.mobilecreditcards

import com.facebook.react.ReactPackage
import com.minerio.navigation.IIntentFactory
import com.minerio.navigation.NavigationApplication

/**
 * The app: its React packages, and the settings that the modules are configured with.
 */
class MainApplication : NavigationApplication() {
  override val reactPackages: List<ReactPackage>
    get() = listOf()

  /**
   * Roots set while no activity runs open in MainActivity.
   */
  override val intentFactory: IIntentFactory = object : DefaultIntentFactory() {
    override fun defaultActivityType() = MainActivity::class
  }
}
