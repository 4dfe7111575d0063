/*
 * Settings screen whose toggles take effect and persist at once. Each toggle's selected state
 * mirrors a flag in SettingsStore: initViews loads it from there, and a tap flips the view, writes
 * the new value back and reports it to EventTracker. Turning on the disable-system-lock option
 * also shows an explanatory dialog. Confirming in the language dialog closes the other tracked
 * screens and reopens MainActivity.
 */
package com.dratazo.rallavel;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.rallavel.control.ActivityTracker;
import com.rallavel.control.SettingsStore;
import com.rallavel.offers.EventTracker;

public class SettingActivity extends ToolbarActivity implements View.OnClickListener {
    private TextView notificationView;
    private TextView lockScreenView;
    private TextView systemLockView;
    private TextView languageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    private void initViews() {
        titleView.setText(R.string.setting);
        rightText.setText(null);
        LayoutInflater mainInflater = LayoutInflater.from(this);
        View mainView = mainInflater.inflate(R.layout.activity_settings, null);
        addContent(mainView);

        notificationView = (TextView) findViewById(R.id.notification_view);
        notificationView.setOnClickListener(this);
        lockScreenView = (TextView) findViewById(R.id.allow_lock_screen_view);
        lockScreenView.setOnClickListener(this);
        systemLockView = (TextView) findViewById(R.id.disable_system_lock_view);
        systemLockView.setOnClickListener(this);
        languageView = (TextView) findViewById(R.id.language_view);
        languageView.setOnClickListener(this);

        notificationView.setSelected(SettingsStore.isNotificationEnabled(this));
        lockScreenView.setSelected(SettingsStore.isLockScreenAllowed(this));
        systemLockView.setSelected(SettingsStore.isSystemLockDisabled(this));
    }

    @Override
    public void onClick(View v) {
        if (v == notificationView) {
            // The view's selected state is the source of truth, so the view, the store and the
            // tracked event all get the same value.
            final boolean enable = !notificationView.isSelected();
            notificationView.setSelected(enable);
            SettingsStore.setNotificationEnabled(this, enable);
            EventTracker.trackSwitch("notification", enable);
        } else if (v == lockScreenView) {
            final boolean enable = !lockScreenView.isSelected();
            lockScreenView.setSelected(enable);
            SettingsStore.setLockScreenAllowed(this, enable);
            EventTracker.trackSwitch("allow_lock", enable);
        } else if (v == systemLockView) {
            final boolean disable = !systemLockView.isSelected();
            systemLockView.setSelected(disable);
            SettingsStore.setSystemLockDisabled(this, disable);
            EventTracker.trackSwitch("disable_system_lock", disable);
            // The note appears only when the option is switched on, not when it is switched off.
            if (disable) {
                showSystemLockNote();
            }
        } else if (v == languageView) {
            showLanguageDialog();
        }
    }

    private void showSystemLockNote() {
        final NormalDialog dialog = new NormalDialog(this);
        dialog.setTitle(R.string.disable_system_lock_note_title);
        dialog.setMessageRes(R.string.disable_system_lock_note_content);
        dialog.setCancelable(true);
        dialog.setNeverVisibility(View.GONE);
        dialog.setOkText(R.string.button_ok);
        // OK just closes the dialog; setCancelable(true) also lets Back dismiss it.
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showLanguageDialog() {
        LanguageDialog dialog = new LanguageDialog(SettingActivity.this);
        dialog.show();
        // The listener is set after show. Confirming finishes every other tracked activity, starts
        // a new MainActivity and then closes this one, so the new MainActivity is what remains.
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityTracker.getInstance().finishAllExcept(SettingActivity.class);
                Intent intent = new Intent(SettingActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
