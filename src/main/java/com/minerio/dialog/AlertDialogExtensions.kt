/*
 * Adds a chainable extension that, when the dialog is shown, gives its negative, neutral and
 * positive buttons the accent text color and a custom background.
 */
package com.minerio.dialog

import androidx.appcompat.app.AlertDialog
import com.minerio.core.R

fun AlertDialog.fixButtonTheme(): AlertDialog {
    setOnShowListener {
        intArrayOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE).forEach {
            // A button type the dialog lacks yields null and is skipped.
            getButton(it)?.run {
                setTextColor(this@fixButtonTheme.context.resources.getColor(R.color.color_accent))
                background = this@fixButtonTheme.context.resources.getDrawable(R.drawable.dialog_button_background)
            }
        }
    }
    return this
}
