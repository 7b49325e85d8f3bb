/*
 * Shows screens in a full-size ReactComponentStack above other content, keeping the view hidden
 * while that stack is empty. set pushes a screen subject to the reject-on-conflict rule, remove
 * pops every screen, and the stack's populated and emptied events switch visibility.
 */
package com.minerio.navigation.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import com.minerio.navigation.IPromise
import com.minerio.navigation.IReactComponentStack
import com.minerio.navigation.ext.gone
import com.minerio.navigation.ext.visible
import com.minerio.navigation.schema.calls.OnConflict
import com.minerio.navigation.schema.calls.Pop
import com.minerio.navigation.schema.calls.SetOverlay

internal class OverlayView : FrameLayout {
  private lateinit var stack: ReactComponentStack

  constructor(context: Context) : super(context) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    init()
  }

  /**
   * With one screen shown and Reject, nothing is pushed and false is returned; an empty stack, or
   * any other conflict rule, pushes the screen on top and returns true.
   */
  fun set(options: SetOverlay): Boolean = when (stack.stackCount > 0 && options.onConflict == OnConflict.Reject) {
    true -> false
    false -> {
      stack.push(listOf(options.screen), IPromise.none)
      true
    }
  }

  fun remove() {
    stack.pop(Pop(
        Bundle().apply {
          putString("type", Pop.Type.All.propValue)
          putString("containerId", "overlayView")
        }),
        IPromise.none
    )
  }

  fun destroy() {
    stack.removeListener(stackEventListener)
    stack.destroy()
  }

  /**
   * stackEventListener is already initialized here, since property initializers run before the
   * secondary constructor bodies that call init.
   */
  private fun init() {
    stack = ReactComponentStack(context).apply {
      addListener(stackEventListener)
    }
    addView(stack)
    stack.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    stack.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
    // Starts hidden, since a new stack has no screens to raise the populated event.
    gone = true
  }

  private val stackEventListener = object : IReactComponentStack.EventListener() {
    override fun onPopulated(source: IReactComponentStack) {
      visible = true
    }

    override fun onAfterEmptied(source: IReactComponentStack) {
      visible = false
    }
  }
}
