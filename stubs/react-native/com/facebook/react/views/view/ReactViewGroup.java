// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.views.view;

import android.content.Context;
import android.widget.FrameLayout;

/** The native view behind JavaScript's View. */
public class ReactViewGroup extends FrameLayout {
  public ReactViewGroup(Context context) {
    super(context);
  }
}
