/*
 * Builds a gray-backed container that, as soon as it is constructed, creates a large-banner native
 * express ad, centers it inside itself and starts loading it. Construction runs through the
 * three-argument constructor into setupViews and loadAdView, so the request goes out before any
 * caller can attach a listener. The loaded callback reads the inherited listener field only when
 * the ad arrives, so a listener set right after construction is still notified if loading has not
 * finished yet.
 */
package com.rallavel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.rallavel.fun.free.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

public class AdmobNativeBannerView extends BaseAdView {
    private Context context;

    public AdmobNativeBannerView(Context context) {
        this(context, null);
    }

    public AdmobNativeBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdmobNativeBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundResource(R.drawable.bg_gray_solid);
        setupViews(context);
    }

    private void setupViews(Context context) {
        this.context = context;
        loadAdView(context);
    }

    private void loadAdView(Context context) {
        NativeExpressAdView adView = new NativeExpressAdView(context);
        adView.setAdUnitId(context.getString(R.string.admob_ad_native_banner_id));
        adView.setAdSize(AdSize.LARGE_BANNER);
        // Wrap-content sizing plus CENTER_IN_PARENT keeps the fixed-size banner centered however
        // large this container is laid out.
        RelativeLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(adView, layoutParams);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The field is null when no callback was registered; the ad is then still shown,
                // but nobody is told it loaded.
                if (adLoadedListener != null) {
                    adLoadedListener.onAdLoaded(AdmobNativeBannerView.this);
                }
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

}
