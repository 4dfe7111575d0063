/*
 * Processes referrer data on the IntentService worker thread by saving the raw referrer,
 * extracting an invite code to link the current user with an inviter, and uploading the install
 * channel once. Invite codes and channels are cached in AppPreferences, so a later run, such as an
 * INVITE action with no referrer, can retry with the stored values once a user exists.
 */
package com.dratazo.googlereferrer;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.referrer.store.ReferrerStore;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.rallavel.AppPreferences;
import com.rallavel.control.UserManager;
import com.rallavel.offers.ChannelReader;
import com.dratazo.common.util.Logger;
import com.dratazo.model.User;

import java.net.URLDecoder;

public class ReferrerService extends IntentService {

    public ReferrerService() {
        super("ReferrerService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without an action are not queued for onHandleIntent; the service only asks to be
        // restarted if it is killed.
        if (intent != null && intent.getAction() != null) {
            return super.onStartCommand(intent, flags, startId);
        } else {
            return Service.START_STICKY;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (TextUtils.equals(action, "com.dratazo.rallavel.REFERRER")) {
            String referrer = intent.getStringExtra("referrer");
            ReferrerStore.save(this, referrer);
            handleInvite(referrer);
            recordChannel(referrer);
        } else if (TextUtils.equals(action, "com.dratazo.rallavel.INVITE")) {
            // Passing null makes handleInvite fall back to the stored invitation code.
            handleInvite(null);
        }
    }

    private void recordChannel(String referrer) {
        AppPreferences preferences = new AppPreferences(this);
        User user = UserManager.getInstance().getUserInfo(this);

        //如果渠道信息没有上传
        if (!preferences.getUpdateChannel()) {

            //先从Referrer中获得渠道
            String channel = ReferrerStore.getChannel(referrer);
            if (TextUtils.isEmpty(channel)) {
                channel = preferences.getChannel();
            } else {
                // A channel found in the referrer is cached, so a later run without one reuses it.
                preferences.setChannel(channel);
            }

            if (user != null) {
                //仍没有渠道时使用默认渠道
                if (TextUtils.isEmpty(channel)) {
                    channel = ChannelReader.getChannel(this);
                }
                if (ResponseUtils.isSuccess(RallaVelApi.updateAccountField(this, "chn", channel))) {
                    preferences.setUpdateChannel(true);
                }
            }
        }
    }

    protected void handleInvite(String referrer) {
        String invitationCode = extractInviteCode(referrer);
        AppPreferences preferences = new AppPreferences(this);
        // With a referrer, its extracted code overwrites the stored one even when it is null;
        // without a referrer, the stored code is reused.
        if (TextUtils.isEmpty(referrer)) {
            invitationCode = preferences.getInvitationCode();
        } else {
            preferences.setInvitationCode(invitationCode);
        }
        if (invitationCode == null || invitationCode.isEmpty()) {
            Logger.debug("ReferrerService", "Invitation code is null");
            return;
        }

        User user = UserManager.getInstance().getUserInfo(this);
        // An inviter is recorded only for a known user who has none yet, so an existing inviter is
        // never replaced here.
        if ((user != null && (user.inviterId == null || user.inviterId.isEmpty()))) {
            saveInviter(invitationCode);
        }
    }

    private String extractInviteCode(String referrer) {
        String invitationCode = null;
        if (!TextUtils.isEmpty(referrer)) {
            try {
                // If decoding fails the raw string is parsed; for example
                // "utm_source%3Dx%26invite_id%3D42" decodes to "utm_source=x&invite_id=42" and
                // yields "42".
                referrer = URLDecoder.decode(referrer, "utf-8");
            } catch (Exception e) {
                // Ignore
            }

            ReferrerParams params = ReferrerParams.parse(referrer);
            invitationCode = params.getInviteId();
        }
        return invitationCode;
    }

    public void saveInviter(String invitationCode) {
        Logger.debug("ReferrerService", "Invitation code:" + invitationCode);
        // The local user's inviter_id is updated only after the server accepts the code.
        if (ResponseUtils.isSuccess(RallaVelApi.trackInviter(ReferrerService.this,
                invitationCode))) {
            UserManager.getInstance().updateUserField(this, "inviter_id",
                    invitationCode);
            Logger.debug("ReferrerService", "Invitation code is " + invitationCode);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
