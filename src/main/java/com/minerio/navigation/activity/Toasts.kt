package com.minerio.navigation.activity

import android.os.Bundle
import android.view.View
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.minerio.navigation.IReactRootView
import com.minerio.navigation.NavigationApplication
import com.minerio.navigation.event.DismissAllMessagesEvent
import com.minerio.navigation.event.DismissMessageEvent
import com.minerio.navigation.event.NavigationEvent
import com.minerio.navigation.event.SetGlobalToastVisibilityEvent
import com.minerio.navigation.event.ShowMessageEvent
import com.minerio.navigation.schema.types.ToastMessage.DismissType

/**
 * Controls the presentation/dismissal of Snackbar/Toast messages.
 */
open class Toasts internal constructor() {
  /**
   * All toasts are "anchored" above the given anchor view, using the IReactRootView interface.
   */
  var reactRootView: IReactRootView? = null
    set(value) {
      // Ignores repeated assignment of the same view; null is stored but leaves existing anchors
      // unchanged.
      if (value != field) {
        field = value
        value?.let {
          // anchor all current toasts
          anchorAll(it)
        }
      }
    }

  // Changing the root view suspends and then resumes all toasts.
  var activityRootView: View? = null
    set(value) {
      if (field != value) {
        // Every tracked toast is suspended before the swap and the visible ones resumed after it;
        // show() makes no toast while this is null.
        suspendAll()
        field = value
        resumeAll()
      }
    }

  /**
   * Keyed by toast message id.
   */
  private val messageIdToToastContext = mutableMapOf<String, ToastContext>()

  // Handle global toast visibility
  private var visible = true
  // Number of modals currently presented; non-modal toasts are suspended while any are shown.
  private var modalCount = 0

  fun onDestroy() {
    dismissAll()
  }

  /**
   * Toast events only.
   */
  fun onNavigationEvent(event: NavigationEvent) {
    if (event is ShowMessageEvent) {
      show(event)
    } else if (event is DismissMessageEvent) {
      dismiss(event)
    } else if (event is DismissAllMessagesEvent) {
      dismissAll(resolvableEvent = event)
    } else if (event is SetGlobalToastVisibilityEvent) {
      setGlobalToastVisibility(event.visible)
    }
  }

  fun onAllModalsDismissed() {
    // Resets to zero rather than decrementing, since every modal is gone at once.
    modalCount = 0
    resumeModalToasts()
  }

  fun onModalPresented() {
    modalCount++
    if (modalCount >= 1) {
      suspendNonModalToasts()
    }
  }

  fun onModalDismissed() {
    // The guard keeps the count from going negative when dismissals outnumber presentations.
    if (modalCount > 0) {
      modalCount -= 1
      if (modalCount == 0) {
        resumeModalToasts()
      }
    }
  }

  private fun suspendAll() {
    messageIdToToastContext.values.forEach { it.suspend() }
  }

  /**
   * Toasts hidden globally, or by a presented modal, stay hidden.
   */
  private val ToastContext.mayShow: Boolean
    get() = visible && (modalCount == 0 || visibleInModals)

  private fun resumeAll() {
    messageIdToToastContext.values.forEach { if (it.mayShow) it.resume() }
  }

  private fun anchorAll(reactRootView: IReactRootView) {
    messageIdToToastContext.values.forEach { context ->
      context.snackbar.anchorView = reactRootView.toastAnchorView
      context.snackbar.setAnchorViewLayoutListenerEnabled(true)
    }
    reactRootView.toastAnchorView?.requestLayout()
  }

  /**
   * Each pending show promise resolves as Programmatic; the dismiss-all event resolves only after
   * the map is cleared.
   */
  private fun dismissAll(resolvableEvent: DismissAllMessagesEvent? = null) {
    messageIdToToastContext.values.forEach { toastContext ->
      toastContext.dismiss(DismissType.Programmatic)
    }

    // Events may be cleared by dismiss(), so clear from collection last.
    messageIdToToastContext.clear()
    resolvableEvent?.resolve()
  }

  private fun show(event: ShowMessageEvent) {
    // Mutable so that the action click can set Button before the dismiss callback reads it; any
    // other dismissal resolves as Normal.
    var dismissType = DismissType.Normal
    val toast = event.options.toastMessage
    activityRootView?.let { context ->
      Snackbar.make(context, toast.messageText, toast.duration.value).let { snackbar ->
        ToastContext(snackbar, event).also { toastContext ->
          messageIdToToastContext[toast.messageId] = toastContext

          if (!toast.dismissible) {
            snackbar.behavior = NoSwipeBehavior()
          }

          snackbar.setActionTextColor(NavigationApplication.instance.styles.toastButtonColor)

          snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar?, eventId: Int) {
              // Looked up again because dismiss() may already have removed the entry, so the
              // promise is not resolved twice.
              messageIdToToastContext[toast.messageId]?.let {
                // A suspended toast stays tracked so it can be shown again on resume.
                if (!it.suspended) {
                  it.dismiss(dismissType)
                  messageIdToToastContext.remove(event.options.messageId)
                }
              }

              super.onDismissed(transientBottomBar, eventId)
            }
          })

          // Only add an action button when there is button text.
          if (toast.buttonText.isNotBlank()) {
            snackbar.setAction(toast.buttonText) {
              dismissType = DismissType.Button
              snackbar.dismiss()
            }
          }

          // Anchors the new toast, and re-anchors the existing ones, above the current root view's
          // anchor.
          reactRootView?.let { anchorAll(it) }

          // Content description used to locate the message view.
          snackbar.view.contentDescription = "NWSnackbarMessageView"

          // A toast that fails this check stays tracked and suspended until a later resume shows
          // it.
          if (toastContext.mayShow) {
            toastContext.resume()
          }
        }
      }
    }
  }

  private fun suspendNonModalToasts() {
    messageIdToToastContext.values.forEach { context ->
      if (!context.visibleInModals) {
        context.suspend()
      }
    }
  }

  private fun resumeModalToasts() {
    messageIdToToastContext.values.forEach { context ->
      // Toasts hidden globally (the app lock) stay hidden when the last modal closes.
      if (visible && !context.visibleInModals) {
        context.resume()
      }
    }
  }

  private fun dismiss(
    dismissMessage: DismissMessageEvent
  ) {
    messageIdToToastContext[dismissMessage.options.messageId]?.let {
      // Removed before dismissing so that the onDismissed callback finds no entry and does not
      // resolve the show promise again.
      messageIdToToastContext.remove(dismissMessage.options.messageId)

      // Only Deprioritized passes through; every other requested type is reported as Programmatic.
      val result = when (dismissMessage.options.dismissType) {
        DismissType.Deprioritized -> {
          dismissMessage.options.dismissType
        }
        else -> {
          DismissType.Programmatic
        }
      }

      // dismiss the current toast
      it.dismiss(result)

      dismissMessage.resolve(withResult(result))
    } ?: dismissMessage.resolve(withResult(DismissType.AlreadyDismissed))
  }

  private fun setGlobalToastVisibility(visible: Boolean) {
    this.visible = visible
    messageIdToToastContext.values.forEach { context ->
      if (visible) {
        if (modalCount == 0 || context.visibleInModals) {
          // Non-modal toasts stay suspended while a modal is presented.
          context.resume()
        }
      } else {
        // Hiding suspends every toast, including those visible in modals.
        context.suspend()
      }
    }
  }

  /**
   * Prevents swipe-to-dismiss for toasts that are not dismissible.
   */
  class NoSwipeBehavior : BaseTransientBottomBar.Behavior() {
    override fun canSwipeDismissView(child: View): Boolean {
      return false
    }
  }
}

private const val OPTION_DISMISS_TYPE = "dismissType"

/**
 * Bundle that resolves show and dismiss promises, holding the dismiss type's raw value under
 * "dismissType".
 */
internal fun withResult(dismissType: DismissType) = Bundle().apply {
  putString(OPTION_DISMISS_TYPE, dismissType.rawValue)
}
