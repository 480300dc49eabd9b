/* Stand-in for RtmpDisplay, the RTMP display streamer of rtmp-rtsp-stream-client-java 1.x (not served
   here); see com.pedro.rtplibrary.base.DisplayBase for what it does. */
package com.pedro.rtplibrary.rtmp;

import android.content.Context;

import com.pedro.rtplibrary.base.DisplayBase;

import net.ossrs.rtmp.ConnectCheckerRtmp;

/**
 * Never sends auth or bitrate callbacks, unlike the real one.
 */
public class RtmpDisplay extends DisplayBase {
    private final ConnectCheckerRtmp checker;

    public RtmpDisplay(Context context, boolean useOpengl, ConnectCheckerRtmp checker) {
        super(context, useOpengl);
        this.checker = checker;
    }

    @Override
    protected int defaultPort() {
        return 1935;
    }

    @Override
    protected void onConnected() {
        checker.onConnectionSuccessRtmp();
    }

    @Override
    protected void onConnectionFailed(String reason) {
        checker.onConnectionFailedRtmp(reason);
    }

    @Override
    protected void onDisconnected() {
        checker.onDisconnectRtmp();
    }
}
