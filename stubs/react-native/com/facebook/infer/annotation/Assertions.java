// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.infer.annotation;

public class Assertions {
  public static <T> T assertNotNull(T object) {
    if (object == null) throw new AssertionError();
    return object;
  }
}
