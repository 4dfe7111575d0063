/*
 * Wraps one interstitial ad from the Google Mobile Ads library. loadInterstitial creates the ad
 * for an ad unit given as a string resource and starts loading it. show displays it on the UI
 * thread once loaded. setReloadOnClose decides whether closing the ad loads the next one with the
 * same request. loadInterstitial must run before show, because show reads the ad field it sets.
 */
package com.rallavel.offers;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dratazo.common.util.ThreadUtil;

public class InterstitialHelper {
    Context context;
    boolean reloadOnClose = false;
    InterstitialAd interstitial;

    public InterstitialHelper(Context context) {
        this.context = context;
    }

    public void loadInterstitial(int adUnitResId) {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(context.getString(adUnitResId));
        final AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        // The close handler reads reloadOnClose when it fires, so a setReloadOnClose call made
        // after loading still takes effect.
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (reloadOnClose)
                    interstitial.loadAd(adRequest);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLoaded() {
            }
        });
    }

    public void setReloadOnClose(boolean reloadOnClose) {
        this.reloadOnClose = reloadOnClose;
    }

    public void show() {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If loading has not finished or has failed, nothing is shown and no retry is made
                // from here.
                if (interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        });
    }
}
