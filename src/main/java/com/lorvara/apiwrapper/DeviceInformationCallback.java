package com.lorvara.apiwrapper;

import org.json.JSONObject;

/**
 * Receives the device information gathered for a new session, before it is sent.
 */
public interface DeviceInformationCallback {
    void onRetrievedDeviceInfo(JSONObject deviceInfo);
}
