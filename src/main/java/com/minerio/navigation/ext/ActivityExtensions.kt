/*
 * Reports the status bar height as the visible display frame's top offset, converted from pixels
 * to dp.
 */
package com.minerio.navigation.ext

import android.app.Activity
import android.graphics.Rect
import kotlin.math.roundToInt

val Activity.statusBarHeight: Int
    get() {
        val rectangle = Rect()
        val window = this.window
        window.decorView.getWindowVisibleDisplayFrame(rectangle)

        val rawHeight = rectangle.top.toFloat()

        val density = resources.displayMetrics.density
        // E.g. 72px at density 3 gives 24.
        val adjustedHeight = rawHeight / density

        return adjustedHeight.roundToInt()
    }
