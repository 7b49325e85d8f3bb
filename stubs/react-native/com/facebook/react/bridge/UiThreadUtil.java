// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
  private static Handler mainHandler;

  public static boolean isOnUiThread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }

  public static void assertOnUiThread() {
    if (!isOnUiThread()) throw new AssertionError("Expected to run on UI thread!");
  }

  public static void runOnUiThread(Runnable runnable) {
    runOnUiThread(runnable, 0);
  }

  public static synchronized void runOnUiThread(Runnable runnable, long delayInMs) {
    if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.postDelayed(runnable, delayInMs);
  }
}
