/*
 * Tags each animator in activeAnimations as moving the top or bottom view.
 */
package com.minerio.navigation.anim

internal enum class Type {
    Top,
    Bottom
}
