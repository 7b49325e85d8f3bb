@file:JvmName("ToastsKt")

package com.minerio.navigation.activity

import android.os.Bundle
import com.minerio.navigation.schema.types.ToastMessage

private const val OPTION_DISMISS_TYPE = "dismissType"

/**
 * Bundle that resolves show and dismiss promises, holding the dismiss type's raw value under
 * "dismissType".
 */
internal fun withResult(dismissType: ToastMessage.DismissType) = Bundle().apply {
  putString(OPTION_DISMISS_TYPE, dismissType.rawValue)
}
