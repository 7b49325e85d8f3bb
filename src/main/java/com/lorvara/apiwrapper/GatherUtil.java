/*
 * Builds the two JSON bodies a Lorvara session sends. gatherDeviceInformation describes the
 * device, and gatherDetails captures its clock, zone, language and network at the moment of the
 * call. The first puts the attributes under "Attributes", next to the device identifier. It takes
 * the installation id from Installation.id, which may create a file on its first call. Every value
 * is read afresh on each call, and nothing is cached here.
 */
package com.lorvara.apiwrapper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gathers what a session reports about the device: what it is (once per session) and its state
 * at each detail.
 */
public class GatherUtil {

    /**
     * The device: its identifier and its attributes.
     */
    public static JSONObject gatherDeviceInformation(Context context) throws JSONException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The cast result can be null, and Carrier is then an empty string rather than a missing
        // key.
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject attributes = new JSONObject();
        attributes.put("Manufacturer", Build.MANUFACTURER);
        attributes.put("Model", Build.MODEL);
        attributes.put("OsName", "Android");
        attributes.put("OsVersion", Build.VERSION.RELEASE);
        // Width comes first, in pixels: a display 1080 wide by 2400 high gives "1080x2400".
        attributes.put("ScreenResolution", metrics.widthPixels + "x" + metrics.heightPixels);
        attributes.put("Carrier", telephony == null ? "" : telephony.getNetworkOperatorName());
        attributes.put("InstallationId", Installation.id(context));

        JSONObject device = new JSONObject();
        device.put("DeviceIdentifier", LorvaraClient.getDeviceTag(context));
        device.put("Attributes", attributes);
        return device;
    }

    /**
     * The device's state now: time, time zone, language and network.
     */
    public static JSONObject gatherDetails(Context context) throws JSONException {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // A new formatter is made on each call because SimpleDateFormat instances are not safe to
        // share between threads. The Z is a literal, so the UTC zone set next is what makes it
        // correct.
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONObject details = new JSONObject();
        details.put("Timestamp", iso8601.format(new Date()));
        details.put("TimeZone", TimeZone.getDefault().getID());
        details.put("Language", Locale.getDefault().toLanguageTag());
        details.put("NetworkType", network == null ? "none" : network.getTypeName());
        details.put("Referer", "");
        return details;
    }
}
