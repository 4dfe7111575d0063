/*
 * A drawer-style navigation panel inflates a fixed menu and highlights each tapped entry.
 * Depending on the entry, it opens the matching screen, shows the rate prompt, or, for home, only
 * logs. Every tap is then forwarded to an optional outer listener. While attached to a window, it
 * observes the user manager and rebinds the header's id, nickname and avatar whenever that manager
 * notifies, doing the rebinding on the UI thread whichever thread sent the notification.
 */
package com.rallavel.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.rallavel.AboutActivity;
import com.dratazo.rallavel.BrowserActivity;
import com.dratazo.rallavel.CountrySelectActivity;
import com.dratazo.rallavel.IncomeActivity;
import com.dratazo.rallavel.InviteActivity;
import com.dratazo.rallavel.ProfileActivity;
import com.dratazo.rallavel.SelectVerifyActivity;
import com.dratazo.rallavel.SettingActivity;
import com.rallavel.control.UserManager;
import com.dratazo.common.util.DisplayUtil;
import com.dratazo.common.util.ThreadUtil;
import com.dratazo.model.User;
import com.rallavel.offers.EventTracker;
import com.rallavel.offers.RateManager;
import com.rallavel.offers.VerificationViews;

import java.util.Observable;
import java.util.Observer;

public class NavigationView extends LinearLayout implements View.OnClickListener, Observer {

    /**
     * Receives every clicked view after this class has handled it, including the header.
     */
    public static interface NavigationClickListener {
        void onNavigationClick(View view);
    }

    private NavigationClickListener navigationClickListener;
    private TextView aboutView;
    /**
     * The entry currently drawn selected, bold and larger; null until the first selectTab call.
     */
    private TextView selectedView;
    private TextView helpView;
    private View header;
    private TextView homeView;
    private TextView incomeView;
    private ImageView profileImage;
    private TextView rateView;
    private TextView rewardView;
    private TextView inviteView;
    private TextView settingView;
    private TextView userIdView, usernameView;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupViews(context);
    }

    private void setupViews(Context context) {
        inflate(context, R.layout.navigation, this);
        profileImage = (ImageView) findViewById(R.id.profile_image);
        // header
        header = findViewById(R.id.header);
        header.setOnClickListener(this);
        usernameView = (TextView) findViewById(R.id.username);
        userIdView = (TextView) findViewById(R.id.id);

        homeView = (TextView) findViewById(R.id.home);
        homeView.setOnClickListener(this);
        incomeView = (TextView) findViewById(R.id.income);
        incomeView.setOnClickListener(this);
        rewardView = (TextView) findViewById(R.id.reward);
        rewardView.setOnClickListener(this);
        inviteView = (TextView) findViewById(R.id.invite);
        inviteView.setOnClickListener(this);
        settingView = (TextView) findViewById(R.id.setting);
        settingView.setOnClickListener(this);
        aboutView = (TextView) findViewById(R.id.about);
        aboutView.setOnClickListener(this);
        helpView = (TextView) findViewById(R.id.help);
        helpView.setOnClickListener(this);
        rateView = (TextView) findViewById(R.id.rate);
        rateView.setOnClickListener(this);
        // The red point view is handed to the verification views registry rather than being
        // managed here.
        View redPoint=findViewById(R.id.red_point);
        VerificationViews.getInstance().registerView(getContext(), redPoint);
    }

    @Override
    public void onClick(View view) {
        // Home only changes the highlight and logs the click; it starts no activity.
        if (view == homeView) {
            selectTab(homeView);
            EventTracker.logHomeClick();
        } else if (view == incomeView) {
            selectTab(incomeView);
            EventTracker.logIncomeClick();
            Intent intent = new Intent(getContext(), IncomeActivity.class);
            getContext().startActivity(intent);
        } else if (view == rewardView) {
            selectTab(rewardView);
            EventTracker.logRewardClick();
            // With no stored user nothing opens, but the tab is still highlighted and the outer
            // listener still fires.
            User user = UserManager.getInstance().getUserInfo(getContext());
            if (user != null) {
                if (user.verified) {
                    Intent intent = new Intent(getContext(), CountrySelectActivity.class);
                    getContext().startActivity(intent);
                } else {
                    // Unverified users go to the verification screen, which receives this extra,
                    // instead of country selection.
                    Intent intent = new Intent(getContext(), SelectVerifyActivity.class);
                    intent.putExtra("KEY_GO_TO_ACTIVITY", 2);
                    getContext().startActivity(intent);
                }
            }
        } else if (view == inviteView) {
            selectTab(inviteView);
            EventTracker.logInviteClick();
            Intent intent = new Intent(getContext(), InviteActivity.class);
            getContext().startActivity(intent);
        } else if (view == settingView) {
            selectTab(settingView);
            EventTracker.logSettingClick();
            Intent intent = new Intent(getContext(), SettingActivity.class);
            getContext().startActivity(intent);
        } else if (view == aboutView) {
            selectTab(aboutView);
            EventTracker.logAboutClick();
            Intent intent = new Intent(getContext(), AboutActivity.class);
            getContext().startActivity(intent);
        } else if (view == header) {
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            getContext().startActivity(intent);
        } else if (view == helpView) {
            selectTab(helpView);
            Intent intent = new Intent(getContext(), BrowserActivity.class);
            // The help entry opens the in-app browser on a fixed FAQ page but logs no event.
            intent.putExtra("extra_url", "http://offerwall.example/page/faq");
            getContext().startActivity(intent);
        } else if (view == rateView) {
            selectTab(rateView);
            new RateManager(getContext()).tryShowRatePrompt();
            EventTracker.logRateClick();
        }
        // Runs for every click, including the header.
        if (navigationClickListener != null) {
            navigationClickListener.onNavigationClick(view);
        }
    }

    /**
     * The previous entry is un-highlighted only when it differs, so tapping the selected entry
     * again just reapplies the selected style.
     */
    private void selectTab(TextView view) {
        if (selectedView != null && selectedView != view) {
            selectedView.setSelected(false);
            setTabTextSize(selectedView, 16, R.dimen.text_size_big);
            selectedView.setTypeface(Typeface.DEFAULT);
        }
        selectedView = view;
        selectedView.setSelected(true);
        setTabTextSize(selectedView, 17, R.dimen.text_size_large);
        selectedView.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * The dp value is only a fallback: when the dimension resource exists, its pixel size replaces
     * it, and whichever value remains is applied as raw pixels.
     */
    private void setTabTextSize(TextView view, int dpSize, int dimen) {
        int size = DisplayUtil.dpToPx(dpSize);
        try {
            size = getResources().getDimensionPixelSize(dimen);
        } catch (Resources.NotFoundException e) {
            // keep the dp based fallback size
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Lets a host restore the home highlight without a click, so no event is logged and no
     * listener fires.
     */
    public void selectHome() {
        selectTab(homeView);
    }

    public void setNavigationClickListener(NavigationClickListener listener) {
        navigationClickListener = listener;
    }

    public void bindUser(User user) {
        // A null user clears the nickname and leaves the id line reading "ID: " with nothing after
        // it.
        userIdView.setText(String.format("ID: %s", user != null ? user.id : ""));
        usernameView.setText(user != null ? user.nickname : "");
        // The user, possibly null, is passed straight through to loadAvatar.
        UserManager.getInstance().loadAvatar(getContext(), user, profileImage);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and removing on detach keeps the shared manager from holding this
        // view after it leaves the window.
        UserManager.getInstance().addObserver(this);

    }

    @Override
    protected void onDetachedFromWindow() {
        UserManager.getInstance().deleteObserver(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void update(Observable observable, Object data) {
        // The notification payload is ignored; the current user is re-read from the manager inside
        // the UI-thread task.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                User userInfo = UserManager.getInstance().getUserInfo(getContext());
                bindUser(userInfo);
            }
        });
    }
}
