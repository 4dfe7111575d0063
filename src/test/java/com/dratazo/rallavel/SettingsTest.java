/*
 * Drives the settings screen, reached from the main screen's setting button, on a fresh phone with
 * a newly registered account. One test checks that toggles keep their state when the screen is
 * closed and opened again, and that the stored setting follows them. The other checks that picking
 * another language restarts the main screen in that language. setUp must finish registration
 * before MainActivity is launched, and openSettings relies on Start.run letting the click's
 * activity start be followed.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallavel.control.SettingsStore;
import com.rallavel.fun.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Activity main;

    /**
     * phone() has to come first: it gives a new device id and starts the backend once, so newUser
     * registers a new account before MainActivity starts.
     */
    @Before
    public void setUp() throws Exception {
        SignInTest.phone();
        SignInTest.newUser();
        main = Start.launch(new Intent(Start.app(), MainActivity.class));
    }

    /**
     * Returns null if no unfinished SettingActivity is shown after the 300 ms of app time, because
     * Start.find returns null then.
     */
    SettingActivity openSettings() throws Exception {
        main.findViewById(R.id.setting).performClick();
        Start.run(300);
        return Start.find(SettingActivity.class);
    }

    @Test
    public void togglesStickWhenSettingsOpenAgain() throws Exception {
        SettingActivity settings = openSettings();
        // A new account starts with notifications selected.
        assertTrue(settings.findViewById(R.id.notification_view).isSelected());
        settings.findViewById(R.id.notification_view).performClick();
        settings.findViewById(R.id.disable_system_lock_view).performClick();
        // The click shows a dialog that has to be closed before the test goes on.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick(); // the system lock note
        // Finishing and then running lets Start.settle destroy this screen, so the next
        // openSettings builds a new SettingActivity that has to read the saved states.
        settings.finish();
        Start.run(300);

        settings = openSettings();
        assertFalse(settings.findViewById(R.id.notification_view).isSelected());
        assertTrue(settings.findViewById(R.id.allow_lock_screen_view).isSelected());
        assertTrue(settings.findViewById(R.id.disable_system_lock_view).isSelected());
        // Checks the stored value as well as the view's state.
        assertFalse(SettingsStore.isNotificationEnabled(Start.app()));
    }

    @Test
    public void languageChangeRestartsMainInThatLanguage() throws Exception {
        // The app starts in English before the change.
        assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());
        openSettings().findViewById(R.id.language_view).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The language list is read as rows of views, and the second view of the first row is
        // tapped.
        ViewGroup firstRow = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.linear_view)).getChildAt(0);
        firstRow.getChildAt(1).performClick(); // Français
        dialog.findViewById(R.id.ok_view).performClick();
        Start.run(300);

        MainActivity restarted = Start.find(MainActivity.class);
        // The restart has to produce a new MainActivity instance while the old one finishes and
        // the settings screen is gone.
        assertNotSame(main, restarted);
        assertTrue(main.isFinishing());
        assertNull(Start.find(SettingActivity.class));
        assertEquals("fr", restarted.getResources().getConfiguration().locale.getLanguage());
        // A string read from the restarted screen proves that its resources were loaded in French.
        assertEquals("Paramètres", ((TextView) restarted.findViewById(R.id.setting)).getText().toString());
    }
}
