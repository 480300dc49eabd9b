/*
 * Gathers HTTP, connectivity and license-activation helpers. httpPost tries OkHttp first and, on
 * any Throwable, falls back to httpRequest, which checks the status with isSuccessCode and reads
 * the body through readStream. activateKey sends ActivationApi.activate on the AsyncTask thread
 * pool and saves a valid license there. It then reports the outcome with a toast on the main
 * thread, using the isSaveSuccessfully flag set during the background step. followRedirects
 * resolves Location headers hop by hop, while getRedirectLocation reads just one hop.
 */
package com.ralvidor.multimedia.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.ralvidor.multimedia.activation.ActivationApi;
import com.ralvidor.multimedia.license.LicenseResponse;
import com.ralvidor.multimedia.logging.Logger;
import com.ralvidor.video.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkUtils {
    static {
        "http://api.example".concat("/index/LogManager");
        "http://api.example".concat("/index/FileManager");
        "http://api.example".concat("/index/DatabaseManager");
    }

    /**
     * A null active network, or one that is not both available and connected, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static String encodeUrl(String url) {
        try {
            URL urlObj = new URL(url);
            URI oURI = new URI(urlObj.getProtocol(), urlObj.getUserInfo(), urlObj.getHost(), urlObj.getPort(), urlObj.getPath(), urlObj.getQuery(), urlObj.getRef());
            return oURI.toASCIIString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return url;
    }

    public static String followRedirects(String link) throws IOException {
        URLConnection conn = new URL(link).openConnection();

        HttpURLConnection httpConn = (HttpURLConnection) conn;
        // Automatic redirects are turned off so the 3xx status and its Location header stay
        // visible to this method.
        httpConn.setInstanceFollowRedirects(false);
        conn.connect();
        // With redirects off, a 301 or 302 does not throw here. A status of 400 or above makes
        // getInputStream throw, so such links end in an IOException instead of being returned.
        conn.getInputStream();

        // Only 301 and 302 are followed, recursively; any other status returns the current link. A
        // relative Location is resolved against the current link.
        if (httpConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || httpConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
            String location = httpConn.getHeaderField("Location");
            httpConn.disconnect();
            return followRedirects(new URL(new URL(link), location).toString());
        }
        httpConn.disconnect();
        return link;
    }

    /**
     * Sends a HEAD request; reading the header triggers the connect. A result of 0 stands for a
     * missing, negative or unparseable Content-Length and for any exception, so it cannot be told
     * apart from a truly empty resource.
     */
    public static long getContentLength(String url) {
        long result = 0;
        try {
            HttpURLConnection urlConn = (HttpURLConnection) new URL(url).openConnection();
            urlConn.setRequestMethod("HEAD");
            Long size = null;
            String contentLength = urlConn.getHeaderField("content-length");
            size = contentLength == null ? null : Long.parseLong(contentLength);
            if (size != null && size >= 0) {
                result = size;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static boolean isSuccessCode(int responseCode) {
        // Accepts 200 through 299; 300 and above are excluded.
        return responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
    }

    /**
     * readLine strips line terminators, so a body of "a\nb" comes back as "ab". The given stream
     * is closed once reading completes.
     */
    public static String readStream(InputStream is) throws IOException {
        final StringBuilder build = new StringBuilder();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is), 2048);
        String line;
        while ((line = reader.readLine()) != null) {
            build.append(line);
        }
        is.close();
        return build.toString();
    }

    /**
     * Sends a GET, because the method is never changed, with 20-second connect and read timeouts.
     * Any non-2xx status becomes an IOException instead of a return value.
     */
    private static String httpRequest(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (headers != null) {
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }
        conn.setReadTimeout(20000);
        conn.setConnectTimeout(20000);
        conn.connect();
        int responseCode = conn.getResponseCode();

        if (!isSuccessCode(responseCode)) {
            // For a 404 whose error body is "nf", the message becomes "nf, response code=404".
            // Without an error stream it stays "Unknown, response code=404" and nothing is logged.
            String errorMsg = "Unknown, response code=" + responseCode;
            InputStream is = conn.getErrorStream();
            if (is != null) {
                errorMsg = readStream(is) + ", response code=" + responseCode;
                Logger.logInfo("NetworkUtils", "errorMsg=" + errorMsg);
            }
            throw new IOException(errorMsg);
        }
        return readStream(new BufferedInputStream(conn.getInputStream()));
    }

    /**
     * OkHttp's Request.Builder defaults to GET and no body is attached here, so no POST body is
     * sent. Unlike httpRequest, the OkHttp path returns the body of any status, including 4xx and
     * 5xx. It returns null when there is no body. Any Throwable, such as a timeout, sends the same
     * request again through httpRequest.
     */
    public static String httpPost(String url, Map<String, String> headers) throws IOException {
        try {
            // A new client is built on every call, with 15-second connect, read and write timeouts
            // and retries on connection failure.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    String header = headers.get(key);
                    // Header entries with null values are skipped on this path.
                    if (header != null)
                        builder.addHeader(key, header);
                }
            }

            // try-with-resources closes the response after body.string() has read the whole body
            // into memory.
            try (Response response = client.newCall(builder.build()).execute()) {
                ResponseBody body = response.body();
                if (body != null) {
                    return body.string();
                }
                return null;
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Fall back to a plain HttpURLConnection request
        return httpRequest(url, headers);
    }

    /**
     * AsyncTask calls onPreExecute on the caller's thread before the background step. The progress
     * dialog therefore needs a context that can show one, and any failure to show it is caught.
     */
    public static void activateKey(final Context context, final String appId, final String key) {
        new AsyncTask<Void, Void, LicenseResponse>() {
            private ProgressDialog progressDialog;
            // Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
            // background step finishes.
            boolean isSaveSuccessfully = false;

            @Override
            protected LicenseResponse doInBackground(Void... params) {
                final String deviceId = AppUtils.getDeviceId(context);
                // The device description is the brand, model and OS release joined by spaces. The
                // key is uppercased with the default locale before it is sent.
                final String deviceInfo = Build.BRAND + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
                try {
                    LicenseResponse licenseResponse = ActivationApi.activate(appId,
                            key.toUpperCase(),
                            deviceId,
                            deviceInfo);
                    // Only code 0 with a non-null, valid license leads to a save. Code 0 with a
                    // missing or invalid license leaves the flag false, which onPostExecute
                    // reports as a save error.
                    if (licenseResponse != null && licenseResponse.getCode() == 0) {
                        if (licenseResponse.getLicense() != null && licenseResponse.getLicense().isValid()) {
                            String license = licenseResponse.getLicense().toString();
                            isSaveSuccessfully = ActivationUtils.saveLicense(context, license);
                        }
                    }
                    return licenseResponse;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Any exception from activation or saving ends up here, and onPostExecute turns
                // the null into the error_activating toast.
                return null;
            }

            @Override
            protected void onPostExecute(LicenseResponse licenseResponse) {
                super.onPostExecute(licenseResponse);
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast toast = null;
                    // Branches are tested in order. A 403 or 404 that lacks a message or the
                    // expected msgCode falls through to the last branch, which shows the server
                    // message.
                    if (licenseResponse == null) {
                        toast = Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_activating), Toast.LENGTH_LONG);
                    } else if (licenseResponse.getCode() == 403 && licenseResponse.getMessage() != null && "other_used_key".equals(licenseResponse.getMsgCode())) {
                        toast = Toast.makeText(context.getApplicationContext(), context.getString(R.string.used_key), Toast.LENGTH_LONG);
                    } else if (licenseResponse.getCode() == 404 && licenseResponse.getMessage() != null && "key_not_found".equals(licenseResponse.getMsgCode())) {
                        toast = Toast.makeText(context.getApplicationContext(), context.getString(R.string.invalid_key), Toast.LENGTH_LONG);
                    } else if (licenseResponse.getCode() == 0 && !isSaveSuccessfully) {
                        toast = Toast.makeText(context.getApplicationContext(), context.getString(R.string.error_saving), Toast.LENGTH_LONG);
                    } else if (licenseResponse.getCode() == 0 && isSaveSuccessfully) {
                        // The success branch returns early, so the shared toast.show() below is
                        // skipped and the app restarts right after the toast.
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.activate_successfully), Toast.LENGTH_LONG).show();
                        AppUtils.restartApp(context, true);
                        return;
                    } else {
                        toast = Toast.makeText(context.getApplicationContext(), licenseResponse.getMessage(), Toast.LENGTH_LONG);
                    }
                    toast.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try {
                    // If showing the dialog fails, activation still runs; onPostExecute checks for
                    // a null dialog before dismissing.
                    progressDialog = ProgressDialog.show(context, context.getString(R.string.app_name_title), context.getString(R.string.activating));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads a single hop with no proxy and 3-second timeouts. The Location header is returned as
     * sent, so it may be relative. A response without Location yields null, and only an exception
     * yields the original link.
     */
    public static String getRedirectLocation(String link) {
        HttpURLConnection httpUrlConnection = null;
        try {
            URL url = new URL(link);
            httpUrlConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            httpUrlConnection.setConnectTimeout(3000);
            httpUrlConnection.setInstanceFollowRedirects(false);
            httpUrlConnection.setReadTimeout(3000);
            httpUrlConnection.connect();
            return httpUrlConnection.getHeaderField("Location");
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // Runs on both the return and the exception paths, so the connection is released
            // either way.
            if (httpUrlConnection != null) {
                try {
                    httpUrlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return link;
    }

}
