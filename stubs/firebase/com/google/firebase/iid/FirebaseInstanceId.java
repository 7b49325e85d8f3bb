// Stand-in for Firebase instance id (stubs/firebase): the push token of this install. Firebase
// issues it through Google Play services, so a device without them gets none.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import java.util.UUID;

public class FirebaseInstanceId {
  private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

  public static FirebaseInstanceId getInstance() {
    return INSTANCE;
  }

  /** The token of this install, issued on first use and kept; null without Play services. */
  public synchronized String getToken() {
    Context context = ActivityThread.currentApplication();
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) return null;
    SharedPreferences prefs = context.getSharedPreferences("firebase-iid", Context.MODE_PRIVATE);
    String token = prefs.getString("token", null);
    if (token == null) {
      token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID();
      prefs.edit().putString("token", token).apply();
    }
    return token;
  }
}
