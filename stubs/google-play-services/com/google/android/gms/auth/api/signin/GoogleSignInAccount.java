// Stand-in for Google Play services (stubs/google-play-services), a Google sign-in service that no registry serves as a jar: the members this project calls.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;
import java.util.Set;

public class GoogleSignInAccount {
  private final String id;
  private final String email;
  private final String displayName;
  private final String idToken;
  private final Set<Scope> grantedScopes;

  GoogleSignInAccount(String id, String email, String displayName, String idToken, Set<Scope> grantedScopes) {
    this.id = id;
    this.email = email;
    this.displayName = displayName;
    this.idToken = idToken;
    this.grantedScopes = grantedScopes;
  }

  public String getId() { return id; }

  public String getEmail() { return email; }

  public String getDisplayName() { return displayName; }

  /** No offline access is asked for, so there is no code for the server. */
  public String getServerAuthCode() { return null; }

  public String getIdToken() { return idToken; }

  public Set<Scope> getGrantedScopes() { return grantedScopes; }
}
