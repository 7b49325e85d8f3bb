/*
 * Lists event names, each paired with a camelCase string in value. Code that needs the string form
 * should read value rather than derive it from the constant's name.
 */
package com.minerio.navigation.event

enum class JsEvent(val value: String) {
    OnReady("onReady"),
    OnBackPressed("onBackPressed"),
    OnTopBarBackButtonAppear("onTopBarBackButtonAppear"),
    OnTopBarBackButtonPressed("onTopBarBackButtonPressed"),
    OnTopBarSyntheticCloseButtonAppear("onTopBarSyntheticCloseButtonAppear"),
    OnTopBarSyntheticCloseButtonPressed("onTopBarSyntheticCloseButtonPressed"),
    OnTopBarButtonPressed("onTopBarButtonPressed"),
    OnScreenDidAppear("onScreenDidAppear"),
    OnScreenDidDisappear("onScreenDidDisappear"),
    OnScreenWillDestroy("onScreenWillDestroy"),
    OnToastDidShow("onToastDidShow"),
    OnContainerDidPresent("onContainerDidPresent"),
    OnContainerDidDismiss("onContainerDidDismiss"),
    OnTabPoppedToRoot("onTabPoppedToRoot"),
    OnTabBarVisibilityChanged("onTabBarVisibilityChanged"),
    OnTabSwitchedManually("onTabSwitchedManually"),
    OnError("onError"),
    /**
     * The value here is onRootSettled. That is not the constant's name with its first letter
     * lowered, unlike every other entry, so deriving the string from the name would give the wrong
     * result.
     */
    OnRootSettle("onRootSettled")
}
