// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;
import java.util.List;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T, ReactShadowNode> {
  public void addView(T parent, View child, int index) {
    parent.addView(child, index);
  }

  public void addViews(T parent, List<View> views) {
    for (View view : views) addView(parent, view, getChildCount(parent));
  }

  public int getChildCount(T parent) {
    return parent.getChildCount();
  }

  public View getChildAt(T parent, int index) {
    return parent.getChildAt(index);
  }

  /**
   * Runs on any thread here, where React Native's version first asserts that it is on the UI
   * thread.
   */
  public void removeViewAt(T parent, int index) {
    parent.removeViewAt(index);
  }

  public void removeView(T parent, View view) {
    for (int i = 0; i < getChildCount(parent); i++) {
      if (getChildAt(parent, i) == view) {
        removeViewAt(parent, i);
        return;
      }
    }
  }

  public void removeAllViews(T parent) {
    for (int i = getChildCount(parent) - 1; i >= 0; i--) removeViewAt(parent, i);
  }

  public boolean needsCustomLayoutForChildren() {
    return false;
  }
}
