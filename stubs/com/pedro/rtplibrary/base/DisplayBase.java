/* Stand-in for DisplayBase, the display-streaming base class of pedroSG94's
   rtmp-rtsp-stream-client-java 1.x (not served here), with the members LivestreamService uses.
   Starting a stream opens a TCP connection to the URL's host and port and holds it until the
   server closes it or the stream is stopped; the connection's outcome goes to the subclass's
   callback. Screen capture, encoding and the RTMP/RTSP protocols are not rebuilt: no media is sent. */
package com.pedro.rtplibrary.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class DisplayBase {
    private static final int CONNECT_TIMEOUT_MS = 5000;

    protected final Context context;
    private volatile boolean streaming;
    private volatile Socket socket;

    protected DisplayBase(Context context, boolean useOpengl) {
        this.context = context;
    }

    /** Port used when the URL names none. */
    protected abstract int defaultPort();

    protected abstract void onConnected();

    protected abstract void onConnectionFailed(String reason);

    protected abstract void onDisconnected();

    /** Whether a stream is started and its connection not yet lost or stopped. */
    public boolean isStreaming() {
        return streaming;
    }

    /** Pauses the local copy of the stream, which this stand-in does not make. */
    public void pauseRecord() {
    }

    /** Resumes the local copy of the stream, which this stand-in does not make. */
    public void resumeRecord() {
    }

    /** Prepares the audio source. */
    public boolean prepareAudio() {
        // Always true here; the real one can fail to set up the microphone.
        return true;
    }

    /** Prepares the video encoder: width, height, frame rate, bitrate, rotation, dpi. */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation, int dpi) {
        // Checks only the numbers; the real one also fails when no encoder accepts them.
        return width > 0 && height > 0 && fps > 0;
    }

    /** Hands in the screen-capture grant; nothing is captured here, so it is not kept. */
    public void setIntentResult(int resultCode, Intent data) {
    }

    /** Starts streaming to url: connects on a background thread and reports through the callback. */
    public void startStream(final String url) {
        streaming = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(url);
            }
        }, "stream").start();
    }

    private void connect(String url) {
        Uri uri = Uri.parse(url);
        Socket connection = new Socket();
        try {
            if (uri.getHost() == null) {
                throw new IOException("No host in " + url);
            }
            int port = uri.getPort() > 0 ? uri.getPort() : defaultPort();
            socket = connection;
            connection.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);
            if (!streaming) {
                connection.close();
                return;
            }
            onConnected();
            // Holds the connection until the server closes it (read gives -1) or stopStream() closes it.
            while (connection.getInputStream().read() != -1) {
            }
            if (streaming) {
                streaming = false;
                onDisconnected();
            }
        } catch (IOException e) {
            if (streaming) {
                streaming = false;
                onConnectionFailed(e.toString());
            }
        } finally {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Stops the stream and closes its connection. */
    public void stopStream() {
        streaming = false;
        Socket connection = socket;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
            }
        }
    }
}
