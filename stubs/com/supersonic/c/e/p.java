// Stand-in for the Supersonic mediation SDK's rewarded video interface, kept under the shortened
// name `p` the app calls (the SDK is not on Maven Central). Init succeeds at once and makes a video
// available; a show reports opened then closed. It never grants a reward.
package com.supersonic.c.e;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonic.c.c.g;

public class p {
    private final Handler main = new Handler(Looper.getMainLooper());
    private n listener;
    private boolean available;

    p() {
    }

    /** Sets the rewarded video listener. */
    public void a(n listener) {
        this.listener = listener;
    }

    public void initRewardedVideo(Activity activity, String appKey, String userId) {
        main.post(new Runnable() {
            @Override
            public void run() {
                available = true;
                if (listener != null) {
                    listener.j();
                    listener.a(true);
                }
            }
        });
    }

    public boolean isRewardedVideoAvailable() {
        return available;
    }

    public void showRewardedVideo(String placementName) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (!available) {
                    listener.h(new g(509, "no video available"));
                    return;
                }
                listener.k();
                listener.l();
            }
        });
    }

    public void onResume(Activity activity) {
        // No ad activity is held by this stand-in, so there is nothing to resume or pause.
    }

    public void onPause(Activity activity) {
    }
}
