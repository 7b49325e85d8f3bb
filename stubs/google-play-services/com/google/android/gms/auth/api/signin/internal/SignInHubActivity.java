// Stand-in for Google Play services (stubs/google-play-services), a Google sign-in service that no registry serves as a jar: the members this project calls.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The account picker: it answers with the device's first Google account, or as cancelled when
 * the device has none. The ID token it issues is unsigned (no Google here to sign it) and names
 * the account and the client it is for.
 */
public class SignInHubActivity extends Activity {
  public static final String EXTRA_CLIENT_ID = "clientId";
  public static final String EXTRA_STATUS = "status";
  public static final String EXTRA_ID = "id";
  public static final String EXTRA_EMAIL = "email";
  public static final String EXTRA_DISPLAY_NAME = "displayName";
  public static final String EXTRA_ID_TOKEN = "idToken";
  public static final String EXTRA_SCOPES = "scopes";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
    if (accounts.length == 0) {
      setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
    } else {
      String email = accounts[0].name;
      String id = Long.toString(Math.abs(UUID.nameUUIDFromBytes(email.getBytes()).getMostSignificantBits()));
      String clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
      String idToken = clientId == null ? null : encode("{\"alg\":\"none\"}") + "."
          + encode("{\"aud\":\"" + clientId + "\",\"sub\":\"" + id + "\",\"email\":\"" + email + "\"}") + ".";
      setResult(RESULT_OK, new Intent()
          .putExtra(EXTRA_ID, id)
          .putExtra(EXTRA_EMAIL, email)
          .putExtra(EXTRA_DISPLAY_NAME, email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')))
          .putExtra(EXTRA_ID_TOKEN, idToken)
          .putStringArrayListExtra(EXTRA_SCOPES, new ArrayList<>(Arrays.asList(
              "https://www.googleapis.com/auth/userinfo.email", "https://www.googleapis.com/auth/userinfo.profile", "openid"))));
    }
    finish();
  }

  private static String encode(String json) {
    return Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }
}
