/*
 * Keeps the raw options bundle; nothing is read or checked on construction.
 */
package com.minerio.navigation.schema.calls

import android.os.Bundle

class DismissToRoot(val options: Bundle)
