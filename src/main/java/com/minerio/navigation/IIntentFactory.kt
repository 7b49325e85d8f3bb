/*
 * Builds an Intent from a Context and a SetRoot call.
 */
package com.minerio.navigation

import android.content.Context
import android.content.Intent
import com.minerio.navigation.schema.calls.SetRoot

interface IIntentFactory {
    fun get(context: Context, root: SetRoot): Intent
}
