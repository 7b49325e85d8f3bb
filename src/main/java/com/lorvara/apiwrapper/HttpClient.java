package com.lorvara.apiwrapper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts to the Lorvara API with the app's public key, and tells the callback the session id the
 * API answered with, or the error. The lorvaraUrl system property, when set, sends the requests
 * to another host (a local server in runs and tests).
 */
class HttpClient {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final String mPublicKey;

    HttpClient(String publicKey) {
        mPublicKey = publicKey;
    }

    /**
     * @param type INIT_SESSION or ADD_DETAIL; both answer with the session's id.
     */
    void post(final int type, JSONObject body, String url, final ResponseCallback callback) throws IOException {
        HttpUrl target = HttpUrl.parse(url);
        String host = System.getProperty("lorvaraUrl");
        if (target == null) throw new IOException("invalid url " + url);
        if (host != null) {
            HttpUrl override = HttpUrl.get(host);
            target = target.newBuilder().scheme(override.scheme()).host(override.host()).port(override.port()).build();
        }
        Request request = new Request.Builder()
                .url(target)
                .header("X-Public-Key", mPublicKey)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onResponseError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    String text = r.body() == null ? "" : r.body().string();
                    if (!r.isSuccessful()) {
                        callback.onResponseError(new IOException("HTTP " + r.code() + " for request type " + type + ": " + text));
                    } else {
                        callback.onResponseSuccess(new JSONObject(text).optString("SessionId", null));
                    }
                } catch (IOException | JSONException e) {
                    callback.onResponseError(e);
                }
            }
        });
    }
}
