// Stand-in for Google Play services (stubs/google-play-services), a Google sign-in service that no registry serves as a jar: the members this project calls.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
  public static final int INTERNAL_ERROR = 8;
}
