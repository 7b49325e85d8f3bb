// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.views.imagehelper;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Finds an image that JavaScript names among the app's drawable resources. */
public class ResourceDrawableIdHelper {
  private static final ResourceDrawableIdHelper INSTANCE = new ResourceDrawableIdHelper();

  public static ResourceDrawableIdHelper getInstance() {
    return INSTANCE;
  }

  public int getResourceDrawableId(Context context, String name) {
    if (name == null || name.isEmpty()) return 0;
    name = name.toLowerCase().replace("-", "_");
    return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
  }

  public Drawable getResourceDrawable(Context context, String name) {
    int resId = getResourceDrawableId(context, name);
    return resId > 0 ? context.getResources().getDrawable(resId, context.getTheme()) : null;
  }
}
