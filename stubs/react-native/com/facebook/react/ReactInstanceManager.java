// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.devsupport.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds the React context: a ReactApplicationContext holding every package's native modules and
 * view managers. Where the real bridge would load JavaScript on a background thread, the context is
 * built on the next turn of the main looper, then the ReactInstanceEventListeners are told.
 */
public class ReactInstanceManager {
  public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
  }

  private final Application application;
  private final List<ReactPackage> packages;
  private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final DevSupportManager devSupportManager;
  private ReactApplicationContext currentContext;
  private boolean startedCreating;
  private Activity currentActivity;
  private boolean resumed;

  ReactInstanceManager(Application application, List<ReactPackage> packages, boolean useDeveloperSupport) {
    this.application = application;
    this.packages = packages;
    this.devSupportManager = new DevSupportManager(this, useDeveloperSupport);
  }

  public ReactContext getCurrentReactContext() {
    return currentContext;
  }

  public List<ReactPackage> getPackages() {
    return packages;
  }

  public DevSupportManager getDevSupportManager() {
    return devSupportManager;
  }

  public boolean hasStartedCreatingInitialContext() {
    return startedCreating;
  }

  public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.add(listener);
  }

  public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
    listeners.remove(listener);
  }

  /**
   * Nothing here stops a second call. React Native's createReactContextInBackground asserts that
   * creation has not started yet and points callers to recreateReactContextInBackground; this stub
   * just posts another context build.
   */
  public void createReactContextInBackground() {
    startedCreating = true;
    mainHandler.post(this::setupReactContext);
  }

  public void recreateReactContextInBackground() {
    tearDownReactContext();
    createReactContextInBackground();
  }

  private void setupReactContext() {
    ReactApplicationContext context = new ReactApplicationContext(application);
    context.initializeWithInstance(packages);
    currentContext = context;
    if (currentActivity != null) {
      context.onHostResume(currentActivity);
      if (!resumed) context.onHostPause();
    }
    for (ReactInstanceEventListener listener : listeners) {
      listener.onReactContextInitialized(context);
    }
  }

  private void tearDownReactContext() {
    if (currentContext != null) {
      currentContext.destroy();
      currentContext = null;
    }
  }

  public void destroy() {
    tearDownReactContext();
    startedCreating = false;
    currentActivity = null;
  }

  /**
   * The back-button handler argument is ignored here, whereas React Native keeps it as the
   * fallback for hardware back presses.
   */
  public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
    currentActivity = activity;
    resumed = true;
    if (currentContext != null) currentContext.onHostResume(activity);
  }

  public void onHostPause(Activity activity) {
    resumed = false;
    if (currentContext != null) currentContext.onHostPause();
  }

  public void onHostDestroy(Activity activity) {
    if (activity == currentActivity) {
      currentActivity = null;
      resumed = false;
      if (currentContext != null) currentContext.onHostDestroy();
    }
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (currentContext != null) currentContext.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Intent intent) {
    if (currentContext != null) currentContext.onNewIntent(currentActivity, intent);
  }

  public void showDevOptionsDialog() {
    devSupportManager.showDevOptionsDialog();
  }
}
