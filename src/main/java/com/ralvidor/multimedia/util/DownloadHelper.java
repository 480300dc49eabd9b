/*
 * Drives one file through the platform DownloadManager. The constructor normalizes the URL, and
 * startDownload enqueues a request into the app's external Downloads directory and registers a
 * completion receiver. When the broadcast for this download's id arrives, the receiver unregisters
 * itself, reads the final status through queryStatus and reports it to the callback. readStatus
 * writes the file location into the shared localUri field, which the receiver passes on only for
 * successful downloads. queryStatus relies on startDownload having set downloadManager first.
 */
package com.ralvidor.multimedia.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DownloadHelper {
    /**
     * onStart runs before the request is built, even if enqueueing then fails. onFinished receives
     * the local URI only for STATUS_SUCCESSFUL and null otherwise. Its status is -1 when the
     * download row can no longer be found, and STATUS_FAILED when the download could not be set up.
     */
    public interface DownloadCallback {
        void onStart();

        void onFinished(Uri filePath, int status);
    }

    private final String fileName;
    private String url;
    private String description;
    private String title;
    private final DownloadCallback callback;
    private DownloadManager downloadManager;
    /**
     * Starts false, becomes true only after a successful unregister, and is reset on each
     * registration, so the receiver is never unregistered twice.
     */
    private boolean unregistered = false;
    private boolean showNotification = false;
    private final Context context;
    private final HashMap<String, String> headers = new HashMap<>();
    /**
     * Id returned by enqueue; it stays 0 until startDownload enqueues, and it filters both
     * broadcasts and status queries.
     */
    long downloadId;

    /**
     * Written by readStatus only when the row has a location, so a later row without one keeps the
     * earlier value.
     */
    private Uri localUri;

    /**
     * Keeps the application context instead of the one passed in; this constructor sets no request
     * headers.
     */
    public DownloadHelper(Context context, String url, String title, String description, String fileName, DownloadCallback callback) {
        this.url = normalizeUrl(url);
        this.title = title;
        this.context = context.getApplicationContext();
        this.fileName = fileName;
        this.description = description;
        this.callback = callback;
    }

    /**
     * Copies the given headers into the helper's own map; a null map makes putAll throw
     * NullPointerException.
     */
    public DownloadHelper(Context context, String url, Map<String, String> headers, String title, String description, String fileName, DownloadCallback callback) {
        this.url = normalizeUrl(url);
        this.title = title;
        this.context = context.getApplicationContext();
        this.fileName = fileName;
        this.description = description;
        this.callback = callback;
        this.headers.putAll(headers);
    }


    // Use BroadcastReceiver to watch download status.
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every download-complete broadcast reaches this receiver, so the id extra, defaulting
            // to -1 when absent, is compared with this helper's download.
            long dmId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == dmId) {
                // Unregistering before reporting means later broadcasts are not received, so the
                // callback is not invoked again by this receiver.
                unregisterDownloadReceiver();
                final int status = queryStatus();
                if(callback != null && status == DownloadManager.STATUS_SUCCESSFUL){
                    callback.onFinished(localUri,status);
                }else if(callback != null){
                    callback.onFinished(null,status);
                }
            }
        }
    };

    /**
     * Reads status, reason, title and file location from the cursor's current row and updates
     * localUri. It can show a toast naming the status and reason, and it returns the raw status
     * code.
     */
    private int readStatus(Cursor c, boolean showToast) {
        int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
        String statusName;
        int status = c.getInt(statusIndex);
        String reasonName = "";
        int reasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
        int reason = c.getInt(reasonIndex);
        String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
        // Before Android N the local filename column is turned into a shareable URI through
        // MediaFiles. From N on, the local URI column is parsed directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String localFilename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            if (localFilename != null && localFilename.length() > 0) {
                localUri = MediaFiles.getShareUri(this.context,new File(localFilename));
            }
        } else {
            String localUriStr = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (localUriStr != null && localUriStr.length() > 0) {
                localUri = Uri.parse(localUriStr);
            }
        }
        switch (status) {
            case DownloadManager.STATUS_FAILED:
                statusName = "STATUS_FAILED";
                switch (reason) {
                    case DownloadManager.ERROR_CANNOT_RESUME:
                        reasonName = "ERROR_CANNOT_RESUME";
                        break;
                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                        reasonName = "ERROR_DEVICE_NOT_FOUND";
                        break;
                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                        reasonName = "ERROR_FILE_ALREADY_EXISTS";
                        break;
                    case DownloadManager.ERROR_FILE_ERROR:
                        reasonName = "ERROR_FILE_ERROR";
                        break;
                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                        reasonName = "ERROR_HTTP_DATA_ERROR";
                        break;
                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                        reasonName = "ERROR_INSUFFICIENT_SPACE";
                        break;
                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                        reasonName = "ERROR_TOO_MANY_REDIRECTS";
                        break;
                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                        reasonName = "ERROR_UNHANDLED_HTTP_CODE";
                        break;
                    case DownloadManager.ERROR_UNKNOWN:
                        reasonName = "ERROR_UNKNOWN";
                        break;
                }
                break;
            case DownloadManager.STATUS_PAUSED:
                statusName = "STATUS_PAUSED";
                switch (reason) {
                    case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                        reasonName = "PAUSED_QUEUED_FOR_WIFI";
                        break;
                    case DownloadManager.PAUSED_UNKNOWN:
                        reasonName = "PAUSED_UNKNOWN";
                        break;
                    case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                        reasonName = "PAUSED_WAITING_FOR_NETWORK";
                        break;
                    case DownloadManager.PAUSED_WAITING_TO_RETRY:
                        reasonName = "PAUSED_WAITING_TO_RETRY";
                        break;
                }
                break;
            case DownloadManager.STATUS_PENDING:
                statusName = "STATUS_PENDING";
                break;
            case DownloadManager.STATUS_RUNNING:
                statusName = "STATUS_RUNNING";
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusName = "STATUS_SUCCESSFUL";
                // On success the toast's second line shows the title column instead of a reason.
                reasonName = "Filename:\n" + filename;
                break;
            default:
                // Unlisted statuses get an empty name; unlisted reasons leave reasonName empty as
                // well.
                statusName = "";
                break;
        }
        if (showToast) {
            Toast toast = Toast.makeText(context,
                    statusName + "\n" + reasonName,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 25, 400);
            toast.show();
        }
        return status;
    }

    /**
     * Splits the URL and rebuilds it with the multi-argument URI constructor, which quotes
     * characters not allowed in each component. toASCIIString then percent-encodes any non-ASCII
     * characters. Example: a space in the path becomes %20. On any parse failure, including null
     * input, the input is returned unchanged.
     */
    public static String normalizeUrl(String url) {
       try {
          URL oldUrl = new URL(url);
            URI newUri = new URI(oldUrl.getProtocol(), oldUrl.getUserInfo(), oldUrl.getHost(), oldUrl.getPort(),
                    oldUrl.getPath(), oldUrl.getQuery(), oldUrl.getRef());
             url = newUri.toASCIIString();
        } catch (Exception e) {
          e.printStackTrace();
       }
       return url;
    }

    @SuppressLint("InlinedApi")
    public void startDownload() {
        if(callback != null){
            callback.onStart();
        }

        try {
            downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);

            Uri downloadUri = Uri.parse(url);


            DownloadManager.Request request = new DownloadManager.Request(downloadUri);

            for (String headerKey : headers.keySet()) {
                request.addRequestHeader(headerKey, headers.get(headerKey));
            }
            // Wi-Fi or mobile data is allowed, but roaming is excluded by the next line.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                    | DownloadManager.Request.NETWORK_MOBILE);

            request.setAllowedOverRoaming(false);
            request.setTitle(title);
            request.setDescription(description);
            // Set local storage path for downloaded files.
            request.setDestinationInExternalFilesDir(this.context, Environment.DIRECTORY_DOWNLOADS, fileName);
            if (showNotification){
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            // Start downloading and get download ID
            downloadId = downloadManager.enqueue(request);

            // The receiver is registered only after enqueue returns, so a failure earlier leaves
            // nothing registered.
            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            this.context.registerReceiver(downloadReceiver, intentFilter);
            // Reset so that a later unregisterDownloadReceiver call really unregisters.
            unregistered = false;
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFinished(null, DownloadManager.STATUS_FAILED);
            }
        }
    }

    /**
     * Looks up the download by id and returns its status through readStatus without a toast. It
     * returns -1 when no row exists. The cursor is closed by try-with-resources. It must run after
     * startDownload has assigned downloadManager.
     */
    public int queryStatus() {
        final DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        try (Cursor c = downloadManager.query(query)) {
            if (c.moveToFirst()) {
                return readStatus(c, false);
            }
        }
        return -1;
    }

    /**
     * A second call returns at once. If unregisterReceiver throws, the error is logged and the
     * flag stays false.
     */
    public void unregisterDownloadReceiver() {
        if (unregistered) {
            return;
        }
        try {
            context.unregisterReceiver(downloadReceiver);
            unregistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
