/*
 * Base activity that owns an optional AdsManager and passes banner and interstitial work to it.
 * The manager is created in onCreate only when ActivationUtils reports the app is not activated.
 * Each method that uses it checks it for null first, so for activated users the ad and lifecycle
 * calls do nothing. Subclasses supply the banner container ID and the AdEventListener callbacks.
 * They must call loadAdView after setting their content view so the container can be found.
 */
package com.ralvidor.multimedia.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.ralvidor.multimedia.util.ActivationUtils;
import com.ralvidor.multimedia.util.AdsManager;

import java.util.ArrayList;
import java.util.List;

abstract public class AdFragmentActivity extends BaseFragmentActivity implements AdsManager.AdEventListener {

    /**
     * Null when the app is activated; otherwise set once in onCreate.
     */
    private AdsManager adManager;

    private List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    /**
     * AdLayoutId is container view ID for place ad view
     */
    abstract protected int getAdLayoutId();

    /**
     * A subclass that returns 0 from getAdLayoutId gets no banner.
     */
    public void loadAdView() {
        if (getAdLayoutId() != 0 && adManager != null) {
            final ViewGroup container = findViewById(getAdLayoutId());
            adManager.showBanner(container);
        }
    }


    public List<UnifiedNativeAd> getNativeAds() {
        return nativeAds;
    }


    public boolean isAdLoaded() {
        if (adManager != null) {
            return adManager.isInterstitialLoaded();
        }
        return false;
    }


    public boolean showInterstitial() {
        if (adManager != null) {
            return adManager.showInterstitial();
        }
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ActivationUtils.isActivated(this)) {
            adManager = new AdsManager(this, this);
        }
    }


    @Override
    public void onDestroy() {

        // The banner is torn down before the superclass destroys the activity.
        if (adManager != null) {
            adManager.destroyBanner();
        }
        super.onDestroy();
    }


    @Override
    public void onPause() {
        if (adManager != null) {
            adManager.pauseBanner();
        }
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Resumed after super.onResume, while onPause pauses before calling super, so the banner
        // runs only while the activity is fully in the foreground.
        if (adManager != null) {
            adManager.resumeBanner();
        }
    }

}
