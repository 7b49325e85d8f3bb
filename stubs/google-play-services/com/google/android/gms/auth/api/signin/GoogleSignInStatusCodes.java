// Stand-in for Google Play services (stubs/google-play-services), a Google sign-in service that no registry serves as a jar: the members this project calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInStatusCodes {
  public static final int SIGN_IN_FAILED = 12500;
  public static final int SIGN_IN_CANCELLED = 12501;

  public static String getStatusCodeString(int statusCode) {
    switch (statusCode) {
      case SIGN_IN_FAILED: return "SIGN_IN_FAILED";
      case SIGN_IN_CANCELLED: return "SIGN_IN_CANCELLED";
      case 8: return "INTERNAL_ERROR";
      default: return "unknown status code: " + statusCode;
    }
  }
}
