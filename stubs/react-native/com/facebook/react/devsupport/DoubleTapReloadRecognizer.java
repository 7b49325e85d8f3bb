// Stand-in for React Native (stubs/react-native): the part of its Android host API that this project calls, run on the JVM without JavaScript.
package com.facebook.react.devsupport;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/** Tells when R was pressed twice within 200 ms outside a text field. */
public class DoubleTapReloadRecognizer {
  private static final long DOUBLE_TAP_DELAY = 200;
  private long firstTapTime = -1;

  public boolean didDoubleTapR(int keyCode, View view) {
    if (keyCode != KeyEvent.KEYCODE_R || view instanceof EditText) return false;
    long now = SystemClock.uptimeMillis();
    if (firstTapTime >= 0 && now - firstTapTime <= DOUBLE_TAP_DELAY) {
      firstTapTime = -1;
      return true;
    }
    firstTapTime = now;
    return false;
  }
}
