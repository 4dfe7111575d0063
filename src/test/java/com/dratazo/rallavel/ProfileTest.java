/*
 * Exercises the profile screen opened from the main menu: renaming, setting an inviter code and
 * picking an avatar. Each change is checked on screen and then against the backend. Input goes
 * through EditActivity editors, or through gallery and crop results fed back by Robolectric's
 * shadows, and SignInTest's shared request log shows which calls reached the server. Each flow
 * starts from a new account made in setUp.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.util.FileUtil;
import com.dratazo.model.User;
import com.google.gson.JsonObject;
import com.rallavel.fun.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.dratazo.rallavel.SignInTest.enter;
import static com.dratazo.rallavel.SignInTest.log;
import static com.dratazo.rallavel.SignInTest.until;
import static com.dratazo.rallavel.SignInTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The backend's account record for the signed-in user, read after the upload to see what the
     * server stored.
     */
    JsonObject account;

    /** A new user who opens the profile from the main screen's menu. */
    @Before
    public void setUp() throws Exception {
        account = SignInTest.newAccount();
    }

    static ProfileActivity openProfile() throws Exception {
        Activity main = Start.launch(new Intent(Start.app(), MainActivity.class));
        // The profile is reached through the menu's header, so the menu must be opened first; the
        // 300 ms run lets the new activity start.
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
        // The nanoTime suffix gives the inviter a second key that no other run has used, so a
        // fresh account is created every time.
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
        // The log is cleared here so the later check covers only the two rejected codes.
        log.reset();
        enter(invite, R.id.edit_text, "12ab", R.id.ok_button);
        // Codes are rejected in the app before any request is made: the malformed "12ab" gives the
        // invalid-code toast, and the user's own id gives the no-self toast.
        assertEquals(invite.getString(R.string.error_invalid_code), ShadowToast.getTextOfLatestToast());
        enter(invite, R.id.edit_text, String.valueOf(user().id), R.id.ok_button);
        assertEquals(invite.getString(R.string.error_invalid_code_no_self), ShadowToast.getTextOfLatestToast());
        assertFalse(log.toString(), log.toString().contains("/api/v1/inviter/track"));
        enter(invite, R.id.edit_text, inviter.get("id").getAsString(), R.id.ok_button);
        until(invite::isFinishing);
        // Once an inviter is set, the row's arrow is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.invite_arrow).getVisibility());

        // Reads the account straight from the API instead of the screen, to confirm that both
        // changes were saved on the server.
        User info = (User) ResponseUtils.getData(RallaVelApi.fetchAccountInfo(Start.app()));
        assertEquals("Robin", info.nickname);
        assertEquals(inviter.get("id").getAsString(), info.inviterId);
    }

    @Test
    public void avatarPickedFromTheGalleryIsUploadedAndShown() throws Exception {
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.avatar_container).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.choose).performClick();
        // Choosing from the dialog starts the gallery pick for a result, and the next lines answer
        // it in the gallery's place.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // the gallery gives a picture, the system crop writes its square where it is asked
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // A picked picture leads on to a crop request on the same URI, whose EXTRA_OUTPUT names
        // the file the crop must write.
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(picture, crop.intent.getData());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 280 by 280 bitmap where the crop was told to write, then reports the crop as
        // finished.
        FileUtil.saveBitmap(new File(output.getPath()), Bitmap.createBitmap(280, 280, Bitmap.Config.ARGB_8888));
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, null);
        until(() -> !account.get("avatar").getAsString().isEmpty()
                && account.get("avatar").getAsString().equals(user().avatar));
        assertTrue(user().avatar, user().avatar.startsWith(SignInTest.server.baseUrl() + "/avatars/"));
        ImageView avatar = (ImageView) profile.findViewById(R.id.avatar);
        // Waits for a bitmap 120 pixels wide rather than the 280-pixel file; the log then shows
        // the image was fetched from the server's avatar path.
        until(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 120);
        assertTrue(log.toString().contains("GET /avatars/"));
    }
}
