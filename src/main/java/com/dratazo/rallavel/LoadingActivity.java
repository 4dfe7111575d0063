/*
 * Acts as the launch screen. It counts launches, starts NotifyService and begins session setup
 * through AppInitializer, whose callbacks record whether setup succeeded. A Handler on the main
 * looper drives two timed messages: one turns splash pages, the other polls until setup is done.
 * The splash pager is shown only until a stored flag is set; on later launches the screen waits
 * one second and then starts polling. Once setup has succeeded, proceedToNext opens either the
 * verify screen or MainActivity and closes this one. If setup fails, pending messages are removed
 * and the screen finishes.
 */
package com.dratazo.rallavel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rallavel.fun.free.R;
import com.rallavel.control.AppInitializer;
import com.rallavel.control.UserManager;
import com.dratazo.rallavel.notify.NotifyService;
import com.dratazo.rallavel.screenlock.ScreenLockReceiver;
import com.dratazo.model.User;

public class LoadingActivity extends LocaleActivity implements View.OnClickListener, View.OnTouchListener,
        AppInitializer.LoginCallback
{

    /**
     * Splash images in display order; their count is also the pager's page count.
     */
    private static final int[] splashImages = {R.mipmap.splash_1, R.mipmap.splash_2,
            R.mipmap.splash_3, R.mipmap.splash_4};

    private ViewPager pager;
    private ProgressDialog progressDialog;

    /**
     * Set from onResult; proceedToNext leaves the screen only once this is true.
     */
    private boolean splashDone;
    /**
     * Set by onPrepare; once true, no progress dialog is created while waiting.
     */
    private boolean adDismissed;

    private Handler handler = new MessageHandler(Looper.getMainLooper());
    /**
     * This launch's number, one more than the stored count; only launch 2 may open verification.
     */
    private long launchCount = 0;

    // message 2: try to leave the loading screen, message 1: show the next splash page
    private class MessageHandler extends Handler
    {
        MessageHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 2)
            {
                proceedToNext();
            }
            else if (msg.what == 1)
            {
                advancePage(false);
            }
        }

    }

    private PagerAdapter pagerAdapter = new PagerAdapter()
    {

        @Override
        public int getCount()
        {
            return splashImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            ImageView image = new ImageView(LoadingActivity.this);
            // Because getCount equals the image count, the modulo leaves the position unchanged
            // and each page gets its own image.
            int realPosition = position % splashImages.length;
            image.setImageDrawable(getResources().getDrawable(splashImages[realPosition]));
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            // Each page passes taps and touches to the activity, which uses them to turn pages or
            // pause the timer.
            image.setOnClickListener(LoadingActivity.this);
            image.setOnTouchListener(LoadingActivity.this);
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) (object));
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, so these window changes come
        // first; they apply only on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_loading);
        pager = (ViewPager) findViewById(R.id.view_pager);
        AppPreferences appPreferences = new AppPreferences(this);
        // The stored count is incremented and saved first, so the first launch gets 1 and the
        // second gets 2.
        launchCount = appPreferences.getAppStartCount() + 1;
        appPreferences.setAppStartCount(launchCount);

        // If the flag is already set, the pager stays hidden and polling starts after 1000 ms.
        // Otherwise the flag is set so the splash shows only this once, and the first page turn is
        // queued for 2500 ms.
        if (appPreferences.isFirstTimeLaunch()) {
            handler.sendEmptyMessageDelayed(2, 1000);
            pager.setVisibility(View.GONE);
        } else {
            appPreferences.setFirstTimeLaunch(true);
            pager.setVisibility(View.VISIBLE);
            pager.setAdapter(pagerAdapter);
            handler.sendEmptyMessageDelayed(1, 2500);
        }

        startNotifyService();

        AppInitializer initializer = new AppInitializer(this, this);
        // Session setup runs alongside the splash, and its result arrives through onResult.
        initializer.initSession();

    }

    private void startNotifyService()
    {
        startService(new Intent(this, NotifyService.class));
    }

    @Override
    public void onBegin()
    {
    }

    @Override
    public void onResult(boolean partialSuccess)
    {
        // On failure both kinds of message are removed, so no page turn or poll runs after the
        // screen closes.
        splashDone = partialSuccess;
        if (!partialSuccess)
        {
            handler.removeMessages(1);
            handler.removeMessages(2);
            finish();
        }
        else
        {
            // the account is there now: the lock screen's ads and guide status can be fetched
            ScreenLockReceiver.register(this);
        }

    }

    @Override
    public void onPrepare()
    {
        adDismissed = true;
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    /**
     * When setup is done, opens the next screen and finishes. Otherwise it shows a preparing
     * dialog once, unless onPrepare already ran, and checks again every 50 ms until onResult
     * reports success.
     */
    private void proceedToNext()
    {
        // A tap while a poll is pending replaces it, so only one polling chain runs.
        handler.removeMessages(2);
        if (splashDone)
        {
            User userinfo = UserManager.getInstance().getUserInfo(this);

            // start verify
            if (launchCount == 2 && !userinfo.verified && NotifyService.verifyRequired)
            {
                openVerify();
            }
            else
            {
                Intent toMainPage = new Intent(LoadingActivity.this, MainActivity.class);
                // start actual activity
                startActivity(toMainPage);
                // Passing zero for both animations makes the switch to MainActivity instant.
                overridePendingTransition(0, 0);
            }
            finish();
        }
        else
        {
            // show loading message
            if (!adDismissed && progressDialog == null)
            {
                if (!isFinishing())
                {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getResources().getString(R.string.preparing));
                    progressDialog.show();
                }
            }
            handler.sendEmptyMessageDelayed(2, 50);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // A finger down pauses auto-advance, and lifting or cancelling restarts the 2500 ms wait.
        // Returning false lets the click still reach onClick.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                handler.removeMessages(1);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.sendEmptyMessageDelayed(1, 2500);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        advancePage(true);
    }

    /**
     * Moves one page forward and queues the next turn. On the last page auto-advance stops, and
     * only a user tap there calls proceedToNext, so the splash path moves on only after that tap.
     */
    private void advancePage(boolean fromUserAction)
    {
        handler.removeMessages(1);
        int currentItem = pager.getCurrentItem() + 1;
        if (currentItem < splashImages.length)
        {
            pager.setCurrentItem(currentItem, true);
            handler.sendEmptyMessageDelayed(1, 2500);
        }
        else
        {
            if (fromUserAction)
            {
                proceedToNext();
            }
        }
    }

    /**
     * Asks the verify screen to show its guest button and passes 1 as KEY_GO_TO_ACTIVITY;
     * proceedToNext finishes this screen right after.
     */
    private void openVerify()
    {
        Intent intent = new Intent(LoadingActivity.this, SelectVerifyActivity.class);
        intent.putExtra("KEY_SHOW_GUEST_BUTTON", true);
        intent.putExtra("KEY_GO_TO_ACTIVITY", 1);
        startActivity(intent);

    }

}
