/*
 * Connects the ObroRio SDK's offer wall to the Offer interface. initialize sets up the SDK with
 * the app key and user id, registers for rewards, and calls loadOffers. loadOffers creates the
 * "Rofferwall" event and listens for its status. The listener sets hasOffers, which show reads to
 * decide between dispatching the event and showing an error toast. A reward schedules a delayed
 * message refresh.
 */
package com.dratazo.rallavel.thirdoffer;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.rallavel.fun.free.R;
import com.obrorio.android.EventStatusListener;
import com.obrorio.android.ObroRioSdk;
import com.obrorio.android.OffersState;
import com.obrorio.android.SdkEvent;
import com.dratazo.common.util.Logger;
import com.rallavel.offers.EventTracker;
import com.rallavel.offers.MessageManager;

/**
 * Wraps the ObroRio offer wall; hasOffers gates show() until the status callback reports offers.
 */
class ObrorioOffer implements ObroRioSdk.RewardsListener, Offer {

    /**
     * Null until loadOffers runs; show dereferences it only in the hasOffers branch, which needs
     * the listener on this same event to have fired.
     */
    private SdkEvent offerWall;
    private boolean hasOffers;

    private Activity activity;

    @Override
    public void initialize(Activity activity, String customerId) {
        this.activity = activity;
        // Init the ObroRio SDK
        ObroRioSdk.init(activity, "YOUR_OBRORIO_APP_KEY");

        // Setting an unique user id of a user
        ObroRioSdk.setUserId(customerId);

        // Registers this offer for reward notifications
        ObroRioSdk.setRewardsListener(this);

        // Loading starts during initialize so the status is likely known before show().
        loadOffers();
    }

    /**
     * Each call creates a new event and replaces offerWall; hasOffers keeps its last value until
     * the new listener reports.
     */
    public void loadOffers() {
        offerWall = ObroRioSdk.createEvent("Rofferwall", null);
        offerWall.addListener(new EventStatusListener() {


            @Override
            public void onStatusChanged(SdkEvent evt, OffersState status) {
                Log.d("main", "OfferWall " + status.toString());
                if (OffersState.HAS_OFFERS.equals(status)) {
                    Logger.log("ObrorioManager", "has offer: true");
                } else {
                    Logger.log("ObrorioManager", "has offer: false");
                }
                // Any status other than HAS_OFFERS, including one that arrives after offers were
                // found, sends show back to the error branch.
                hasOffers = OffersState.HAS_OFFERS.equals(status);
                if (hasOffers) {
                    EventTracker.trackInit("obrorio", "success");
                } else {
                    EventTracker.trackInit("obrorio", "fail");
                }
            }

        });
    }

    @Override
    public void show() {
        if(hasOffers) {
            offerWall.dispatch();
            EventTracker.trackShow("obrorio", "success");
        } else {
            // Also reached before the first status arrives, because hasOffers starts false.
            Toast.makeText(activity,R.string.obrorio_offer_error,Toast.LENGTH_SHORT).show();
            EventTracker.trackShow("obrorio", "fail");
        }
    }

    @Override
    public void onRewardsChanged() {
    }

    @Override
    public void onReward(String itemName, int quantity) {
        MessageManager.getInstance().scheduleRefreshDelayed(2000);
        // The reward detail joins the item name and count; for example, item "gem" with quantity 3
        // gives "gem_3".
        EventTracker.trackReward("obrorio", String.format("%s_%s", itemName, quantity));
    }
}
