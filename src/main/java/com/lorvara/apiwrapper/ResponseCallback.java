package com.lorvara.apiwrapper;

/**
 * Hears how a request to the Lorvara API went: the session id it answered with, or the error.
 */
public interface ResponseCallback {
    void onResponseError(Throwable e);

    void onResponseSuccess(String sessionId);
}
