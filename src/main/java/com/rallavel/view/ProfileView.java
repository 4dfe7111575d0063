/*
 * Shows the user's profile fields in a scrolling view and turns taps on each row into an edit
 * screen, an avatar picker or the verification flow. bindUser fills the fields and keeps the user
 * that onClick later checks. setAvatarHelper must be called before the avatar row is tapped.
 * Verification indicator views are handed to VerificationViews once, during inflation.
 */
package com.rallavel.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rallavel.fun.free.R;
import com.dratazo.rallavel.EditActivity;
import com.dratazo.rallavel.SelectVerifyActivity;
import com.dratazo.rallavel.avatar.AvatarUpdater;
import com.rallavel.control.UserManager;
import com.dratazo.model.User;
import com.rallavel.offers.VerificationViews;

public class ProfileView extends ScrollView implements View.OnClickListener {

	public ProfileView(Context context) {
		this(context, null);
	}

	public ProfileView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProfileView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setupViews(context);
	}

	private void setupViews(Context context) {
		inflate(context, R.layout.view_profile, this);

		avatarView = (ImageView) findViewById(R.id.avatar);
		emailView = (TextView) findViewById(R.id.email_value);
		facebookView = (TextView) findViewById(R.id.facebook_value);
		idView = (TextView) findViewById(R.id.id_value);
		inviteView = (TextView) findViewById(R.id.invite_value);
		nicknameView = (TextView) findViewById(R.id.nickname_value);
		paypalView = (TextView) findViewById(R.id.paypal_value);

		findViewById(R.id.nickname).setOnClickListener(this);
		findViewById(R.id.email).setOnClickListener(this);
		findViewById(R.id.facebook).setOnClickListener(this);
		findViewById(R.id.invite).setOnClickListener(this);
		findViewById(R.id.paypal).setOnClickListener(this);
		findViewById(R.id.avatar_container).setOnClickListener(this);

		findViewById(R.id.verify).setOnClickListener(this);
		// The red point and arrow are registered and the icon is bound; VerificationViews manages
		// their state, not this view.
		VerificationViews.getInstance().registerView(getContext(),
				findViewById(R.id.red_point));
		VerificationViews.getInstance().registerView(getContext(),
				findViewById(R.id.verify_arrow));
		VerificationViews.getInstance().bindView(getContext(),
				findViewById(R.id.verify_icon));
	}

	public void setAvatarHelper(AvatarUpdater avatarHelper) {
		this.avatarHelper = avatarHelper;
	}

	@Override
	public void onClick(View view) {
		// type stays -1 for the avatar, verify and unknown rows, which suppresses the edit screen
		// at the end. Every other row picks a numeric edit type and passes its current on-screen
		// text as the starting value.
		int type = -1;
		String defaultValue = null;
		int id = view.getId();
		switch (id) {
		case R.id.nickname:
			type = 0;
			defaultValue = nicknameView.getText().toString();
			break;
		case R.id.email:
			type = 2;
			defaultValue = emailView.getText().toString();
			break;
		case R.id.facebook:
			type = 3;
			defaultValue = facebookView.getText().toString();
			break;
		case R.id.paypal:
			type = 6;
			defaultValue = paypalView.getText().toString();
			break;
		case R.id.avatar_container:
			avatarHelper.showPicker();
			break;
		case R.id.verify:
			// Only a bound, unverified user starts verification, with 3 under KEY_GO_TO_ACTIVITY;
			// for a verified or null user nothing happens.
			if (user != null && !user.verified) {
				Intent intent = new Intent(getContext(),
						SelectVerifyActivity.class);
				intent.putExtra("KEY_GO_TO_ACTIVITY", 3);
				getContext().startActivity(intent);
			}
			break;
		case R.id.invite:
			defaultValue = inviteView.getText().toString();
			type = 1;
			break;
		default:
			break;
		}

		// The inviter can only be set once.
		if (type == 1 && user != null
				&& !TextUtils.isEmpty(user.inviterId)) {
			return;
		}

		if (type != -1) {
			// For example, tapping the email row opens EditActivity with extra_edit_type 2 and the
			// email text on screen as extra_edit_value.
			Intent intent = new Intent(getContext(), EditActivity.class);
			intent.putExtra("extra_edit_type", type);
			intent.putExtra("extra_edit_value", defaultValue);
			getContext().startActivity(intent);
		}
	}

	public void bindUser(User user) {
		this.user = user;

		// Hint and arrow show unless the user has an inviter.
		inviteView.setHint(R.string.invitation_edit_hint);
		findViewById(R.id.invite_arrow).setVisibility(VISIBLE);
		// A null user clears every text field but leaves the invite hint and arrow visible.
		if (user != null) {
			idView.setText(String.valueOf(user.id));
			emailView.setText(user.email);

			inviteView.setText(user.inviterId);
			// Once an inviter is stored, the hint and arrow are hidden, which matches onClick
			// ignoring the invite row in that case.
			if (!TextUtils.isEmpty(user.inviterId)) {
				inviteView.setHint(null);
				findViewById(R.id.invite_arrow).setVisibility(GONE);
			}

			facebookView.setText(user.facebookId);
			nicknameView.setText(user.nickname);
			paypalView.setText(user.paypalId);

		} else {
			idView.setText("");
			emailView.setText("");

			inviteView.setText("");

			facebookView.setText("");
			nicknameView.setText("");
			paypalView.setText("");
		}

		// This also runs for a null user, so the avatar loader receives null.
		UserManager.getInstance().loadAvatar(getContext(), user, avatarView);
	}

	private ImageView avatarView;
	private TextView nicknameView;
	private TextView inviteView;
	private TextView paypalView;
	private TextView facebookView;
	private TextView emailView;
	private TextView idView;

	/**
	 * Set only by bindUser. onClick reads it for the verification and inviter checks, so before
	 * the first bind both checks see null.
	 */
	private User user;
	private AvatarUpdater avatarHelper;
}
