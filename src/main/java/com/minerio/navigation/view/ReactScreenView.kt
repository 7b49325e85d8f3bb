package com.minerio.navigation.view

import android.content.Context
import android.util.AttributeSet

/**
 * Adds no behaviour; SingleTabView uses this type for the root screen of a tab.
 */
open class ReactScreenView : ReactComponentView {
  constructor(context: Context?) : super(context)
  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
