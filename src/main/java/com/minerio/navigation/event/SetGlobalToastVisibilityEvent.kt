/*
 * Event that carries only the wanted visibility flag and has no promise to settle.
 */
package com.minerio.navigation.event

internal class SetGlobalToastVisibilityEvent(
    val visible: Boolean
) : NavigationEvent()
