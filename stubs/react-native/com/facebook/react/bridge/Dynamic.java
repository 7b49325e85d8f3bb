// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.bridge;

/** A value of any JavaScript type, as a view manager's prop receives it. */
public class Dynamic {
  private final Object value;

  Dynamic(Object value) {
    this.value = value;
  }

  Object value() {
    return value;
  }

  public boolean isNull() {
    return value == null;
  }

  public boolean asBoolean() {
    return (Boolean) value;
  }

  public double asDouble() {
    return (Double) value;
  }

  public int asInt() {
    return ((Double) value).intValue();
  }

  public String asString() {
    return (String) value;
  }

  public ReadableArray asArray() {
    return (ReadableArray) value;
  }

  public ReadableMap asMap() {
    return (ReadableMap) value;
  }

  public ReadableType getType() {
    return Arguments.typeOf(value);
  }

  public void recycle() {}
}
