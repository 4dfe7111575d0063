/*
 * Builds the home screen header: it shows the user's balance and convertible value, routes taps on
 * four areas to other screens, preloads an interstitial ad and shows it on request, and supplies
 * click targets and highlight rectangles for guide steps 1 and 4. While attached to a window it
 * observes UserManager and listens for ACTION_SHOW_AD, and it removes both on detach. Guide click
 * listeners are set once during inflation, while the highlight rectangles are registered again on
 * every layout pass.
 */
package com.rallavel.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dratazo.rallavel.BrowserActivity;
import com.dratazo.rallavel.CountrySelectActivity;
import com.dratazo.rallavel.IncomeActivity;
import com.dratazo.rallavel.InviteActivity;
import com.dratazo.rallavel.RewardActivity;
import com.dratazo.rallavel.SelectVerifyActivity;
import com.rallavel.control.AdSlider;
import com.rallavel.control.GuideManager;
import com.rallavel.control.UserManager;
import com.dratazo.rallavel.notify.NotifyService;
import com.dratazo.common.util.ThreadUtil;
import com.dratazo.common.view.UnlimitSlidePager;
import com.dratazo.model.User;
import com.rallavel.offers.EventTracker;

import java.util.Observable;
import java.util.Observer;

public class HomeHeadView extends LinearLayout implements View.OnClickListener,
		Observer {
	public static String ACTION_SHOW_AD = "HomeHeadView.ACTION_SHOW_AD";

	public HomeHeadView(Context context) {
		this(context, null);
	}

	public HomeHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setupViews(context);

		// The ad is created and its first load requested during construction, so it may already be
		// loaded when the first show request arrives.
		interstitialAd = new InterstitialAd(getContext());
		interstitialAd.setAdUnitId(getContext().getString(R.string.admob_ad_interstitial_ad));
		loadInterstitialAd();

		// Once a shown ad is closed, a new request is made so the next ACTION_SHOW_AD has
		// something to show.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				loadInterstitialAd();
			}
		});

		// Registered in onAttachedToWindow and unregistered in onDetachedFromWindow, so a view
		// detached and reattached receives the broadcast again.
		adShowReceiver = new AdShowReceiver();
	}

	private void loadInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	private void setupViews(Context context) {
		View rootView = inflate(context, R.layout.view_home_head, this);
		balanceView = (TextView) rootView.findViewById(R.id.balance_view);
		convertibleView = (TextView) rootView.findViewById(R.id.convertible);
		totalPriceView = (TextView) rootView.findViewById(R.id.total_price);

		detailLayout = rootView.findViewById(R.id.detail_layout);
		detailLayout.setOnClickListener(this);
		rewardLayout = rootView.findViewById(R.id.reward_layout);
		rewardLayout.setOnClickListener(this);
		gameLayout = rootView.findViewById(R.id.game_layout);
		gameLayout.setOnClickListener(this);
		inviteLayout = rootView.findViewById(R.id.invite_friends_layout);
		inviteLayout.setOnClickListener(this);

		// The error view starts hidden; showException and hideException toggle it later.
		exceptionView = (ExceptionView) findViewById(R.id.exception_view);
		exceptionView.setVisibility(GONE);

		// One listener serves both steps and decides at click time from the guide manager's
		// current step.
		GuideManager.getInstance().setGuideClickListener(1, guideStepListener);
		GuideManager.getInstance().setGuideClickListener(4, guideStepListener);

		UnlimitSlidePager slidePager = (UnlimitSlidePager) findViewById(R.id.unlimit_pager);
		new AdSlider(getContext(), slidePager);
	}

	public ExceptionView getExceptionView() {
		return exceptionView;
	}

	public void showUserData(User user) {
		// A null user leaves the previous values on screen.
		if (user != null) {
			balanceView.setText(user.balance);
			convertibleView.setText(String.format(
					getContext().getString(R.string.convertible_value),
					user.convertible));
		}
	}

	/**
	 * Computes the on-screen highlight for guide step 1 around the balance and convertible views.
	 * It takes the smaller x and y of the two, the larger width and the sum of the heights, so it
	 * treats them as stacked, then pads each side. Example: balance at (40,200) sized 300x60,
	 * convertible at (40,260) sized 200x40, with paddings 10 and 8, gives width 300, height 100
	 * and Rect(30,192,350,308).
	 */
	private GuideManager.RectRefresher balanceGuideTarget = new GuideManager.RectRefresher() {
		@Override
		public Rect getRect() {
			int[] location = new int[2];
			balanceView.getLocationOnScreen(location);
			int[] location2 = new int[2];
			convertibleView.getLocationOnScreen(location2);

			int left = Math.min(location[0], location2[0]);
			int top = Math.min(location[1], location2[1]);

			int w1 = balanceView.getWidth();
			int w2 = convertibleView.getWidth();
			int w = Math.max(w1, w2);

			int h1 = balanceView.getHeight();
			int h2 = convertibleView.getHeight();
			int h = h1 + h2;

			int px = getResources().getDimensionPixelOffset(
					R.dimen.guide_target_padding_horizontal);
			int py = getResources().getDimensionPixelOffset(
					R.dimen.guide_target_padding_vertical);
			return new Rect(left - px, top - py, left + w + px, top + h + py);
		}
	};

	/**
	 * Uses the same bounding method as the balance target, applied to the reward image and reward
	 * text for guide step 4; both views are looked up again on every call.
	 */
	private GuideManager.RectRefresher rewardGuideTarget = new GuideManager.RectRefresher() {
		@Override
		public Rect getRect() {
			int[] location = new int[2];
			View view1 = findViewById(R.id.reward_image);
			view1.getLocationOnScreen(location);

			int[] location2 = new int[2];
			View view2 = findViewById(R.id.reward_text);
			view2.getLocationOnScreen(location2);

			int left = Math.min(location[0], location2[0]);
			int top = Math.min(location[1], location2[1]);

			int w1 = view1.getWidth();
			int w2 = view2.getWidth();
			int w = Math.max(w1, w2);

			int h1 = view1.getHeight();
			int h2 = view2.getHeight();
			int h = h1 + h2;

			int px = getResources().getDimensionPixelOffset(
					R.dimen.guide_target_padding_horizontal);
			int py = getResources().getDimensionPixelOffset(
					R.dimen.guide_target_padding_vertical);
			return new Rect(left - px, top - py, left + w + px, top + h + py);
		}
	};

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Registering after the superclass layout means the refreshers are set once the child
		// views have positions, and the registration repeats on every layout pass.
		super.onLayout(changed, l, t, r, b);

		// Guide steps 1 and 4 highlight areas of this view.
		GuideManager.getInstance().setRectRefresher(1, balanceGuideTarget);
		GuideManager.getInstance().setRectRefresher(4, rewardGuideTarget);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getContext().registerReceiver(adShowReceiver, new IntentFilter(ACTION_SHOW_AD));
		// Adding the observer here rather than in the constructor means UserManager holds this
		// view only while it is attached.
		UserManager.getInstance().addObserver(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// unregisterReceiver throws for a receiver that is not registered; the exception is
		// swallowed so the observer is still removed below.
		try {
			getContext().unregisterReceiver(adShowReceiver);
		} catch (Exception ex) {
			// ignore
		}

		UserManager.getInstance().deleteObserver(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void update(Observable observable, Object data) {
		// java.util.Observable calls update on the notifying thread, so the refresh is posted to
		// the UI thread; it rereads the user from UserManager instead of using data.
		ThreadUtil.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				User user = UserManager.getInstance().getUserInfo(getContext());
				if (user != null) {
					showUserData(user);
				}
			}

		});
	}

	/**
	 * Callback method defined by {@link OnClickListener}.
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View view) {
		// Views are matched by identity against the four layouts saved in setupViews; taps on any
		// other view do nothing.
		if (view == detailLayout) {
			EventTracker.trackDetailClick();
			Intent intent = new Intent(getContext(), IncomeActivity.class);
			getContext().startActivity(intent);
		} else if (view == rewardLayout) {
			EventTracker.trackRewardClick();
			// With no stored user the tap does nothing. An unverified user goes to verification,
			// with 2 under KEY_GO_TO_ACTIVITY, only while NotifyService.verifyRequired is true;
			// every other case opens country selection.
			User user = UserManager.getInstance().getUserInfo(getContext());
			if (user != null) {
				if (!user.verified && NotifyService.verifyRequired) {
					Intent intent = new Intent(getContext(),
							SelectVerifyActivity.class);
					intent.putExtra("KEY_GO_TO_ACTIVITY", 2);
					getContext().startActivity(intent);
				} else {
					Intent intent = new Intent(getContext(),
							CountrySelectActivity.class);
					getContext().startActivity(intent);
				}
			}
		} else if (view == inviteLayout) {
			EventTracker.trackInviteClick();
			Intent intent = new Intent(getContext(), InviteActivity.class);
			getContext().startActivity(intent);
		} else if (view == gameLayout) {
			Intent intent = new Intent(getContext(), BrowserActivity.class);
			// A null or empty miniGameUrl falls back to the fixed address below.
			if (TextUtils.isEmpty(NotifyService.miniGameUrl)) {
				intent.putExtra("extra_url",
						"http://games.example/page/mini_game");
			} else {
				intent.putExtra("extra_url", NotifyService.miniGameUrl);
			}
			getContext().startActivity(intent);
		}
	}

	/**
	 * Runs when the highlighted target of step 1 or step 4 is tapped: it opens the screen that
	 * target leads to, advances the guide index and shows the next step. Any other current step is
	 * ignored.
	 */
	private GuideManager.GuideTargetClickListener guideStepListener = new GuideManager.GuideTargetClickListener() {
		@Override
		public void onGuideClick() {
			GuideManager guideManager = GuideManager.getInstance();
			int currentGuide = guideManager.getCurrentGuide();
			if (currentGuide == 1) {
				Intent intent = new Intent(getContext(), IncomeActivity.class);
				getContext().startActivity(intent);
				guideManager.nextGuideIndex();
				guideManager.showGuide(getContext(), null);
			} else if (currentGuide == 4) {
				Intent intent = new Intent(getContext(),
						RewardActivity.class);
				getContext().startActivity(intent);
				guideManager.nextGuideIndex();
				guideManager.showGuide(getContext(), null);
			}
		}
	};

	public void showException() {
		exceptionView.setVisibility(VISIBLE);
		exceptionView.showError();
	}

	public void hideException() {
		exceptionView.setVisibility(GONE);
	}

	// Shows the loaded interstitial when ACTION_SHOW_AD is broadcast.
	private class AdShowReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The intent needs both the matching action and a loaded ad; a request that arrives
			// while the ad is still loading is dropped, not queued.
			if (ACTION_SHOW_AD.equals(action) && interstitialAd.isLoaded()) {
				interstitialAd.show();
			}
		}

	}

	InterstitialAd interstitialAd;
	private TextView balanceView;
	private TextView convertibleView;
	private TextView totalPriceView;
	private View detailLayout;
	private View rewardLayout;
	private View gameLayout;
	private View inviteLayout;
	private ExceptionView exceptionView;

	private AdShowReceiver adShowReceiver;
}
