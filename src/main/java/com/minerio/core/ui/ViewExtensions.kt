package com.minerio.core.ui

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.annotation.ColorInt
import com.minerio.navigation.ext.gone
import com.minerio.navigation.ext.visible
import com.minerio.navigation.util.checkedRemoveFromParent

/**
 * Detaches the view from its parent, if any, and returns it.
 */
fun View.removeFromParent(): View = checkedRemoveFromParent()

/**
 * VISIBLE when true, INVISIBLE when false.
 */
@JvmName("setViewVisible")
fun View.setVisible(visible: Boolean) {
    this.visible = visible
}

fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)

fun getVisible(view: View) = view.visible

/**
 * GONE when true, VISIBLE when false.
 */
fun setGone(view: View, gone: Boolean) {
    view.gone = gone
}

/**
 * The text with the characters from start (inclusive) to end (exclusive) in the given colour.
 */
fun String.colorized(start: Int, end: Int, @ColorInt color: Int): Spannable = SpannableString(this).apply {
    setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
}
