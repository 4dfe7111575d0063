package com.dratazo.rallavel;

import android.content.Intent;
import android.os.Bundle;

import com.dratazo.common.util.ThreadUtil;
import com.dratazo.rallavel.avatar.AvatarUpdater;
import com.rallavel.control.UserManager;
import com.rallavel.view.ProfileView;

import java.util.Observable;
import java.util.Observer;

/**
 * The user's profile (ProfileView); avatar picks and crops come back here and go on to the
 * AvatarUpdater. The page follows the stored user, so an edit or an uploaded avatar shows at once.
 */
public class ProfileActivity extends ToolbarActivity implements Observer {
    private ProfileView profileView;
    private AvatarUpdater avatarUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileView = new ProfileView(this);
        avatarUpdater = new AvatarUpdater(this);
        profileView.setAvatarHelper(avatarUpdater);
        addContent(profileView);
        // Removed again in onDestroy. Otherwise the singleton would keep this activity after it
        // closes.
        UserManager.getInstance().addObserver(this);
    }

    @Override
    protected void onDestroy() {
        UserManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observers are called on the notifying thread, so the view update is posted to the UI
        // thread.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                profileView.bindUser(UserManager.getInstance().getUserInfo(ProfileActivity.this));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Avatar pick and crop results arrive at the activity, so every result is passed on to the
        // updater.
        avatarUpdater.onActivityResult(requestCode, resultCode, data);
    }
}
