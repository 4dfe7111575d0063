/*
 * Common parent for the ad containers: a relative layout holding one optional callback that
 * subclasses fire, passing themselves, once their ad has loaded.
 */
package com.rallavel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class BaseAdView extends RelativeLayout {
    /**
     * Package-private so subclasses in this package read it directly; each setter call replaces
     * the previous listener.
     */
    AdLoadedListener adLoadedListener;

    public BaseAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnAdLoadedCallback(AdLoadedListener listener) {
        adLoadedListener = listener;
    }

    public static interface AdLoadedListener {
        void onAdLoaded(View view);
    }
}
