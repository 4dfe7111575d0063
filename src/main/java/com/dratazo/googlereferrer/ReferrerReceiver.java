/*
 * Handles the Play Store install-referrer broadcast by handing the referrer string to
 * ReferrerService for local processing, then passing the same broadcast on to the Google Analytics
 * and Tapjoy receivers so their campaign tracking still runs.
 */
package com.dratazo.googlereferrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.tapjoy.InstallReferrerReceiver;
import com.dratazo.common.util.Logger;

import java.net.URLEncoder;

public class ReferrerReceiver extends BroadcastReceiver {

    public ReferrerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("ReferrerReceiver", "referrer:onReceive");
        if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String referrerStr = intent.getStringExtra("referrer");
            // A missing referrer is replaced with a URL-encoded placeholder, so the service, which
            // URL-decodes before parsing, still sees utm_source=no_refer; if encoding throws, the
            // empty value is forwarded as is.
            if (TextUtils.isEmpty(referrerStr)) {
                try {
                    referrerStr = URLEncoder.encode("utm_campaign=no_refer&utm_source=no_refer", "utf-8");
                } catch (Exception e) {
                    Logger.error("ReferrerReceiver", "onReceive", e);
                }
            }
            Intent localIntent = new Intent(context, ReferrerService.class);
            // ReferrerService only processes intents carrying this exact action.
            localIntent.setAction("com.dratazo.rallavel.REFERRER");
            localIntent.putExtra("referrer", referrerStr);
            context.startService(localIntent);

            //继续调用Google和Tapjoy的Receiver
            CampaignTrackingReceiver googleReceiver = new CampaignTrackingReceiver();
            googleReceiver.onReceive(context, intent);
            InstallReferrerReceiver tapjoyReceiver = new InstallReferrerReceiver();
            tapjoyReceiver.onReceive(context, intent);
        }
    }
}
