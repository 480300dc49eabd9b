/*
 * Wraps a native ad row whose root view is the UnifiedNativeAdView itself. The constructor
 * registers the headline TextView with that view, and populateAd later fills the headline and
 * binds the ad.
 */
package com.ralvidor.multimedia.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.ralvidor.video.R;

/**
 * A native ad row of the video list (layout google_native_ad).
 */
public class AdViewHolder extends RecyclerView.ViewHolder {

    private UnifiedNativeAdView adView;

    public AdViewHolder(View view) {
        super(view);
        adView = (UnifiedNativeAdView) view;
        adView.setHeadlineView(view.findViewById(R.id.ad_headline));
    }

    public UnifiedNativeAdView getAdView() {
        return adView;
    }

    /**
     * The headline is set before setNativeAd, so the registered view already holds its text when
     * the ad is bound; the view must have had its headline view registered first.
     */
    public static void populateAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.setNativeAd(nativeAd);
    }
}
