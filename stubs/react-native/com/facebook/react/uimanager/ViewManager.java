// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.Dynamic;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Creates the native view for a JavaScript component and applies its props: each prop goes to the
 * method annotated @ReactProp with its name, as React Native's UIManager does.
 */
public abstract class ViewManager<T extends View, C extends ReactShadowNode> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public T createView(ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    addEventEmitters(reactContext, view);
    return view;
  }

  protected void addEventEmitters(ThemedReactContext reactContext, T view) {}

  public void updateProperties(T viewToUpdate, ReadableMap props) {
    ReadableMapKeySetIterator keys = props.keySetIterator();
    while (keys.hasNextKey()) {
      String key = keys.nextKey();
      Method setter = propSetter(key);
      if (setter == null) continue;
      try {
        setter.invoke(this, viewToUpdate, propValue(setter, props, key));
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException("Error while updating prop " + key, e);
      }
    }
    onAfterUpdateTransaction(viewToUpdate);
  }

  private Method propSetter(String name) {
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop != null && prop.name().equals(name)) return method;
    }
    return null;
  }

  private static Object propValue(Method setter, ReadableMap props, String key) {
    // customType is never read, so a "Color" prop reaches the setter as its raw number, where
    // React Native converts it first; a boxed Boolean or Integer parameter gets a Dynamic here
    // instead of the boxed value.
    Class<?> type = setter.getParameterTypes()[1];
    ReactProp prop = setter.getAnnotation(ReactProp.class);
    boolean isNull = props.isNull(key);
    if (type == boolean.class) return isNull ? prop.defaultBoolean() : props.getBoolean(key);
    if (type == int.class) return isNull ? prop.defaultInt() : props.getInt(key);
    if (type == float.class) return isNull ? prop.defaultFloat() : (float) props.getDouble(key);
    if (type == double.class) return isNull ? prop.defaultDouble() : props.getDouble(key);
    if (isNull) return null;
    if (type == String.class) return props.getString(key);
    if (type == ReadableMap.class) return props.getMap(key);
    if (type == ReadableArray.class) return props.getArray(key);
    if (type == Dynamic.class) return props.getDynamic(key);
    return props.getDynamic(key);
  }

  protected void onAfterUpdateTransaction(T view) {}

  public void onDropViewInstance(T view) {}

  public Map<String, Integer> getCommandsMap() {
    return null;
  }

  public void receiveCommand(T root, int commandId, ReadableArray args) {}

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }
}
