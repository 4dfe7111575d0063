// Stand-in for Facebook Audience Network's NativeAd (audience-network-sdk, not on Maven Central),
// with the shortened cover image getter the app calls: d() = the cover image, whose a() = its url.
// A load completes at once on the main thread. The stand-in has no creative: its cover image url
// is empty, so the caller's placeholder stays.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd implements Ad {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private AdListener listener;
    private Image coverImage;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (placementId == null || placementId.isEmpty()) {
                    listener.onError(NativeAd.this, new AdError(1001, "no placement id"));
                    return;
                }
                coverImage = new Image("");
                listener.onAdLoaded(NativeAd.this);
            }
        });
    }

    /** The cover image, or null before the ad is loaded. */
    public Image d() {
        return coverImage;
    }

    /** Clicks on the view are reported to the listener. */
    public void registerViewForInteraction(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        /** The url. */
        public String a() {
            return url;
        }
    }
}
