// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.ReactPackage;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The React context: the native modules and view managers of every package, the current activity
 * and its lifecycle, and JavaScript's event emitter, which keeps each event it is given in order
 * (getEmittedEvents) where a caller playing JavaScript's part reads them.
 */
public class ReactContext extends ContextWrapper {
  /** One event as JavaScript received it. */
  public static final class EmittedEvent {
    public final String name;
    public final Object data;

    EmittedEvent(String name, Object data) {
      this.name = name;
      this.data = data;
    }

    @Override
    public String toString() {
      return name + " " + data;
    }
  }

  private final Map<Class<?>, NativeModule> nativeModules = new LinkedHashMap<>();
  private final List<ViewManager> viewManagers = new ArrayList<>();
  private final List<EmittedEvent> emittedEvents = Collections.synchronizedList(new ArrayList<>());
  private final RCTDeviceEventEmitter emitter = (name, data) -> emittedEvents.add(new EmittedEvent(name, data));
  private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private WeakReference<Activity> currentActivity = new WeakReference<>(null);
  private boolean resumed;
  private boolean active;

  public ReactContext(Context base) {
    super(base);
  }

  /** Asks each package for its modules and view managers, then initializes the modules. */
  public void initializeWithInstance(List<ReactPackage> packages) {
    // React Native takes a CatalystInstance here. This stub instead builds the module registry
    // itself from the packages, and it adds its own UIManagerModule first.
    ReactApplicationContext context = (ReactApplicationContext) this;
    nativeModules.put(UIManagerModule.class, new UIManagerModule(context));
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        nativeModules.put(module.getClass(), module);
      }
      viewManagers.addAll(reactPackage.createViewManagers(context));
    }
    active = true;
    for (NativeModule module : nativeModules.values()) module.initialize();
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
    NativeModule module = nativeModules.get(moduleInterface);
    if (module == null) {
      for (NativeModule candidate : nativeModules.values()) {
        if (moduleInterface.isInstance(candidate)) module = candidate;
      }
    }
    return moduleInterface.cast(module);
  }

  public <T extends NativeModule> boolean hasNativeModule(Class<T> moduleInterface) {
    return getNativeModule(moduleInterface) != null;
  }

  public List<ViewManager> getViewManagers() {
    return viewManagers;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    // Only the device event emitter exists here, and asking for any other JavaScript module
    // throws. React Native hands back a proxy for any registered JavaScript module interface.
    if (jsInterface != RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException(jsInterface + " is not a JavaScript module of this host");
    }
    return jsInterface.cast(emitter);
  }

  public List<EmittedEvent> getEmittedEvents() {
    return emittedEvents;
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public boolean hasActiveCatalystInstance() {
    return active;
  }

  public boolean hasCurrentActivity() {
    return currentActivity.get() != null;
  }

  public Activity getCurrentActivity() {
    return currentActivity.get();
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.add(listener);
    if (resumed) UiThreadUtil.runOnUiThread(listener::onHostResume);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    activityListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
    resumed = true;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostResume();
  }

  public void onHostPause() {
    resumed = false;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    resumed = false;
    for (LifecycleEventListener listener : lifecycleListeners) listener.onHostDestroy();
    currentActivity = new WeakReference<>(null);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Activity activity, Intent intent) {
    // The activity argument is ignored here, whereas React Native also records it as the current
    // activity before notifying listeners.
    for (ActivityEventListener listener : activityListeners) listener.onNewIntent(intent);
  }

  /** Tears the instance down: every module's invalidate runs. */
  public void destroy() {
    active = false;
    for (NativeModule module : nativeModules.values()) module.invalidate();
  }
}
