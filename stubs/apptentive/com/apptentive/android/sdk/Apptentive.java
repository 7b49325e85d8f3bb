// Stand-in for the Apptentive SDK (stubs/apptentive), an in-app feedback service that no registry
// serves: the members this project calls. Its interactions are configured on Apptentive's
// dashboard, so none runs here: engaging records the event and answers that nothing was shown.
// The message center is a plain screen of its own.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Apptentive {
  public interface BooleanCallback {
    void onFinish(boolean result);
  }

  /** The message center screen. */
  public static class MessageCenterActivity extends Activity {}

  private static String personName;
  private static String personEmail;
  public static final List<String> engagedEvents = new ArrayList<>();
  public static Map<String, Object> messageCenterCustomData;

  public static String getPersonName() {
    return personName;
  }

  public static void setPersonName(String name) {
    personName = name;
  }

  public static String getPersonEmail() {
    return personEmail;
  }

  public static void setPersonEmail(String email) {
    personEmail = email;
  }

  public static void engage(Context context, String event, BooleanCallback callback) {
    engagedEvents.add(event);
    callback.onFinish(false);
  }

  public static void canShowMessageCenter(BooleanCallback callback) {
    callback.onFinish(true);
  }

  public static void showMessageCenter(Context context, BooleanCallback callback, Map<String, Object> customData) {
    messageCenterCustomData = customData;
    Intent intent = new Intent(context, MessageCenterActivity.class);
    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
    callback.onFinish(true);
  }
}
