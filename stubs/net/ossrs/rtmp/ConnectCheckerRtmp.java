/* Stand-in for ConnectCheckerRtmp, the RTMP connection callback of rtmp-rtsp-stream-client-java 1.x
   (not served here). */
package net.ossrs.rtmp;

public interface ConnectCheckerRtmp {
    /** Authentication succeeded. */
    void onAuthSuccessRtmp();

    /** Authentication failed. */
    void onAuthErrorRtmp();

    /** Connected to the server. */
    void onConnectionSuccessRtmp();

    /** The connection failed, with the reason. */
    void onConnectionFailedRtmp(String reason);

    /** Disconnected. */
    void onDisconnectRtmp();

    /** New bitrate, in bits per second. */
    void onNewBitrateRtmp(long bitrate);
}
