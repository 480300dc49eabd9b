/*
 * Static helpers with no shared state. They cover a center-crop image matrix, a scheduled
 * self-restart, and dp-to-pixel sizing. They also cover a device id, URL host checks, clipboard
 * text, and extracting text between two markers. The only internal calls are getSizeFromScale
 * using dpToPx, and extractFirstMatch using extractMatches, which wraps
 * StringUtils.substringBetween.
 */
package com.ralvidor.multimedia.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.ralvidor.multimedia.activity.MainActivity;
import com.ralvidor.multimedia.logging.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AppUtils {
    private static final String TAG = "q";

    /**
     * Centers the image in the view, then scales about the view center by the larger ratio, so the
     * image covers the view and overflows on one axis. Example: view 200x100 and image 100x100
     * give a translate of (50, 0) and a scale of max(2, 1) = 2 around (100, 50). The image then
     * spans 0..200 across and -50..150 down.
     */
    public static Matrix createCenterCropMatrix(float vwidth, float vheight, float iwidth, float iheight) {
        float scaleX = vwidth / iwidth;
        float scaleY = vheight / iheight;
        float scale = Math.max(scaleX, scaleY);
        Matrix m = new Matrix();
        m.postTranslate((vwidth - iwidth) / 2, (vheight - iheight) / 2);
        m.postScale(scale, scale, vwidth / 2, vheight / 2);
        return m;
    }

    /**
     * Schedules the launch intent to fire 100 ms from now, then ends the current instance so the
     * alarm starts the app again. Every failure path, including any thrown exception, only logs a
     * warning and leaves the app running.
     */
    public static void restartApp(final Context context, final boolean forcibly) {
        try{
            if(context!=null){
                PackageManager packageManager  = context.getPackageManager();
                if(packageManager!=null) {
                    Intent mStartActivity = packageManager.getLaunchIntentForPackage(context.getPackageName());
                    if (mStartActivity != null) {
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Fixed request code; with FLAG_CANCEL_CURRENT, a repeated call replaces
                        // the earlier pending restart instead of adding a second one.
                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // RTC uses wall-clock time and does not wake a sleeping device.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        // Only the activity finishes when it is the main activity, or when an
                        // Activity is passed with forcibly set. Otherwise the whole process exits.
                        if((context instanceof Activity && forcibly) || (context instanceof MainActivity)){
                            ((Activity)context).finish();
                        }else{
                            // Any other context, such as a service or the application context, has
                            // no activity to finish, so the process exits and the alarm relaunches
                            // it.
                            System.exit(0);
                        }
                    }else{
                        Logger.logWarning(TAG, "Was not able to restart application, mStartActivity null");
                    }
                }else{
                    Logger.logWarning(TAG, "Was not able to restart application, PM null");
                }
            }else{
                Logger.logWarning(TAG, "Was not able to restart application, Context null");
            }
        }catch (Exception ex){
            Logger.logWarning(TAG, "Was not able to restart application");
        }
    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel, so the float
     * result is always a whole number. Example: 48 dp at density 2.625 gives 126 + 0.5 = 126.5,
     * which truncates to 126.
     */
    public static float dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density + 0.5);
        return px;
    }

    /**
     * Maps exact scale strings to icon sizes in dp: 0.3 gives 96, 0.25 gives 72 and 0.2 gives 64.
     * Null, empty or any other string keeps 48. The size is then converted to pixels.
     */
    public static float getSizeFromScale(Context mContext, String mDeviceDefaultScale) {
        float iconSize = 48f; // Default Size

        if(mDeviceDefaultScale!=null && mDeviceDefaultScale.length()>0){
            if("0.3".equalsIgnoreCase(mDeviceDefaultScale)) { // VERY LARGE
                iconSize=96f;
            }else if("0.25".equalsIgnoreCase(mDeviceDefaultScale)) { // LARGE
                iconSize=72f;
            }else if("0.2".equalsIgnoreCase(mDeviceDefaultScale)) { // MEDIUM
                iconSize=64f;
            }else  { // SMALL default
                iconSize=48f;
            }
        }

        return dpToPx(mContext,iconSize);
    }

    /**
     * Prefers ANDROID_ID with the prefix "01". It falls back to Build.SERIAL with "02" on API
     * levels above Froyo, and otherwise to a fixed constant. The chosen value is logged on every
     * call.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serial = null;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            serial = Build.SERIAL;
        }

        String id = null;
        if(androidId!=null){
            id = "01"+androidId;
        }
        else if(serial!=null){
            id = "02"+serial;
        }
        else {
            id="0123456789";
        }
        Logger.logInfo(TAG, "deviceId=" + id);
        return id;
    }


    /**
     * Returns -1 for empty, malformed or unmatched input. Tests are plain substring checks on the
     * host, except the short-link host t.co, which must match whole, in this order, and the first
     * match wins.
     */
    public static int detectPlatform(String urlString) {
        int platform = -1;
        if (!TextUtils.isEmpty(urlString)) {
            try {
                // A string without a protocol that URL recognizes throws MalformedURLException;
                // that is caught below and leaves -1.
                String host = new URL(urlString).getHost();
                if (!TextUtils.isEmpty(host)) {
                    // Facebook is tested first, so a host matching more than one name maps to the
                    // earliest branch.
                    if (host.contains("facebook") || host.contains("fb.")) {
                        platform = 4;
                    } else if (host.contains("twitter") || host.equals("t.co")) {
                        platform = 6;

                    } else if (host.contains("tiktok")) {
                        platform = 3;

                    } else if (host.contains("instagram")) {
                        platform = 5;

                    } else if (host.contains("dailymotion")) {
                        platform = 7;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return platform;
    }

    /**
     * Returns the first clip item's text when the clip has no description or declares text/plain.
     * Otherwise, and when there is no clip, it returns an empty string.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        if (clip.hasPrimaryClip()) {
            if (clip.getPrimaryClipDescription() == null
                    || clip.getPrimaryClipDescription().hasMimeType("text/plain")) {
                if (clip.getPrimaryClip() != null) {
                    return clip.getPrimaryClip().getItemAt(
                            0).getText().toString();
                }
            }
        }
        return "";
    }



    /**
     * Returns a list holding at most one element: the first substring between start and end. A
     * null or empty result gives an empty list.
     */
    public static List<String> extractMatches(String text, String start, String end) {
        List<String> matches = new ArrayList<>();
        String subString = StringUtils.substringBetween(text, start, end);
        if(!TextUtils.isEmpty(subString)){
            matches.add(subString);
        }
        return matches;
    }

    /**
     * Returns that single substring, or null when there is none or it is empty.
     */
    public static String extractFirstMatch(String text, String start, String end) {
        List<String> matches = extractMatches(text, start, end);
        if(matches.size()>0){
            return matches.get(0);

        }
        return null;
    }

}
