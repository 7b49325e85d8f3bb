// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.bridge;

import android.os.Bundle;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Converts between Java values (maps, lists, Bundles) and JavaScript maps and arrays. */
public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Double) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableMap) return ReadableType.Map;
    return ReadableType.Array;
  }

  /** A Java value as a map or array holds it. */
  static Object toReadable(Object value) {
    if (value == null || value instanceof Boolean || value instanceof String) return value;
    if (value instanceof Number) return ((Number) value).doubleValue();
    if (value instanceof Character) return value.toString();
    if (value instanceof ReadableMap || value instanceof ReadableArray) return value;
    if (value instanceof Bundle) return fromBundle((Bundle) value);
    if (value instanceof Map) return makeNativeMap((Map<String, Object>) value);
    if (value instanceof List) return makeNativeArray((List) value);
    if (value.getClass().isArray()) return fromArray(value);
    throw new IllegalArgumentException("Could not convert " + value.getClass());
  }

  /** A map's or array's value as plain Java: HashMap, ArrayList, Double, Boolean, String. */
  static Object toJava(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }

  public static WritableNativeMap makeNativeMap(Map<String, Object> objects) {
    WritableNativeMap map = new WritableNativeMap();
    if (objects == null) return map;
    for (Map.Entry<String, Object> entry : objects.entrySet()) {
      put(map, entry.getKey(), toReadable(entry.getValue()));
    }
    return map;
  }

  public static WritableNativeMap makeNativeMap(Bundle bundle) {
    WritableNativeMap map = new WritableNativeMap();
    if (bundle == null) return map;
    for (String key : bundle.keySet()) {
      put(map, key, toReadable(bundle.get(key)));
    }
    return map;
  }

  public static WritableNativeArray makeNativeArray(List objects) {
    WritableNativeArray array = new WritableNativeArray();
    if (objects == null) return array;
    for (Object value : objects) push(array, toReadable(value));
    return array;
  }

  public static WritableMap fromBundle(Bundle bundle) {
    return makeNativeMap(bundle);
  }

  public static WritableArray fromList(List list) {
    return makeNativeArray(list);
  }

  public static WritableArray fromArray(Object array) {
    WritableNativeArray result = new WritableNativeArray();
    // Any array is accepted here, and each element is converted like a single value. React
    // Native's fromArray handles only arrays of strings, Bundles and a few primitive types, and
    // throws for others.
    for (int i = 0; i < Array.getLength(array); i++) push(result, toReadable(Array.get(array, i)));
    return result;
  }

  private static void put(WritableMap map, String key, Object value) {
    switch (typeOf(value)) {
      case Null: map.putNull(key); break;
      case Boolean: map.putBoolean(key, (Boolean) value); break;
      case Number: map.putDouble(key, (Double) value); break;
      case String: map.putString(key, (String) value); break;
      case Map: map.putMap(key, (ReadableMap) value); break;
      default: map.putArray(key, (ReadableArray) value);
    }
  }

  private static void push(WritableArray array, Object value) {
    switch (typeOf(value)) {
      case Null: array.pushNull(); break;
      case Boolean: array.pushBoolean((Boolean) value); break;
      case Number: array.pushDouble((Double) value); break;
      case String: array.pushString((String) value); break;
      case Map: array.pushMap((ReadableMap) value); break;
      default: array.pushArray((ReadableArray) value);
    }
  }

  /** Numbers become doubles, maps Bundles, and arrays ArrayLists (whose maps are Bundles). */
  public static Bundle toBundle(ReadableMap readableMap) {
    if (readableMap == null) return null;
    Bundle bundle = new Bundle();
    ReadableMapKeySetIterator keys = readableMap.keySetIterator();
    while (keys.hasNextKey()) {
      String key = keys.nextKey();
      switch (readableMap.getType(key)) {
        case Null: bundle.putString(key, null); break;
        case Boolean: bundle.putBoolean(key, readableMap.getBoolean(key)); break;
        case Number: bundle.putDouble(key, readableMap.getDouble(key)); break;
        case String: bundle.putString(key, readableMap.getString(key)); break;
        case Map: bundle.putBundle(key, toBundle(readableMap.getMap(key))); break;
        default: bundle.putSerializable(key, toList(readableMap.getArray(key)));
      }
    }
    return bundle;
  }

  public static ArrayList<Object> toList(ReadableArray readableArray) {
    if (readableArray == null) return null;
    ArrayList<Object> list = new ArrayList<>();
    for (int i = 0; i < readableArray.size(); i++) {
      switch (readableArray.getType(i)) {
        case Map: list.add(toBundle(readableArray.getMap(i))); break;
        case Array: list.add(toList(readableArray.getArray(i))); break;
        // Numbers land in the list as Double here. React Native's toList turns a whole-number
        // value into an Integer and keeps only fractional values as Double.
        default: list.add(toJava(readableArray.getDynamic(i).value()));
      }
    }
    return list;
  }
}
