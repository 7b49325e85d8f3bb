package com.mobilecreditcards;

/**
 * The app's build settings. NWConfig hands every field to JavaScript as a constant.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mobilecreditcards";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 915;
  public static final String VERSION_NAME = "9.15.0";
  public static final String APPSFLYER_KEY = "APPSFLYER_DEV_KEY";
  public static final String BLUESHIFT_API_KEY = "BLUESHIFT_API_KEY";
  public static final String CALLER_CLIENT_ID = "mobilecreditcards-android";
  /** The default; the eventSignatureUrl system property points runs and tests elsewhere. */
  public static final String EVENT_SIGNATURE_URL = "https://api.mobilecreditcards.com/notifications/event-signature";
  public static final String TRANSUNION_PUBLIC_KEY = "TRANSUNION_PUBLIC_KEY";
  public static final String GOOGLE_WEB_CLIENT_ID = "GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
}
