@file:JvmName("GoogleSignInModuleKt")

package com.minerio.signin

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

/**
 * The keys are the field names JS reads; absent values such as serverAuthCode are put as null.
 */
internal fun GoogleSignInAccount.createAccountMap(): WritableMap {
  return Arguments.createMap().apply {
    putString("id", id)
    putString("email", email)
    putString("fullName", displayName)
    putString("serverAuthCode", serverAuthCode)
    putString("identityToken", idToken)
    // Stays empty when no granted scope starts with http.
    val scopesArray = Arguments.createArray()
    // Only scopes that start with http are passed on
    grantedScopes.forEach { "$it".takeIf { s -> s.startsWith("http") }?.let { s -> scopesArray.pushString(s) } }
    putArray("authorizedScopes", scopesArray)
  }
}
