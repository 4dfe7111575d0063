package com.dratazo.rallavel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.model.User;
import com.google.gson.JsonObject;
import com.rallavel.fun.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.dratazo.rallavel.SignInTest.enter;
import static com.dratazo.rallavel.SignInTest.log;
import static com.dratazo.rallavel.SignInTest.until;
import static com.dratazo.rallavel.SignInTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    JsonObject account;

    /** A new user who opens the profile from the main screen's menu. */
    @Before
    public void setUp() throws Exception {
        String id = SignInTest.phone();
        SignInTest.newUser();
        account = SignInTest.server.store().findAccount(id, id);
    }

    static ProfileActivity openProfile() throws Exception {
        Activity main = Start.launch(new Intent(Start.app(), MainActivity.class));
        main.findViewById(R.id.menu_button).performClick();
        main.findViewById(R.id.header).performClick();
        Start.run(300);
        return Start.find(ProfileActivity.class);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void renamingAndSettingTheInviterChangeTheAccount() throws Exception {
        JsonObject inviter = SignInTest.server.store().createAccount("", "inviter-" + System.nanoTime());
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.nickname).performClick();
        Start.run(300);
        Activity editor = Start.find(EditActivity.class);
        enter(editor, R.id.edit_text, "Robin", R.id.ok_button);
        until(editor::isFinishing);
        assertEquals("Robin", text(profile, R.id.nickname_value));

        profile.findViewById(R.id.invite).performClick();
        Start.run(300);
        Activity invite = Start.find(EditActivity.class);
        log.reset();
        enter(invite, R.id.edit_text, "12ab", R.id.ok_button);
        assertEquals(invite.getString(R.string.error_invalid_code), ShadowToast.getTextOfLatestToast());
        enter(invite, R.id.edit_text, String.valueOf(user().id), R.id.ok_button);
        assertEquals(invite.getString(R.string.error_invalid_code_no_self), ShadowToast.getTextOfLatestToast());
        assertFalse(log.toString(), log.toString().contains("/api/v1/inviter/track"));
        enter(invite, R.id.edit_text, inviter.get("id").getAsString(), R.id.ok_button);
        until(invite::isFinishing);
        assertEquals(View.GONE, profile.findViewById(R.id.invite_arrow).getVisibility());

        User info = (User) ResponseUtils.getData(RallaVelApi.fetchAccountInfo(Start.app()));
        assertEquals("Robin", info.nickname);
        assertEquals(inviter.get("id").getAsString(), info.inviterId);
    }
}
