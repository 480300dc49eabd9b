/* Stand-in for Google Mobile Ads (play-services-ads is not served here): no ad is ever served. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty view: the request is answered with no ad. */
public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    /** It never holds an ad, so it takes no room. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Fails inside loadAd itself; the real AdView reports the result later.
        if (listener != null) listener.onAdFailedToLoad(AdListener.NO_FILL);
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
