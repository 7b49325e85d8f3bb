// Stand-in for the Blueshift SDK (stubs/blueshift): whether push is enabled, kept in the app's
// preferences when saved.
package com.blueshift;

import android.content.Context;

public class BlueshiftAppPreferences {
  private static BlueshiftAppPreferences instance;
  private boolean enablePush;

  public static synchronized BlueshiftAppPreferences getInstance(Context context) {
    if (instance == null) {
      instance = new BlueshiftAppPreferences();
      instance.enablePush = prefs(context).getBoolean("enablePush", true);
    }
    return instance;
  }

  private static android.content.SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("blueshift", Context.MODE_PRIVATE);
  }

  public void setEnablePush(boolean enablePush) {
    this.enablePush = enablePush;
  }

  public boolean getEnablePush() {
    return enablePush;
  }

  public void save(Context context) {
    prefs(context).edit().putBoolean("enablePush", enablePush).apply();
  }
}
