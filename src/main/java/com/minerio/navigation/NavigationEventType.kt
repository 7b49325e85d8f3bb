/*
 * Lists the kinds of navigation event: back, stack changes, roots, overlays, web views and
 * messages.
 */
package com.minerio.navigation

enum class NavigationEventType {

  Back,

  Push,
  Pop,
  Replace,
  Present,
  Dismiss,
  DismissToRoot,
  QueryStack,

  SetRoot,
  SetOverlay,
  ShowWebView,
  RemoveOverlay,
  UpdateScreen,
  SwitchToTab,
  ShowMessage,
  DismissMessage,
  DismissAllMessages
}
