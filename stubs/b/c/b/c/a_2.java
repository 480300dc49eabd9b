/* Stand-in for the RTMP display streamer of the streaming library (not served here), under the
   shrunk name LivestreamService uses; see b.c.b.b.a_2 for what it does. */
package b.c.b.c;

import android.content.Context;

import c.a.a.b_2;

public class a_2 extends b.c.b.b.a_2 {
    private final b_2 checker;

    public a_2(Context context, boolean useOpengl, b_2 checker) {
        super(context, useOpengl);
        this.checker = checker;
    }

    @Override
    protected int defaultPort() {
        return 1935;
    }

    @Override
    protected void onConnected() {
        checker.c();
    }

    @Override
    protected void onConnectionFailed(String reason) {
        checker.d(reason);
    }

    @Override
    protected void onDisconnected() {
        checker.e();
    }
}
