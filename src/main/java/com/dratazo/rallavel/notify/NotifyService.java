package com.dratazo.rallavel.notify;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.net.HttpClient2.HttpResponse2;
import com.dratazo.model.AppConfig;

/**
 * Loads the server preset into the app-wide flags below.
 */
public class NotifyService extends Service {

    /** preset verify_limit: unverified users are sent to verification first */
    public static boolean verifyRequired;
    /** preset vpn_limit: VpnDetector checks for a VPN */
    public static boolean vpnCheckEnabled;
    /** preset index_game_url: the mini-game page */
    public static String miniGameUrl;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadPreset();
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void loadPreset() {
        HttpResponse2 response = RallaVelApi.fetchPreset(this, 0);
        if (!ResponseUtils.isSuccess(response)) {
            return;
        }
        AppConfig config = (AppConfig) ResponseUtils.getData(response);
        verifyRequired = config.verifyLimit;
        vpnCheckEnabled = config.vpnLimit;
        miniGameUrl = config.indexGameUrl;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
