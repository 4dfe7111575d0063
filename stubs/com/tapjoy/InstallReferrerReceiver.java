// Stand-in for the Tapjoy SDK's install referrer receiver (not on Maven Central): it receives the
// referrer broadcast the app hands on and does nothing with it.
package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
