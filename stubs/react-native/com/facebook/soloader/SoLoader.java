// Stand-in for SoLoader (stubs/react-native): the React Native stand-in has no native libraries to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  public static void init(Context context, boolean nativeExopackage) {}
}
