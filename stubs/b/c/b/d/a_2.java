/* Stand-in for the RTSP display streamer of the streaming library (not served here), under the
   shrunk name LivestreamService uses; see b.c.b.b.a_2 for what it does. */
package b.c.b.d;

import android.content.Context;

import b.c.c.c.c_2;

public class a_2 extends b.c.b.b.a_2 {
    private final c_2 checker;

    public a_2(Context context, boolean useOpengl, c_2 checker) {
        super(context, useOpengl);
        this.checker = checker;
    }

    @Override
    protected int defaultPort() {
        return 554;
    }

    @Override
    protected void onConnected() {
        checker.f();
    }

    @Override
    protected void onConnectionFailed(String reason) {
        checker.d(reason);
    }

    @Override
    protected void onDisconnected() {
        checker.a();
    }
}
