// Stand-in for Google Play services (stubs/google-play-services), a Google sign-in service that no registry serves as a jar: the members this project calls.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
  private final int statusCode;

  public ApiException(int statusCode) {
    super(statusCode + ": ");
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
