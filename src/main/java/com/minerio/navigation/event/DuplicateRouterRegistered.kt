/*
 * Navigation event that holds the sending Activity and has no promise to settle.
 */
package com.minerio.navigation.event

import android.app.Activity

internal class DuplicateRouterRegistered(val sender: Activity) : NavigationEvent()
