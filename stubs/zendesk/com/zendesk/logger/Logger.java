// Stand-in for the Zendesk Support SDK (stubs/zendesk), a help-desk service that no registry serves: the members this project calls.
package com.zendesk.logger;

import android.util.Log;

public class Logger {
  public static void d(String tag, String format, Object... args) {
    Log.d(tag, String.format(format, args));
  }
}
