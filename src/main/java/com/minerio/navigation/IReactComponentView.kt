/*
 * Describes one React-rendered screen: its ids, component name, Android View and obscured flag. It
 * can be mounted on a ReactInstanceManager with an optional Screen, obscured, revealed, serialized
 * to a Bundle and unmounted.
 */
package com.minerio.navigation

import android.os.Bundle
import android.view.View
import com.facebook.react.ReactInstanceManager
import com.minerio.navigation.schema.types.Screen

interface IReactComponentView {
    val screenId: String
    val screen: Screen?
    val componentName: String
    val containerId: String
    val view: View
    val obscured: Boolean

    fun mount(instanceManager: ReactInstanceManager, screen: Screen? = null)
    fun obscure()
    fun reveal()
    fun serialize(): Bundle
    fun unmount()
}
