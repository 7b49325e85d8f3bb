package com.minerio.navigation.view

import android.content.Context
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.FrameLayout

class RootFrameLayout : FrameLayout {

  constructor(context: Context) : super(context) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
    init()
  }

  override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
    // only the bottom system window inset is passed on; left, top and right are reset to 0
    return super.onApplyWindowInsets(insets.replaceSystemWindowInsets(0, 0, 0, insets.systemWindowInsetBottom))
  }

  private fun init() {
    // Called from every constructor so the window insets always reach onApplyWindowInsets, which
    // keeps only the bottom inset.
    fitsSystemWindows = true
  }
}
