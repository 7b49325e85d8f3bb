// Stand-in for Google Play services (stubs/google-play-services), a Google sign-in service that no registry serves as a jar: the members this project calls.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import java.util.HashSet;
import java.util.Set;

/**
 * Signed out until the account picker's result comes back through the activity; the account it
 * gives is then kept on the device until sign-out.
 */
public final class GoogleSignIn {
  private static Context appContext;

  static SharedPreferences store(Context context) {
    return context.getApplicationContext().getSharedPreferences("google-sign-in", Context.MODE_PRIVATE);
  }

  public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
    appContext = context.getApplicationContext();
    return new GoogleSignInClient(context.getApplicationContext(), options);
  }

  public static GoogleSignInAccount getLastSignedInAccount(Context context) {
    SharedPreferences store = store(context);
    String email = store.getString(SignInHubActivity.EXTRA_EMAIL, null);
    if (email == null) return null;
    Set<Scope> scopes = new HashSet<>();
    for (String scope : store.getStringSet(SignInHubActivity.EXTRA_SCOPES, new HashSet<>())) scopes.add(new Scope(scope));
    return new GoogleSignInAccount(
        store.getString(SignInHubActivity.EXTRA_ID, null), email,
        store.getString(SignInHubActivity.EXTRA_DISPLAY_NAME, null),
        store.getString(SignInHubActivity.EXTRA_ID_TOKEN, null), scopes);
  }

  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    if (data == null) return Task.forException(new ApiException(CommonStatusCodes.INTERNAL_ERROR));
    if (!data.hasExtra(SignInHubActivity.EXTRA_EMAIL)) {
      return Task.forException(new ApiException(data.getIntExtra(SignInHubActivity.EXTRA_STATUS, CommonStatusCodes.INTERNAL_ERROR)));
    }
    // Writes through the context saved by getClient, so this throws NullPointerException if
    // getClient was never called; the real method needs no earlier getClient call.
    store(appContext).edit()
        .putString(SignInHubActivity.EXTRA_ID, data.getStringExtra(SignInHubActivity.EXTRA_ID))
        .putString(SignInHubActivity.EXTRA_EMAIL, data.getStringExtra(SignInHubActivity.EXTRA_EMAIL))
        .putString(SignInHubActivity.EXTRA_DISPLAY_NAME, data.getStringExtra(SignInHubActivity.EXTRA_DISPLAY_NAME))
        .putString(SignInHubActivity.EXTRA_ID_TOKEN, data.getStringExtra(SignInHubActivity.EXTRA_ID_TOKEN))
        .putStringSet(SignInHubActivity.EXTRA_SCOPES, new HashSet<>(data.getStringArrayListExtra(SignInHubActivity.EXTRA_SCOPES)))
        .apply();
    return Task.forResult(getLastSignedInAccount(appContext));
  }
}
