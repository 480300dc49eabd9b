/* Stand-in for Google Mobile Ads (play-services-ads is not served here): no ad is ever served. */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
