// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JavaScript object on plain Java: null, Boolean, Double (every number), String, and nested
 * WritableNativeMap / WritableNativeArray values.
 */
public class WritableNativeMap implements WritableMap {
  private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

  private Object value(String name) {
    if (!values.containsKey(name)) throw new NoSuchKeyException(name);
    return values.get(name);
  }

  @Override
  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  @Override
  public boolean isNull(String name) {
    // A missing key counts as null here, unlike the getters below and unlike React Native, which
    // throws NoSuchKeyException for it.
    return values.get(name) == null;
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) value(name);
  }

  @Override
  public double getDouble(String name) {
    return (Double) value(name);
  }

  @Override
  public int getInt(String name) {
    return ((Double) value(name)).intValue();
  }

  @Override
  public String getString(String name) {
    return (String) value(name);
  }

  @Override
  public ReadableArray getArray(String name) {
    return (ReadableArray) value(name);
  }

  @Override
  public ReadableMap getMap(String name) {
    return (ReadableMap) value(name);
  }

  @Override
  public Dynamic getDynamic(String name) {
    return new Dynamic(value(name));
  }

  @Override
  public ReadableType getType(String name) {
    return Arguments.typeOf(value(name));
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      map.put(entry.getKey(), Arguments.toJava(entry.getValue()));
    }
    return map;
  }

  @Override
  public void putNull(String key) {
    values.put(key, null);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    values.put(key, (double) value);
  }

  @Override
  public void putString(String key, String value) {
    values.put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    // Stores the given object itself, of any class, so later changes to it show through here;
    // React Native accepts only its native arrays and maps and takes over their contents.
    values.put(key, value);
  }

  @Override
  public void putMap(String key, ReadableMap value) {
    values.put(key, value);
  }

  @Override
  public void merge(ReadableMap source) {
    ReadableMapKeySetIterator keys = source.keySetIterator();
    while (keys.hasNextKey()) {
      String key = keys.nextKey();
      values.put(key, Arguments.toReadable(Arguments.toJava(source.getDynamic(key).value())));
    }
  }

  @Override
  public WritableMap copy() {
    WritableNativeMap copy = new WritableNativeMap();
    copy.merge(this);
    return copy;
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
