/* Stand-in for Google Mobile Ads (play-services-ads is not served here): no ad is ever served. */
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public abstract String getHeadline();
}
