// Stand-in for Firebase Performance (stubs/firebase), which measures network calls on a device:
// it hands each call on to OkHttp, which does the work.
package com.google.firebase.perf.network;

import okhttp3.Call;
import okhttp3.Callback;

public class FirebasePerfOkHttpClient {
  public static void enqueue(Call call, Callback callback) {
    call.enqueue(callback);
  }
}
