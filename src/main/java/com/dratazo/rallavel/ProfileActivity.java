package com.dratazo.rallavel;

import android.content.Intent;
import android.os.Bundle;

import com.dratazo.rallavel.avatar.AvatarUpdater;
import com.rallavel.control.UserManager;
import com.rallavel.view.ProfileView;

/**
 * The user's profile (ProfileView); avatar picks and crops come back here and go on to the
 * AvatarUpdater.
 */
public class ProfileActivity extends ToolbarActivity {
    private ProfileView profileView;
    private AvatarUpdater avatarUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileView = new ProfileView(this);
        avatarUpdater = new AvatarUpdater(this);
        profileView.setAvatarHelper(avatarUpdater);
        addContent(profileView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        profileView.bindUser(UserManager.getInstance().getUserInfo(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        avatarUpdater.onActivityResult(requestCode, resultCode, data);
    }
}
