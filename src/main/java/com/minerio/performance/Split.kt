package com.minerio.performance

/**
 * Values are plain strings. TIME_TO_INTERACTIVE is capitalized, unlike the others.
 */
internal object Split {
  /** Initialize RN Modules  */
  const val RN_MODULES = "modulesInit"

  /** Initialize RN Packages  */
  const val RN_PACKAGES = "packagesInit"

  /** MainActivity onCreate() lifecycle  */
  const val MAIN_ACTIVITY_ONCREATE = "mainActivityOnCreate"

  /** MainActivity alive  */
  const val MAIN_ACTIVITY_ALIVE = "mainActivityAlive"

  /** Time when JS is loaded  */
  const val JS_LOAD = "jsLoad"

  /** Time when application is interactive */
  const val TIME_TO_INTERACTIVE = "TimeToInteractive"

  /** Application initialization  */
  const val APP_INIT = "appInit"
}
