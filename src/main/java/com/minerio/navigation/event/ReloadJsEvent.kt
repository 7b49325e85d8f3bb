/*
 * Event with no fields, so receivers act on its type alone.
 */
package com.minerio.navigation.event

internal class ReloadJsEvent : NavigationEvent()
