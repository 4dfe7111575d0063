/*
 * Adapts an ad SDK, reached through the single-letter classes f, p and the listener interfaces, to
 * the Offer interface. initialize passes the activity, a configuration string, the app and zone
 * ids and customId to f, registers this object for both listener types, and then sets the active
 * flag from f.d(zoneId). show reads that value again and starts V4VCActivity only when it is
 * "active" and the stored activity is usable. The active flag is shared by initialize, show and
 * the a(boolean, String) callback, and whichever writes last wins.
 */
package com.dratazo.rallavel.thirdoffer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.rallavel.fun.free.R;
import com.jirbo.adcolony.f;
import com.jirbo.adcolony.g;
import com.jirbo.adcolony.h;
import com.jirbo.adcolony.i;
import com.jirbo.adcolony.p;
import com.jirbo.adcolony.q;
import com.jirbo.adcolony.r;
import com.dratazo.rallavel.LocaleActivity;
import com.rallavel.offers.MessageManager;

public class AdcolonyOffer implements h, q, Offer {

    private final String appId = "YOUR_ADCOLONY_APP_ID";
    private final String zoneId = "YOUR_ADCOLONY_ZONE_ID";

    Activity activity;

    boolean active = false;

    @Override
    public void initialize(Activity activity, String customId) {
        // ADC Configuration Setup
        String version = "version:1.0,store:google";

        // ADC Configure
        f.a(activity, version, appId, zoneId);
        // For v4vc rewarded video with v4vc reward listener
        f.a((h) this);
        f.a((q) this);
        f.a(customId);
        // Only the exact string "active" sets the flag here; an exception forces it false, and any
        // other value leaves it unchanged.
        try {
            String ret = f.d(zoneId);
            if (ret.equals("active")) {
                active = true;
            }
        } catch (Exception ex) {
            active = false;
        }
        // show needs this activity both for the toast and as the starting point of the
        // V4VCActivity intent.
        this.activity = activity;
    }

    @Override
    public void show() {
        // The fresh result replaces whatever a callback last stored, so a stale true cannot launch
        // the screen.
        String ret = f.d(zoneId);
        if (ret.equals("active")) {
            active = true;
        } else {
            active = false;
            Toast.makeText(activity, R.string.admob_reward_ad_still_load, Toast.LENGTH_SHORT).show();
        }
        // Launch needs all three: a fresh "active" result, an activity stored by initialize, and a
        // host that is not finishing.
        if (active && activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity,V4VCActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Separate screen for the ad: onCreate builds a p bound to this activity and calls its j(),
     * onResume and onPause call f.a(this) and f.c(), and the a(g) callback schedules a refresh and
     * closes the screen.
     */
    public static class V4VCActivity extends LocaleActivity implements i {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            p vad = new p().a(this);
            vad.j();
        }

        @Override
        protected void onResume() {
            super.onResume();
            f.a(this);
        }

        @Override
        protected void onPause() {
            super.onPause();
            f.c();
        }

        @Override
        public void a(g ad) {
            // The message refresh runs 2000 ms later, and finish returns the user to the screen
            // that called show.
            MessageManager.getInstance().scheduleRefreshDelayed(2000);
            finish();
        }

        @Override
        public void b(g ad) {
        }
    }

    @Override
    public void a(boolean active, String zone_id) {
        // Availability callbacks overwrite the flag, so show() sees the latest zone state.
        this.active = active;
    }

    @Override
    public void a(r information) {
    }
}
