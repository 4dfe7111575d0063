/*
 * Inflates a reward popup for the guide flow and lets callers fill it. Each show method writes the
 * reward as a signed amount, and the tip variants also swap the tip image and the button label.
 * The three child views are looked up once in setupView, so the show methods rely on construction
 * having inflated the layout.
 */
package com.rallavel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallavel.fun.free.R;

public class GuideRewardView extends LinearLayout {

	public GuideRewardView(Context context) {
		this(context, null);
	}

	public GuideRewardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GuideRewardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context);
	}

	private void setupView(Context context) {
		inflate(context, R.layout.view_guide_reward, this);
		rewardTextView = (TextView) findViewById(R.id.guide_reward);
		tipsView = (ImageView) findViewById(R.id.guide_tips);
		buttonView = (TextView) findViewById(R.id.button);
	}

	public void showReward(int reward) {
		// Formatting an int with %s gives a plus-prefixed number, so 25 becomes "+25"; the tip
		// image and button keep whatever they last showed.
		rewardTextView.setText(String.format("+%s", reward));
	}

	public void showSlideLeftTip(int reward) {
		rewardTextView.setText(String.format("+%s", reward));
		tipsView.setImageDrawable(getResources().getDrawable(
				R.mipmap.lock_guide_pop_text1));
		buttonView.setText(getResources().getString(R.string.try_slide_left));
	}

	public void showSlideUpDownTip(int reward) {
		rewardTextView.setText(String.format("+%s", reward));
		tipsView.setImageDrawable(getResources().getDrawable(
				R.mipmap.lock_guide_pop_text1));
		buttonView.setText(getResources().getString(
				R.string.try_slide_up_down));
	}

	public void showTryItNowTip(int reward) {
		rewardTextView.setText(String.format("+%s", reward));
		tipsView.setImageDrawable(getResources().getDrawable(
				R.mipmap.lock_guide_pop_text2));
		buttonView.setText(getResources().getString(R.string.try_it_now));
	}

	/**
	 * Only the button reacts to taps, and this listener replaces any earlier one.
	 */
	public void setGuideButtonListener(View.OnClickListener listener) {
		buttonView.setOnClickListener(listener);
	}

	private TextView rewardTextView;
	private ImageView tipsView;
	private TextView buttonView;
}
