// Stand-in for Google Analytics' install campaign receiver (Play services analytics, not on Maven
// Central). It keeps the last campaign referrer in its own preferences.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences("gms_analytics_stand_in", Context.MODE_PRIVATE).edit()
                    .putString("campaign", referrer).apply();
        }
    }
}
