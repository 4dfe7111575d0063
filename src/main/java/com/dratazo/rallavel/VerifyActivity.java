/*
 * Takes the emailed verification code for an address passed in the intent, and also offers
 * Facebook and Google sign-in through SignInActivity. Confirm reads the code into a field and
 * starts SubmitCodeTask, which sends the code and the email to the server. On a 200 code it
 * refreshes the user status and then calls finishLogin. Any other result shows the server's
 * message or a fallback text.
 */
package com.dratazo.rallavel;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallavel.fun.free.R;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.rallavel.control.UserManager;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.StatusBarUtil;
import com.dratazo.common.util.ThreadUtil;

public class VerifyActivity extends SignInActivity {

	protected ImageView leftImage;
	protected TextView rightText;
	protected TextView titleView;

	private String email;
	private ImageView facebookIcon;
	private ImageView googlePlusIcon;
	private EditText inputView;
	private TextView confirmView;
	private String code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify);
		initViews();
		setupSignIn(this);
		email = getIntent().getStringExtra("KEY_EMAIL");
		// The activity closes when no address was passed, since the verification request needs
		// one.
		if (TextUtils.isEmpty(email)) {
			finish();
		}
	}

	private void initViews() {
		leftImage = (ImageView) findViewById(R.id.left_image);
		leftImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightText = (TextView) findViewById(R.id.right_text);
		rightText.setVisibility(View.INVISIBLE);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.back);
		StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.PrimaryColor), 75);
		ThreadUtil.setViewBackground(findViewById(R.id.top_bar),
				new ColorDrawable(getResources().getColor(R.color.bg_deep_blue)));

		confirmView = (TextView) findViewById(R.id.confirm);
		confirmView.setOnClickListener(this);
		inputView = (EditText) findViewById(R.id.input_view);
		facebookIcon = (ImageView) findViewById(R.id.facebook_icon);
		googlePlusIcon = (ImageView) findViewById(R.id.google_plus_icon);
		facebookIcon.setOnClickListener(this);
		googlePlusIcon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == facebookIcon) {
			loginWithFacebook();
		} else if (v == googlePlusIcon) {
			startGoogleSignIn();
		} else if (v == confirmView) {
			code = inputView.getText().toString();
			// An empty code is rejected here before any request is made; no other check is applied
			// to it.
			if (TextUtils.isEmpty(code)) {
				Toast.makeText(this, R.string.verification_code_empty, Toast.LENGTH_SHORT).show();
			} else {
				new SubmitCodeTask(this).execute();
			}
		}
	}

	/**
	 * An inner class, so doInBackground reads the activity's code and email fields as they are
	 * when it runs, not values copied when the task was created.
	 */
	class SubmitCodeTask extends AsyncTask<Void, Void, HttpResponse> {

		private ProgressDialog progressDialog;
		private Context context;

		public SubmitCodeTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.newbie_loading));
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected HttpResponse doInBackground(Void... params) {
			return RallaVelApi.verifyEmailCode(context, code, email);
		}

		@Override
		protected void onPostExecute(HttpResponse result) {
			// This local code is the response status and hides the activity's code field inside
			// this method.
			int code = ResponseUtils.getCode(result);
			if (code == 200) {
				// success
				Toast.makeText(context, R.string.verify_email_success, Toast.LENGTH_SHORT).show();
				// showProgressDialog is called before the status fetch. finishLogin runs from
				// onComplete whatever that response holds.
				showProgressDialog();
				UserManager.getInstance().fetchStatus(context, new UserManager.RequestCallback() {

					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(HttpResponse response) {
						finishLogin();
					}
				});
			} else {
				// error
				if (!TextUtils.isEmpty(ResponseUtils.getMessage(result))) {
					Toast.makeText(context, ResponseUtils.getMessage(result), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, R.string.verify_email_failed, Toast.LENGTH_SHORT).show();
				}
			}

			// Runs after both branches, so the task's own dialog closes even on success while the
			// status fetch is still going. Any exception from dismiss is ignored.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			super.onPostExecute(result);
		}

	}

}
