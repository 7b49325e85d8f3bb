// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();

  boolean canOverrideExistingModule();

  void onCatalystInstanceDestroy();

  void invalidate();
}
