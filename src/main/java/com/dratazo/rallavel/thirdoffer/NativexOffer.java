/*
 * Wraps the NativeX SDK for the Main_Menu_Screen placement. initialize stores the activity and,
 * while no session is ready, requests a session and registers this object for rewards.
 * createSessionCompleted marks the session ready and prefetches an ad. show displays a ready ad at
 * once, or fetches one behind a progress dialog and shows it when the fetch callback finds it
 * ready. A dismissal triggers a new fetch, a redeemed reward schedules a delayed message refresh,
 * and each outcome is reported through EventTracker.
 */
package com.dratazo.rallavel.thirdoffer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.rallavel.fun.free.R;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.communication.RedeemRewardData;
import com.nativex.monetization.enums.AdEvent;
import com.nativex.monetization.enums.NativeXAdPlacement;
import com.nativex.monetization.listeners.OnAdEventV2;
import com.nativex.monetization.listeners.RewardListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.mraid.AdInfo;
import com.dratazo.common.util.Logger;
import com.dratazo.common.util.ThreadUtil;
import com.rallavel.offers.EventTracker;
import com.rallavel.offers.MessageManager;

class NativexOffer implements OnAdEventV2,RewardListener,SessionListener, Offer {
    /**
     * Set only by createSessionCompleted and never reset, so a later initialize skips creating
     * another session.
     */
    private boolean sessionReady;
    private Activity activity;

    @Override
    public void initialize(Activity activity, String customId) {
        this.activity = activity;
        // Until a session completes, each initialize asks for a session again; for example, two
        // calls before the first completion send two requests.
        if(!sessionReady) {
            MonetizationManager.createSession(activity.getApplicationContext(), "YOUR_NATIVEX_APP_ID", customId, this);
            MonetizationManager.setRewardListener(this);
        }
    }

    @Override
    public void show() {
        // Toasts need the UI thread, so this runnable is always posted through ThreadUtil rather
        // than run directly.
        final Runnable errorToast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.nativex_offer_error, Toast.LENGTH_SHORT).show();
            }
        };
        if(sessionReady && activity != null) {
            if (MonetizationManager.isAdReady(NativeXAdPlacement.Main_Menu_Screen)) {
                MonetizationManager.showReadyAd(activity, NativeXAdPlacement.Main_Menu_Screen, null);
                EventTracker.trackShow("nativex", "success");
            } else {
                // Created here, shown on the UI thread after the fetch starts, and dismissed by
                // the fetch callback whatever event it receives.
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getResources().getString(R.string.tapjoy_offer_loading));
                MonetizationManager.fetchAd(activity, NativeXAdPlacement.Main_Menu_Screen, new OnAdEventV2() {
                    @Override
                    public void onEvent(final AdEvent event, AdInfo adInfo, String s) {
                        final Runnable hideTask = new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        };
                        // An ERROR event hides the dialog, posts the error toast and tracks a
                        // failure; otherwise a now-ready ad is shown and tracked as a success.
                        if (event.equals(AdEvent.ERROR)) {
                            ThreadUtil.runOnUiThread(hideTask);
                            ThreadUtil.runOnUiThread(errorToast);
                            EventTracker.trackShow("nativex", "fail");
                        } else if (MonetizationManager.isAdReady(NativeXAdPlacement.Main_Menu_Screen)) {
                            MonetizationManager.showReadyAd(activity, NativeXAdPlacement.Main_Menu_Screen, this);
                            ThreadUtil.runOnUiThread(hideTask);
                            EventTracker.trackShow("nativex", "success");
                        } else {
                            // Any other event with no ad ready, such as no fill, ends the wait too.
                            ThreadUtil.runOnUiThread(hideTask);
                        }
                    }
                });
                // The dialog appears only if the host is not finishing, so a closing screen gets
                // no dialog while the fetch is in flight.
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            progressDialog.show();
                        }
                    }
                });
            }
        } else {
            // Reached when no session is ready or initialize never stored an activity; the user
            // sees the error toast and a failure is tracked.
            ThreadUtil.runOnUiThread(errorToast);
            EventTracker.trackShow("nativex", "fail");
        }
    }

    @Override
    public void createSessionCompleted(boolean success, boolean isOfferWallEnabled,
                                       String message) {
        // The session counts as ready only when the offer wall is enabled too; otherwise show()
        // keeps reporting failure.
        if (success && isOfferWallEnabled && activity != null) {
            sessionReady = true;
            // Prefetching as soon as the session starts lets the first show() take the immediate
            // branch if the ad is already loaded.
            MonetizationManager.fetchAd(activity, NativeXAdPlacement.Main_Menu_Screen, this);
        }
        Logger.log("NativeXManager", String.format("success %s, isOfferWallEnabled %s, message: %s", success, isOfferWallEnabled, message));
        // The init label joins both flags; for example, success with the offer wall disabled is
        // tracked as "true_false".
        EventTracker.trackInit("nativex", String.format("%s_%s", success, isOfferWallEnabled));
    }

    @Override
    public void onEvent(AdEvent event, AdInfo info, String s) {
        // Only DISMISSED is handled: it refetches the same placement so the next show can display
        // at once. Other events are ignored.
        switch(event) {
            case DISMISSED:
                if(activity!=null) {
                    MonetizationManager.fetchAd(activity, info.getPlacement(), this);
                }
                break;
        }
    }

    @Override
    public void onRedeem(RedeemRewardData rewardData) {
        // Schedules a message refresh 2000 ms later and records the reward with an empty detail
        // string.
        MessageManager.getInstance().scheduleRefreshDelayed(2000);
        EventTracker.trackReward("nativex", "");
    }
}
