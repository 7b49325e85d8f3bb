// Stand-in for Google Play services (stubs/google-play-services), a Google sign-in service that no registry serves as a jar: the members this project calls.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
  private final Context context;
  private final GoogleSignInOptions options;

  GoogleSignInClient(Context context, GoogleSignInOptions options) {
    this.context = context;
    this.options = options;
  }

  /** Starts the account picker, which answers through the activity's result. */
  public Intent getSignInIntent() {
    return new Intent(context, SignInHubActivity.class)
        .putExtra(SignInHubActivity.EXTRA_CLIENT_ID, options.idTokenClientId);
  }

  public Task<Void> signOut() {
    GoogleSignIn.store(context).edit().clear().apply();
    return Task.forResult(null);
  }
}
