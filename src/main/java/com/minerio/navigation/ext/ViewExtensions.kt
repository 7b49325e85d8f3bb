package com.minerio.navigation.ext

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.minerio.navigation.schema.types.Screen
import com.minerio.navigation.schema.types.SystemStatusBar

/**
 * VISIBLE when true, INVISIBLE when false.
 */
var View.visible: Boolean
  get() = visibility == View.VISIBLE
  set(value) {
    visibility = if (value) View.VISIBLE else View.INVISIBLE
  }

/**
 * GONE when true, VISIBLE when false.
 */
var View.gone: Boolean
  get() = visibility == View.GONE
  set(value) {
    visibility = if (value) View.GONE else View.VISIBLE
  }

@JvmName("setViewVisible")
fun View.setVisible(visible: Boolean) {
  this.visible = visible
}

@JvmName("setViewGone")
fun View.setGone(gone: Boolean) {
  this.gone = gone
}

/**
 * The color of a plain color background, else defaultColor.
 */
fun View.getBackgroundColor(defaultColor: Int) = (background as? ColorDrawable)?.color ?: defaultColor

fun setSystemVisibilityFlag(activity: Activity, flag: Int, enabled: Boolean) {
  val decorView = activity.window.decorView
  @Suppress("DEPRECATION")
  decorView.systemUiVisibility = if (enabled) decorView.systemUiVisibility or flag else decorView.systemUiVisibility and flag.inv()
}

/**
 * A screen that draws under the system status bar leaves it translucent.
 */
fun Screen.getResolvedStatusBarBackgroundColor(): Int? =
  if (drawUnderSystemStatusBar) SystemStatusBar.TRANSLUCENT.backgroundColor else systemStatusBar?.backgroundColor

fun Screen.getResolvedStatusBarTextStyle(): SystemStatusBar.TextStyle = systemStatusBar?.textStyle ?: SystemStatusBar.TextStyle.Default
