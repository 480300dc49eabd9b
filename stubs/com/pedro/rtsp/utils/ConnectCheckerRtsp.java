/* Stand-in for ConnectCheckerRtsp, the RTSP connection callback of rtmp-rtsp-stream-client-java 1.x
   (not served here). */
package com.pedro.rtsp.utils;

public interface ConnectCheckerRtsp {
    /** Disconnected. */
    void onDisconnectRtsp();

    /** Authentication succeeded. */
    void onAuthSuccessRtsp();

    /** New bitrate, in bits per second. */
    void onNewBitrateRtsp(long bitrate);

    /** The connection failed, with the reason. */
    void onConnectionFailedRtsp(String reason);

    /** Authentication failed. */
    void onAuthErrorRtsp();

    /** Connected to the server. */
    void onConnectionSuccessRtsp();
}
