/*
 * Builds a map from a URI's query, keeping only the first value of each non-blank parameter name.
 */
package com.minerio.core.net

import android.net.Uri

fun Uri.queryParamsToMap(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    queryParameterNames?.forEach {
        if (!it.isNullOrBlank())
            map[it] = getQueryParameters(it).firstOrNull().orEmpty()
    }
    return map
}
