/*
 * Sign-in choice screen where the user picks email, Facebook or Google, or continues as a guest
 * when the caller allows it. Choosing email swaps the option layout for an input form. A valid
 * address is sent to the server by SendVerifyCodeTask, and on code 200 VerifyActivity opens with
 * the email and targetPage. Facebook and Google taps call sign-in methods inherited from
 * SignInActivity, prepared by setupSignIn in onCreate. Every clickable view goes to the single
 * onClick, which tells them apart by identity.
 */
package com.dratazo.rallavel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.EmailValidator;
import com.dratazo.common.util.StatusBarUtil;

public class SelectVerifyActivity extends SignInActivity {
    private TextView emailView;
    private TextView facebookView;
    private TextView googlePlusView;
    private View selectLayout;
    private View emailLayout;
    private TextView goToVerifyView;
    private EditText inputView;
    private TextView guestView;

    private ImageView facebookIcon;
    private ImageView googlePlusIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_verify);
        // This binds all views and click listeners, so it must run after setContentView and
        // before any click can arrive.
        initViews();
        // Tints the status bar with the deep blue background colour; 75 is passed unchanged to
        // StatusBarUtil.
        StatusBarUtil.setColor(this,
                 getResources().getColor(R.color.bg_deep_blue), 75);
        setupSignIn(this);
    }

    private void initViews() {
        emailView = (TextView) findViewById(R.id.email_view);
        facebookView = (TextView) findViewById(R.id.facebook_view);
        googlePlusView = (TextView) findViewById(R.id.google_plus_view);
        emailView.setOnClickListener(this);
        facebookView.setOnClickListener(this);
        googlePlusView.setOnClickListener(this);

        selectLayout = findViewById(R.id.select_layout);
        emailLayout = findViewById(R.id.email_layout);
        goToVerifyView = (TextView) findViewById(R.id.go_to_verify);
        goToVerifyView.setOnClickListener(this);
        
        facebookIcon = (ImageView) findViewById(R.id.facebook_icon);
        facebookIcon.setOnClickListener(this);
        googlePlusIcon = (ImageView) findViewById(R.id.google_plus_icon);
        googlePlusIcon.setOnClickListener(this);

        guestView = (TextView) findViewById(R.id.guest_view);
        guestView.setOnClickListener(this);
        // Only an explicit true extra shows the guest button. INVISIBLE hides it but still
        // reserves its space in the layout.
        if (getIntent().getBooleanExtra("KEY_SHOW_GUEST_BUTTON", false) == true) {
            guestView.setVisibility(View.VISIBLE);
        } else {
            guestView.setVisibility(View.INVISIBLE);
        }

        inputView = (EditText) findViewById(R.id.input_view);
    }

    @Override
    public void onClick(View v) {
        if (v == emailView) {
            // Swaps layouts within this activity instead of starting a new one.
            selectLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
        } else if (v == facebookView || v == facebookIcon) {
            loginWithFacebook();
        } else if (v == googlePlusView || v == googlePlusIcon) {
            startGoogleSignIn();
        } else if (v == goToVerifyView) {
            String email = inputView.getText().toString();
            // Invalid addresses never reach the server; the user only sees a short toast.
            if (EmailValidator.isValid(email)) {
                new SendVerifyCodeTask(this, email).execute();
            } else {
                Toast.makeText(this, R.string.error_email_invalid_message, Toast.LENGTH_SHORT).show();
            }
        } else if (v == guestView) {
            // stay guest
            startActivity(new Intent(this, MainActivity.class));
            // The guest path finishes this screen so that Back from MainActivity does not return
            // here.
            finish();
        }
    }

    /**
     * Non-static inner class, so when the result arrives it can call the activity's startActivity
     * and read targetPage from SignInActivity.
     */
    private class SendVerifyCodeTask extends AsyncTask<Void, Void, HttpResponse> {
        private ProgressDialog progressDialog;
        private String email;
        private Context context;

        public SendVerifyCodeTask(Context context, String email) {
            this.context = context;
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            // Built in onPreExecute on the UI thread, so the dialog is showing before the request
            // starts.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.newbie_loading));
            progressDialog.show();
            super.onPreExecute();
        }

        protected HttpResponse loadInBackground(Void... params) {
            return RallaVelApi.sendVerificationEmail(context, email);
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            return loadInBackground(params);
        }

        protected void onResult(HttpResponse result) {
            // Only code 200 counts as success. Otherwise the server's message is shown when it is
            // non-empty, or a generic failure string when it is not.
            if (ResponseUtils.getCode(result) == 200) {
                Intent intent = new Intent(context, VerifyActivity.class);
                intent.putExtra("KEY_EMAIL", email);
                intent.putExtra("KEY_GO_TO_ACTIVITY", targetPage);
                startActivity(intent);
            } else if (!TextUtils.isEmpty(ResponseUtils.getMessage(result))) {
                Toast.makeText(context, ResponseUtils.getMessage(result), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.verification_code_failed, Toast.LENGTH_SHORT).show();
            }

            // The dialog is dismissed whatever the outcome, and any exception thrown by dismiss is
            // ignored.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            onResult(result);
            super.onPostExecute(result);
        }

    }
}
