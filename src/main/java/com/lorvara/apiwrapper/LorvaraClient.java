/*
 * Builds JSON payloads of device information and device details and posts them to a remote session
 * API through HttpClient. Responses and errors go to the ResponseCallback given at construction.
 * initSession posts a new session body, and addDetail posts fresh details to a session whose id
 * the caller supplies. getDeviceTag is a static helper that needs no instance.
 */
package com.lorvara.apiwrapper;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LorvaraClient {

    // Constants
    final static int
            INIT_SESSION = 0,
            ADD_DETAIL = 1;

    /**
     * Private variables
     */
    private ResponseCallback mCallback;
    private DeviceInformationCallback mDeviceInformationCallback;
    private String mPublicKey;
    private Context mContext;

    public LorvaraClient(Context context,String publicKey,ResponseCallback callback) {
        mContext = context;
        mPublicKey = publicKey;
        mCallback = callback;
    }

    /**
     * Initializes a new Lorvara session
     * @param deviceInformationCallback - to retrieve device information
     */
    public void initSession(DeviceInformationCallback deviceInformationCallback) {
        try {
            JSONObject sessionStartPostData = setupJSON(mContext, "initialize");
            // The caller receives index 0, the only device setupJSON puts in the array, before the
            // post, so it sees the same object that is sent.
            deviceInformationCallback.onRetrievedDeviceInfo((JSONObject)sessionStartPostData.getJSONArray("Devices").get(0));
            // The INIT_SESSION request code lets the shared callback tell this response apart from
            // an ADD_DETAIL one.
            new HttpClient(mPublicKey).post(INIT_SESSION,sessionStartPostData,"https://app.lorvara.com/api/v2.0/session",mCallback);

        } catch (IOException | JSONException e) {
            // Failures are reported to the callback instead of being thrown; a JSON failure here
            // means nothing is posted.
            mCallback.onResponseError(e);
        }
    }


    /**
     * Adds latest details about device to the session
     * @param sessionId Session Id
     * @param referer Referer
     * */
    public void addDetail(String sessionId, String referer) {
        try {
            JSONObject details = GatherUtil.gatherDetails(mContext);
            details.put("Referer",referer);
            // String.format turns a null sessionId into the text "null" in the path.
            new HttpClient(mPublicKey).post(ADD_DETAIL,details, String.format("https://app.lorvara.com/api/v2.0/session/%s/detail",sessionId),mCallback);

        } catch (IOException | JSONException e) {
            mCallback.onResponseError(e);
        }
    }

    /**
     * Prepares API specified formatted session data
     */
    private JSONObject setupJSON(Context context,String referer) throws JSONException {
        JSONObject session = new JSONObject();
        // The session type is sent as the string "1", not as a number.
        session.put("SessionType","1");
        JSONObject deviceInformation = GatherUtil.gatherDeviceInformation(context);
        JSONObject details = GatherUtil.gatherDetails(context);
        details.put("Referer",referer);
        JSONArray detailsArray = new JSONArray(),devices = new JSONArray();
        detailsArray.put(details);
        devices.put(deviceInformation);
        session.put("Details",detailsArray);
        session.put("Devices",devices);
        return session;
    }

    // Uses ANDROID_ID, falling back to an installation id when it is unavailable
    public static String getDeviceTag(final Context context) {
        final String androidId = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Only a null ANDROID_ID triggers the installation-id fallback; any non-null value is
        // returned as is.
        if (androidId != null) return androidId;

        return Installation.id(context);
    }

}
