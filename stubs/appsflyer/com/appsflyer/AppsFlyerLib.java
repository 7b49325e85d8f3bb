// Stand-in for the AppsFlyer SDK (stubs/appsflyer), which no registry serves: the members this
// project calls. It keeps what it is given (key, listener, customer id, tracked events) where a
// caller can read it; attribution comes from AppsFlyer's servers, so whoever plays them calls the
// conversion listener.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
  /** One tracked in-app event. */
  public static final class TrackedEvent {
    public final String name;
    public final Map<String, Object> values;

    TrackedEvent(String name, Map<String, Object> values) {
      this.name = name;
      this.values = values;
    }
  }

  private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
  public String devKey;
  public AppsFlyerConversionListener conversionDataListener;
  public boolean debugLog;
  public boolean started;
  public String customerUserId;
  public final List<TrackedEvent> trackedEvents = new ArrayList<>();

  public static AppsFlyerLib getInstance() {
    return INSTANCE;
  }

  public AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
    devKey = key;
    conversionDataListener = listener;
    return this;
  }

  public void setDebugLog(boolean shouldEnable) {
    debugLog = shouldEnable;
  }

  public void start(Application application) {
    started = true;
  }

  /** An id for this install, made on first use and kept. */
  public synchronized String getAppsFlyerUID(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
    String uid = prefs.getString("uid", null);
    if (uid == null) {
      uid = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();
      prefs.edit().putString("uid", uid).apply();
    }
    return uid;
  }

  public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    trackedEvents.add(new TrackedEvent(eventName, eventValues));
  }

  public void setCustomerUserId(String id) {
    customerUserId = id;
  }

  public String getSdkVersion() {
    return "stand-in";
  }
}
