/* Stand-in for Google Mobile Ads (play-services-ads is not served here): no ad is ever served. */
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The answer to every request here. */
    static final LoadAdError NO_FILL = new LoadAdError(3, "No fill");

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
