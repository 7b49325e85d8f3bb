// Stand-in for Google Play services (stubs/google-play-services), a Google sign-in service that no registry serves as a jar: the members this project calls.
package com.google.android.gms.common.api;

/** An OAuth scope, written as its URI. */
public final class Scope {
  private final String uri;

  public Scope(String uri) {
    this.uri = uri;
  }

  @Override
  public String toString() {
    return uri;
  }
}
