/* Stand-in for RtspDisplay, the RTSP display streamer of rtmp-rtsp-stream-client-java 1.x (not served
   here); see com.pedro.rtplibrary.base.DisplayBase for what it does. */
package com.pedro.rtplibrary.rtsp;

import android.content.Context;

import com.pedro.rtplibrary.base.DisplayBase;
import com.pedro.rtsp.utils.ConnectCheckerRtsp;

/**
 * Never sends auth or bitrate callbacks, unlike the real one.
 */
public class RtspDisplay extends DisplayBase {
    private final ConnectCheckerRtsp checker;

    public RtspDisplay(Context context, boolean useOpengl, ConnectCheckerRtsp checker) {
        super(context, useOpengl);
        this.checker = checker;
    }

    @Override
    protected int defaultPort() {
        return 554;
    }

    @Override
    protected void onConnected() {
        checker.onConnectionSuccessRtsp();
    }

    @Override
    protected void onConnectionFailed(String reason) {
        checker.onConnectionFailedRtsp(reason);
    }

    @Override
    protected void onDisconnected() {
        checker.onDisconnectRtsp();
    }
}
