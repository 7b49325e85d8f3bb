/*
 * Supplies the navigation UI's colors, interpolators, animation durations and animation types for
 * presenting and pushing.
 */
package com.minerio.navigation

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import com.minerio.navigation.schema.types.Animation

interface IStyles {
    /**
     * ColorRes getters return resource ids, not colors, so callers must resolve them through
     * resources first.
     */
    @get:ColorRes
    val screenBackgroundColor: Int
    @get:ColorRes
    val topBarBackgroundColor: Int
    @get:ColorRes
    val topBarTintColor: Int
    @get:ColorRes
    val topBarTextColor: Int
    /**
     * These two ColorInt getters return packed ARGB values that can be used directly.
     */
    @get:ColorInt
    val darkStatusBarBackgroundColor: Int
    @get:ColorInt
    val lightStatusBarBackgroundColor: Int
    @get:ColorRes
    val toastButtonColor: Int
    @get:ColorRes
    val dialogButtonColor: Int

    val presentInterpolator: Animation.Interpolator
    val pushInterpolator: Animation.Interpolator
    val bottomNavInterpolator: Animation.Interpolator
    val userMessageInterpolator: Animation.Interpolator

    val screenAnimationDuration: Long
    val bottomNavKeyboardAnimationDuration: Long
    val bottomNavNormalAnimationDuration: Long
    val userMessageAnimationDuration: Long

    val presentAnimationType: Animation.Type
    val pushAnimationType: Animation.Type
}
