package com.dratazo.rallavel.thirdoffer;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.rallavel.fun.free.R;
import com.obrorio.android.c_2;
import com.obrorio.android.e_2;
import com.obrorio.android.f_2;
import com.obrorio.android.g_2;
import com.dratazo.common.util.Logger;
import com.rallavel.offers.EventTracker;
import com.rallavel.offers.MessageManager;

/**
 * Wraps the ObroRio offer wall; hasOffers gates show2 until the status callback reports offers.
 */
class ObrorioOffer implements e_2.a_2, Offer {

    private f_2 offerWall;
    private boolean hasOffers;

    private Activity activity;

    @Override
    public void initialize(Activity activity, String customerId) {
        this.activity = activity;
        // Init the ObroRio SDK
        e_2.a(activity, "YOUR_OBRORIO_APP_KEY");

        // Setting an unique user id of a user
        e_2.a(customerId);

        // Registers this offer for reward notifications
        e_2.a(this);

        // Loading starts during initialize so the status is likely known before show2.
        loadOffers();
    }

    public void loadOffers() {
        offerWall = e_2.a("Rofferwall", null);
        offerWall.a(new g_2() {


            @Override
            public void a(f_2 evt, c_2 status) {
                Log.d("main", "OfferWall " + status.toString());
                if (c_2.HAS_OFFERS.equals(status)) {
                    Logger.log("ObrorioManager", "has offer: true");
                } else {
                    Logger.log("ObrorioManager", "has offer: false");
                }
                // Any status other than HAS_OFFERS disables showing until the next load.
                hasOffers = c_2.HAS_OFFERS.equals(status);
                if (hasOffers) {
                    EventTracker.trackInit("obrorio", "success");
                } else {
                    EventTracker.trackShow("obrorio", "fail");
                }
            }

        });
    }

    @Override
    public void show2() {
        // If offers never loaded, the user gets a toast instead of an empty wall.
        if(hasOffers) {
            offerWall.a();
            EventTracker.trackShow("obrorio", "success");
        } else {
            Toast.makeText(activity,R.string.obrorio_offer_error,Toast.LENGTH_SHORT).show();
            EventTracker.trackShow("obrorio", "fail");
        }
    }

    @Override
    public void a() {
    }

    @Override
    public void a(String itemName, int quantity) {
        // The 2000 ms delay lets the server record the reward before messages refresh.
        MessageManager.getInstance().scheduleRefreshDelayed(2000);
        EventTracker.trackReward("obrorio", String.format("%s_%s", itemName, quantity));
    }
}
