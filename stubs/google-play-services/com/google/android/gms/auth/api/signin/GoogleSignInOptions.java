// Stand-in for Google Play services (stubs/google-play-services), a Google sign-in service that no registry serves as a jar: the members this project calls.
package com.google.android.gms.auth.api.signin;

/** What a sign-in asks for: the email, and an ID token for a web client. */
public class GoogleSignInOptions {
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null);
  final boolean email;
  final String idTokenClientId;

  GoogleSignInOptions(boolean email, String idTokenClientId) {
    this.email = email;
    this.idTokenClientId = idTokenClientId;
  }

  public static final class Builder {
    private boolean email;
    private String idTokenClientId;

    public Builder(GoogleSignInOptions options) {
      email = options.email;
      idTokenClientId = options.idTokenClientId;
    }

    public Builder requestEmail() {
      email = true;
      return this;
    }

    public Builder requestIdToken(String serverClientId) {
      idTokenClientId = serverClientId;
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions(email, idTokenClientId);
    }
  }
}
