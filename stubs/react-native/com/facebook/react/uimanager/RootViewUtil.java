// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewParent;

public class RootViewUtil {
  /** The React root view that holds the view, or null. */
  public static RootView getRootView(View reactView) {
    View current = reactView;
    while (current != null) {
      if (current instanceof RootView) return (RootView) current;
      ViewParent parent = current.getParent();
      current = parent instanceof View ? (View) parent : null;
    }
    return null;
  }
}
