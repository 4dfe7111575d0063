/*
 * Adapts a rewarded-video SDK, reached through the single-letter classes q, p and n, to the Offer
 * interface. initialize takes the object returned by q.a(), registers this as its listener and
 * starts rewarded video with the app key and user id. show plays the "Videoform" placement when
 * the manager reports a video available, and otherwise shows an error toast. The listener methods
 * log each event and track init results; on a reward they store it and schedule a delayed message
 * refresh.
 */
package com.dratazo.rallavel.thirdoffer;

import android.app.Activity;
import android.widget.Toast;

import com.rallavel.fun.free.R;
import com.supersonic.c.c.g;
import com.supersonic.c.d.i;
import com.supersonic.c.e.n;
import com.supersonic.c.e.p;
import com.supersonic.c.e.q;
import com.dratazo.common.util.Logger;
import com.dratazo.common.util.ThreadUtil;
import com.rallavel.offers.EventTracker;
import com.rallavel.offers.MessageManager;

class VideoOffer implements n, Offer {
    private p videoManager;
    /**
     * Set by the reward callback a(i) and cleared by l(); nothing else in this class reads it.
     */
    private i rewardData;

    private Activity activity;

    @Override
    public void initialize(Activity activity, String customerId) {
        this.activity = activity;
        // Runs on every initialize, so a second call registers and initializes again with the new
        // activity and customerId.
        videoManager = q.a();
        videoManager.a(this);
        videoManager.initRewardedVideo(activity, "YOUR_SUPERSONIC_APP_KEY", customerId);
    }

    @Override
    public void show() {
        // show() before initialize leaves videoManager null and goes to the failure branch.
        if(videoManager!=null && videoManager.isRewardedVideoAvailable()) {
            videoManager.showRewardedVideo("Videoform");
            EventTracker.trackShow("video", "success");
        } else {
            // Posted to the UI thread because show() may be called from elsewhere.
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast is skipped when initialize never stored an activity.
                    if (activity != null) {
                        Toast.makeText(activity, R.string.video_invalid_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Failure is tracked here with the label "false".
            EventTracker.trackShow("video", "false");
        }
    }

    @Override
    public void j() {
        Logger.log("SupersonicManager", "onRewardedVideoInitSuccess");
        EventTracker.trackInit("video", "onRewardedVideoInitSuccess");
    }

    @Override
    public void g(g error) {
        Logger.log("SupersonicManager", "onRewardedVideoInitFail " + error);
        EventTracker.trackInit("video", "onRewardedVideoInitFail");
    }

    @Override
    public void k() {
        Logger.log("SupersonicManager", "onRewardedVideoAdOpened");
    }

    @Override
    public void l() {
        Logger.log("SupersonicManager", "onRewardedVideoAdClosed");
        // Drops the reward stored by a(i) once the video closes.
        if (rewardData != null) {
            rewardData = null;
        }
    }

    @Override
    public void a(boolean available) {
        Logger.log("SupersonicManager", "onVideoAvailabilityChanged " + available);
    }

    @Override
    public void a(i placement) {
        Logger.log("SupersonicManager", "onRewardedVideoAdRewarded " + placement);
        // The reward detail is the placement's string form; appending "" turns a null placement
        // into "null" instead of throwing.
        rewardData = placement;
        // Schedules a message refresh 2000 ms later, the same delay the other adapters use after a
        // reward.
        MessageManager.getInstance().scheduleRefreshDelayed(2000);
        EventTracker.trackReward("video", placement + "");
    }

    @Override
    public void h(g error) {
        Logger.log("SupersonicManager", "onRewardedVideoShowFail " + error);
    }
}
