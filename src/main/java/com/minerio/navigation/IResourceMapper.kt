package com.minerio.navigation

import android.content.Context
import android.graphics.drawable.Drawable

/**
 * Implementations should resolve string resource names (as used in UI schema)
 * to drawables.
 */
interface IResourceMapper {
    /**
     * The return type is non-null, so implementations must handle unknown keys themselves.
     */
    fun drawable(context: Context, key: String): Drawable
}
