/*
 * Describes the root container: an optional component stack, its screen id, and the screen ids of
 * its children. It also covers overlay and modal control, back handling (including back requested
 * from JavaScript), and destroy.
 */
package com.minerio.navigation

import android.view.View
import com.minerio.navigation.schema.calls.SetOverlay

interface IReactRootView {
    val stackView: IReactComponentStack?
    val screenId: String
    val childScreenIds: List<String>
    val toastAnchorView: View?

    fun start(router: IRouter)
    fun backWithEmptyStack(): Boolean
    fun top(): IReactComponentView?
    fun setOverlay(options: SetOverlay): Boolean
    fun removeOverlay()
    fun dismissAllModals(promise: IPromise)
    fun backFromJavascript(router: IRouter, promise: IPromise): Boolean
    fun destroy()

    val overlayVisible: Boolean
}
