/* Stand-in for Google Mobile Ads (play-services-ads is not served here): no ad is ever served. */
package com.google.android.gms.ads;

import android.content.Context;

/** Never loaded: each request is answered with no ad. */
public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // Fails inside loadAd itself; the real one reports later.
        if (listener != null) listener.onAdFailedToLoad(AdListener.NO_FILL);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
