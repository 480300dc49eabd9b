package com.ralvidor.multimedia.util;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.ralvidor.multimedia.activation.ActivationApi;
import com.ralvidor.multimedia.license.LicenseInfo;

import org.json.JSONObject;

import java.security.MessageDigest;

/**
 * The stored licence. The app counts as activated only while the licence the server sent is
 * stored, says activated, and was issued to this device.
 */
public class ActivationUtils {

    private static final String KEY_LICENSE = "license";

    /** A request ready to send: url already carries its timestamp and digest. */
    public static class SignedRequest {
        public String url;
    }

    public static boolean isActivated(Context context) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LICENSE, null);
        if (stored == null) {
            return false;
        }
        // Any failure to read or parse the stored licence counts as not activated; callers never
        // see an exception.
        try {
            LicenseInfo info = ActivationApi.parseActivationInfo(new JSONObject(stored));
            // A licence issued to another device fails here even when it says activated.
            return info != null && info.isActivated()
                    && AppUtils.getDeviceId(context).equals(info.getDeviceId());
        } catch (Exception ex) {
            return false;
        }
    }

    public static boolean saveLicense(Context context, String license) {
        // commit writes at once and returns whether the write succeeded, so a caller can react to
        // a failed save.
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_LICENSE, license).commit();
    }

    /**
     * Drops a stored licence that no longer holds for this device, and tells whether the app is
     * activated.
     */
    public static boolean checkActivation(Activity activity) {
        boolean activated = isActivated(activity);
        if (!activated) {
            // The stale licence is removed only when the check fails; apply writes it in the
            // background.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(KEY_LICENSE).apply();
        }
        return activated;
    }

    /** Drawing on the screen is a Pro feature. */
    public static boolean canShowDrawOverlay(Context context) {
        return isActivated(context);
    }

    /** Adds a timestamp and a SHA-256 digest of the method, URL and timestamp; quotes what a URL may not hold. */
    public static SignedRequest sign(String url, String method) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        SignedRequest request = new SignedRequest();
        // The digest covers the method, then the URL as given, then the timestamp, all before
        // quoting: for method "GET" it hashes "GET" + url + timestamp.
        request.url = NetworkUtils.encodeUrl(url + "&timestamp=" + timestamp + "&digest=" + sha256(method + url + timestamp));
        return request;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                // Each byte becomes two lowercase hex digits, a negative byte too (-1 gives "ff"),
                // so the digest is always 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            // SHA-256 and UTF-8 must exist on every Java platform, so this only turns checked
            // exceptions unchecked.
            throw new IllegalStateException(ex);
        }
    }
}
