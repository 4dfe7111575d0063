/*
 * Builds the about screen inside the toolbar layout inherited from ToolbarActivity and fills two
 * text views with the app version name. A single onClick handles taps on the update row, which go
 * to UpdateChecker, and on the email row, which opens a mailto address read from string resources
 * through MailLauncher.
 */
package com.dratazo.rallavel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.common.util.AppVersionInfo;
import com.rallavel.offers.MailLauncher;
import com.rallavel.offers.UpdateChecker;

public class AboutActivity extends ToolbarActivity implements View.OnClickListener {

    private LinearLayout checkUpdateLayout;
    private TextView versionView;
    private TextView versionNameView;
    private View emailLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        this.titleView.setText(R.string.about);
        this.rightText.setText(null);

        // Inflated with a null parent and then handed to addContent, so the parent that holds this
        // layout is chosen by addContent.
        View view = LayoutInflater.from(this).inflate(R.layout.activity_about, null);
        addContent(view);

        checkUpdateLayout = (LinearLayout) view.findViewById(R.id.check_update_layout);
        checkUpdateLayout.setOnClickListener(this);

        // Looked up on the activity rather than on view, so this lookup works only after
        // addContent has attached the inflated layout.
        versionView = (TextView) findViewById(R.id.version_view);
        // This view and the next each format their own resource string with the same version name,
        // not the version code.
        versionView.setText(String.format(getString(R.string.version), AppVersionInfo.getVersionName(this)));

        versionNameView = (TextView) findViewById(R.id.version_name);
        versionNameView.setText(String.format(getString(R.string.version_name), AppVersionInfo.getVersionName(this)));

        emailLayout = findViewById(R.id.email_layout);
        emailLayout.setOnClickListener(this);
    }

    public void onClick(View v) {
        // Identity comparison against the stored views tells the two clickable rows apart, and any
        // other view is ignored.
        if (v == checkUpdateLayout) {
            UpdateChecker checker = new UpdateChecker(this);
            checker.checkUpdate(false);
        } else if (v == emailLayout) {
            sendFeedbackEmail();
        }
    }

    /**
     * 发邮件反馈
     */
    public void sendFeedbackEmail() {
        // Prepends the mailto scheme to the configured address so that MailLauncher receives a
        // complete mailto URI.
        MailLauncher.openMailTo(this, "mailto:" + getString(R.string.email_address));
    }
}
