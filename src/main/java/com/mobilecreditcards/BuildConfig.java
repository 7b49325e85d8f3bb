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
}
