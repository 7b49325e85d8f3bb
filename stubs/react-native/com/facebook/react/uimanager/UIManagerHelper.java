// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.uimanager;

import android.view.View;

public class UIManagerHelper {
  /** The surface (React root) that the view is rendered in: the root view's id, -1 outside one. */
  public static int getSurfaceId(View view) {
    RootView root = RootViewUtil.getRootView(view);
    return root == null ? -1 : ((View) root).getId();
  }
}
