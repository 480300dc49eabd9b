package com.ralvidor.multimedia.activation;

import com.ralvidor.multimedia.App;
import com.ralvidor.multimedia.util.NetworkUtils;
import com.ralvidor.video.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Requests to the licence server, whose address is the string resource api_base_url.
 */
public class BaseApi {

    /** The server's URL for path, ending with "?" and the encoded params, if any. */
    public static String buildUrl(String path, Map<String, String> params) throws Exception {
        // Example: path "check" with {k: "a b"} gives base + "check?&k=a+b". Only values are
        // encoded, not keys, and with no params the URL ends in a bare "?".
        StringBuilder url = new StringBuilder(App.getContext().getString(R.string.api_base_url)).append(path).append('?');
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.append('&').append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return url.toString();
    }

    /** The response text (NetworkUtils.readStream), also for error statuses, whose body carries the server's message. */
    public static String request(String url, String method, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // Statuses from 400 up are read from the error stream, which can be null when there is
            // no body; null is then returned.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? null : NetworkUtils.readStream(in);
        } finally {
            // Runs on success and on every exception, so no connection is left open.
            connection.disconnect();
        }
    }
}
