// Stand-in for the Blueshift SDK (stubs/blueshift): the user's email, kept in the app's
// preferences when saved.
package com.blueshift.model;

import android.content.Context;

public class UserInfo {
  private static UserInfo instance;
  private String email;

  public static synchronized UserInfo getInstance(Context context) {
    if (instance == null) {
      instance = new UserInfo();
      instance.email = context.getSharedPreferences("blueshift", Context.MODE_PRIVATE).getString("email", null);
    }
    return instance;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getEmail() {
    return email;
  }

  public void save(Context context) {
    context.getSharedPreferences("blueshift", Context.MODE_PRIVATE).edit().putString("email", email).apply();
  }
}
