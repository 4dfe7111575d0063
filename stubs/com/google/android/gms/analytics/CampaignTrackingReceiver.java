// Stand-in for Google Analytics' install campaign receiver (Play services analytics, not on Maven
// Central): it receives the referrer broadcast the app hands on and does nothing with it.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
