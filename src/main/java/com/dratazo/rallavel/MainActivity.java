/*
 * Hosts the main screen and routes intents sent to it. onCreate and onNewIntent both stop at EXIT;
 * otherwise they pass the intent to handleIntent, which runs a command or starts a wrapped intent.
 * The menu view is toggled by the menu button and hidden by a navigation click or by Back, while
 * resume and pause are passed on to OfferManager.
 */
package com.dratazo.rallavel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dratazo.common.util.CommandUtil;
import com.dratazo.rallavel.thirdoffer.OfferManager;
import com.rallavel.control.NewbieManager;
import com.rallavel.control.UserManager;
import com.rallavel.fun.free.R;
import com.rallavel.view.NavigationView;

/**
 * Main screen: the home list (HomeFragment), the menu (NavigationView) and the newbie tasks
 * (NewbieManager: loaded when it opens, reloaded on resume when the balance changed). Other parts
 * of the app reach it with the actions COMMAND (runs extra_command), INNER_START (starts
 * extra_inner_intent) and EXIT.
 */
public class MainActivity extends LocaleActivity implements NavigationView.NavigationClickListener {
    public static final String ACTION_COMMAND = "com.dratazo.rallavel.COMMAND";
    public static final String ACTION_INNER_START = "com.dratazo.rallavel.INNER_START";
    public static final String ACTION_EXIT = "com.dratazo.rallavel.EXIT";

    private NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An EXIT intent finishes before any layout is set, so the activity closes without showing
        // the screen.
        if (ACTION_EXIT.equals(getIntent().getAction())) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        navigationView = (NavigationView) findViewById(R.id.navigation);
        navigationView.setNavigationClickListener(this);
        navigationView.selectHome();
        navigationView.bindUser(UserManager.getInstance().getUserInfo(this));
        findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(navigationView.getVisibility() != View.VISIBLE);
            }
        });
        // Runs only on a fresh start: after re-creation the fragment manager restores HomeFragment
        // itself, and adding it again would stack a second copy. The newbie load is skipped on a
        // restore too.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.home_container, new HomeFragment()).commit();
            NewbieManager.getInstance(this).loadData(false);
        }
        // Runs on re-creation as well, so the starting COMMAND or INNER_START intent is handled
        // again.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, later getIntent calls would still see the intent that first started
        // the activity.
        setIntent(intent);
        if (ACTION_EXIT.equals(intent.getAction())) {
            finish();
            return;
        }
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_COMMAND.equals(action)) {
            CommandUtil.handleCommand(this, intent.getStringExtra("extra_command"));
        } else if (ACTION_INNER_START.equals(action)) {
            // A missing extra leaves inner null, and nothing is started.
            Intent inner = intent.getParcelableExtra("extra_inner_intent");
            if (inner != null) {
                startActivity(inner);
            }
        }
    }

    private void showMenu(boolean show) {
        navigationView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNavigationClick(View view) {
        showMenu(false);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first, and leaves the activity only when the menu is already
        // hidden.
        if (navigationView.getVisibility() == View.VISIBLE) {
            showMenu(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        OfferManager.onResume(this);
        NewbieManager.getInstance(this).reloadIfBalanceChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        OfferManager.onPause(this);
    }
}
