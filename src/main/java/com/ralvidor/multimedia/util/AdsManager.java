package com.ralvidor.multimedia.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.ralvidor.multimedia.logging.Logger;

import java.util.Arrays;

public class AdsManager
{
    private static final String TAG = "n";
    private Activity activity;

    private InterstitialAd interstitial;
    private AdView bannerView;
    private AdEventListener listener;

    public AdsManager(Activity activity, AdEventListener l)
    {
        listener = l;
        MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID");

        this.activity = activity;
        try
        {
            RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(Arrays.asList("YOUR_TEST_DEVICE_ID"))
                    .build();
            MobileAds.setRequestConfiguration(requestConfiguration);
            interstitial = new InterstitialAd(activity);
            interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            interstitial.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                    loadInterstitial();
                    if (listener != null) listener.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError)
                {
                    Logger.logError(TAG, "onAdFailedToLoad, err=" + adError.toString());
                }

                @Override
                public void onAdLoaded()
                {
                    if (listener != null) listener.onAdLoaded();
                }
            });
            loadInterstitial();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private AdSize getBannerSize(ViewGroup adContainer)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0)
        {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    private void loadBanner(ViewGroup adContainer)
    {
        destroyBanner();
        bannerView = new AdView(activity);
        bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adContainer.removeAllViews();
        adContainer.addView(bannerView);

        AdSize adSize = getBannerSize(adContainer);
        bannerView.setAdSize(adSize);

        bannerView.setAdListener(new AdListener()
        {
            @Override
            public void onAdFailedToLoad(LoadAdError adError)
            {
                Logger.logError(TAG, "onAdFailedToLoad, banner err=" + adError.toString());
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerView.loadAd(adRequest);
    }

    private void loadInterstitial()
    {
        try
        {
            AdRequest request = new AdRequest.Builder().build();
            interstitial.loadAd(request);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showBanner(ViewGroup adContainer)
    {
        if (adContainer != null) adContainer.post(() -> loadBanner(adContainer));
    }

    public void destroyBanner()
    {
        if (bannerView != null)
        {
            bannerView.destroy();
        }
    }

    public boolean isInterstitialLoaded()
    {
        return interstitial != null && interstitial.isLoaded();
    }

    public void pauseBanner()
    {
        if (bannerView != null) bannerView.pause();
    }

    public void resumeBanner()
    {
        if (bannerView != null) bannerView.resume();
    }

    public boolean showInterstitial()
    {
        try
        {
            if (interstitial.isLoaded())
            {
                interstitial.show();
                return true;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    public interface AdEventListener
    {
        void onAdLoaded();

        void onAdClosed();
    }
}
