/*
 * Turns an icon source string into a Drawable. File-scheme URIs are decoded from their path, and
 * any other source goes through React Native's resource drawable helper. loadDevImage fetches a
 * bitmap over the network while StrictMode temporarily permits network access.
 */
package com.minerio.navigation.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.StrictMode
import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper
import java.net.URL

object ImageLoader {

  private const val FILE_SCHEME = "file"

  fun loadImage(context: Context, iconSource: String): Drawable {
    val uri = Uri.parse(iconSource)
    if (FILE_SCHEME == uri.scheme) {
      return BitmapDrawable(
        context.resources,
        uri.path
      )
    }
    // The !! throws NullPointerException when the helper resolves no drawable.
    return ResourceDrawableIdHelper.getInstance().getResourceDrawable(
      context, iconSource
    )!!
  }

  private fun loadDevImage(context: Context, iconDevUri: String): Drawable {
    val originalPolicy = StrictMode.getThreadPolicy()
    StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitNetwork().build())
    return try {
      val bitmap: Bitmap? = BitmapFactory.decodeStream(URL(iconDevUri).openStream())
      BitmapDrawable(context.resources, bitmap)
    } catch (exc: Exception) {
      throw RuntimeException(iconDevUri, exc)
    } finally {
      // Restores the caller's thread policy whether decoding succeeded or failed.
      StrictMode.setThreadPolicy(originalPolicy)
    }
  }
}
