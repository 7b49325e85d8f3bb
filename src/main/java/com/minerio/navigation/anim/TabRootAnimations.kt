package com.minerio.navigation.anim

import com.minerio.navigation.NavigationApplication

/**
 * Reads the styles from the application instance on every call.
 */
internal val styles get() = NavigationApplication.instance.styles

/**
 * Heuristic for how tall the visible area is when the keyboard is open vs the screen height.
 */
internal const val KEYBOARD_HEIGHT_HEURISTIC = 0.8f
