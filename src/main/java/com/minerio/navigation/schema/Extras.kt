/*
 * Bundle key names; the screen and container ids serve as fallback keys in stringOrNull.
 */
package com.minerio.navigation.schema

internal object Extras {
    const val SCREEN_ID = "extra_screen_id"
    const val CONTAINER_ID = "extra_container_id"
    const val STACK_ROOT = "extra_stack_root"
    const val TAB_ROOT = "extra_tab_root"
}
