/*
 * Drives a Tapjoy offer wall placement. initialize connects only when Tapjoy does not already
 * report a connection, and tags the user id when one is given. show opens the wall through
 * showOfferWall, which sets pendingShow, shows the progress dialog, and then shows content that is
 * already loaded or requests the placement. The inner listener shows content on ready while
 * pendingShow is set, hides the dialog when content appears or a request fails, and requests fresh
 * content after each dismissal. pendingShow, placement and progressDialog are shared by these
 * callbacks, and the pendingShow check in onContentReady keeps a prefetched wall from opening on
 * its own.
 */
package com.dratazo.rallavel.thirdoffer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.rallavel.fun.free.R;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.dratazo.common.util.Logger;
import com.dratazo.common.util.ThreadUtil;
import com.rallavel.offers.EventTracker;
import com.rallavel.offers.MessageManager;

import java.util.Hashtable;

class TapjoyOffer implements TJPlacementVideoListener, Offer {

    /**
     * Created on the first request with the context passed then and reused afterwards, so its
     * listener keeps that first context for toasts and later requests.
     */
    private TJPlacement placement;
    /**
     * True from a show request until the request fails or the content is dismissed; while it is
     * true, onContentReady shows content and showToast may post messages.
     */
    private boolean pendingShow = false;
    private ProgressDialog progressDialog;

    private Activity activity;

    @Override
    public void initialize(final Activity activity, String customId) {
        // A new activity gets a new progress dialog; the old one belongs to the old window.
        if (activity != this.activity) {
            progressDialog = null;
        }
        this.activity = activity;
        // Connect runs once per process; a second initialize only replaces the activity and its
        // dialog.
        if (!Tapjoy.isConnected()) {
            Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
            // A null or empty customId connects without the user id flag.
            if(!TextUtils.isEmpty(customId)){
                connectFlags.put("TJC_OPTION_USER_ID", customId);
            }

            Tapjoy.setDebugEnabled(false);
            Tapjoy.connect(activity.getApplicationContext(),
                    "YOUR_TAPJOY_SDK_KEY",
                    connectFlags,
                    new TJConnectListener() {
                        @Override
                        public void onConnectSuccess() {
                            Logger.log("TapjoyManager", "connect success");
                            EventTracker.trackInit("tapjoy", "success");
                        }

                        @Override
                        public void onConnectFailure() {
                            Logger.log("TapjoyManager", "connect fail");
                            EventTracker.trackInit("tapjoy", "fail");
                        }
                    }
            );
        }
    }

    @Override
    public void show() {
        // Does nothing, not even a toast, when no activity is stored or Tapjoy is not connected.
        if (activity != null && Tapjoy.isConnected()) {
            showOfferWall(activity);
        }
    }

    private void requestPlacement(Context context) {
        if (placement == null) {
            placement = new TJPlacement(context, "Offerwall Unit Beta", new TapjoyPlacementListener(context));
            placement.setVideoListener(this);
        }
        // requestContent runs on every call, both for a first show and to prefetch after a
        // dismissal.
        placement.requestContent();
    }

    public void showOfferWall(Context context) {
        pendingShow = true;
        showProgress(context);

        // Content must be both ready and available; content that loaded with nothing to offer
        // leads to a new request, whose onRequestSuccess then reports the failure.
        if (placement != null && placement.isContentReady() && placement.isContentAvailable()) {
            placement.showContent();
            // The dialog shown above is hidden later by onContentShow.
            return;
        } else {
            requestPlacement(context);
        }
    }

    private void showToast(final Context context, final int messageId) {
        // Toasts are dropped once pendingShow is cleared; for example, a prefetch after a
        // dismissal that finds no content shows nothing.
        if (pendingShow) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showProgress(final Context context) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only an Activity context that is not finishing gets a dialog; any other context
                // skips it silently.
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    // One dialog is created lazily and reused until initialize gets a new activity.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMessage(context.getResources().getString(R.string.tapjoy_offer_loading));
                    }
                    progressDialog.show();
                }
            }
        });
    }

    private void hideProgress() {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    // hide keeps the dialog object so the next showProgress can show it again.
                    progressDialog.hide();
                }
            }
        });
    }

    @Override
    public void onVideoStart(TJPlacement placement) {
        Logger.log("TapjoyManager", "Video has started has started for: " + placement.getName());
    }

    @Override
    public void onVideoError(TJPlacement placement, String error) {
        Logger.log("TapjoyManager", "Video error: " + error + " for " + placement.getName());
    }

    @Override
    public void onVideoComplete(TJPlacement placement) {
        Logger.log("TapjoyManager", "Video has completed for: " + placement.getName());
        // Completion only queries and logs the balance; reward handling happens in
        // onRewardRequest.
        Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
            @Override
            public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
                Logger.log("TapjoyManager", "onGetCurrencyBalanceResponse: " + currencyName + ", " + balance);
            }

            @Override
            public void onGetCurrencyBalanceResponseFailure(String error) {
                Logger.log("TapjoyManager", "onGetCurrencyBalanceResponseFailure: " + error);
            }
        });
    }

    private class TapjoyPlacementListener implements TJPlacementListener {

        private Context context;

        TapjoyPlacementListener(Context context) {
            this.context = context;
        }

        @Override
        public void onRequestSuccess(TJPlacement placement) {
            Logger.log("TapjoyManager", "request success");
            // A successful request does not show anything by itself, since content appears through
            // onContentReady; with no content, the dialog is hidden and a failure is tracked.
            if (!placement.isContentAvailable()) {
                hideProgress();
                showToast(context, R.string.tapjoy_offer_error);
                EventTracker.trackShow("tapjoy", "fail");
            }
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            Logger.log("TapjoyManager", "request failure: " + error.message);
            hideProgress();
            showToast(context, R.string.tapjoy_offer_error);
            // Cleared after showToast, which needs it, so later content is not shown unrequested.
            pendingShow = false;
            EventTracker.trackShow("tapjoy", "fail");
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            Logger.log("TapjoyManager", "connect ready");
            // Content prefetched after a dismissal stays loaded but hidden until showOfferWall
            // finds it ready.
            if (pendingShow) {
                placement.showContent();
            }
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            Logger.log("TapjoyManager", "content show");
            hideProgress();
            EventTracker.trackShow("tapjoy", "success");
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            Logger.log("TapjoyManager", "content dismiss");
            // Cleared before the new request so the prefetch below neither opens the wall nor
            // shows toasts.
            pendingShow = false;
            requestPlacement(context);
        }

        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
            Logger.log("TapjoyManager", "onPurchaseRequest: " + productId);
            if (request != null) {
                request.completed();
            }
        }

        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemName, int quantity) {
            Logger.log("TapjoyManager", "onRewardRequest: " + itemName + ", " + quantity);
            if (request != null) {
                request.completed();
            }
            // After the request is completed, a message refresh is scheduled 2000 ms later, and
            // the reward is tracked with the quantity only.
            MessageManager.getInstance().scheduleRefreshDelayed(2000);
            EventTracker.trackReward("tapjoy", String.valueOf(quantity));
        }
    };
}
