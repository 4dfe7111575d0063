/*
 * Signs a user in through Facebook or Google, then logs them in to the app's server and moves to
 * the page chosen by the launching intent. setupSignIn must run first: it registers the Facebook
 * callback, records whether Google Play services is usable, and builds the Google client only in
 * that case. Facebook results arrive through the registered callback, and Google results through
 * onActivityResult and handleGoogleResult; both then call requestServerLogin. On a successful
 * verify and status fetch, finishLogin closes the progress dialog, opens the target page and
 * finishes this activity.
 */
package com.dratazo.rallavel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.rallavel.fun.free.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.rallavel.control.ActivityTracker;
import com.rallavel.control.UserManager;
import com.rallavel.control.UserManager.RequestCallback;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.ThreadUtil;
import com.rallavel.offers.VerificationViews;
import com.rallavel.offers.VerificationViews.VerifyCallback;

import java.util.Arrays;

public class SignInActivity extends FragmentActivity implements
        View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * onActivityResult decodes a Google sign-in result only for this request code.
     */
    public static final int RC_SIGN_IN = 0xff;

    ProgressDialog progressDialog;
    CallbackManager callbackManager;
    GoogleApiClient googleApiClient;

    /**
     * Page opened after login, read in onCreate: 1 opens MainActivity, 2 opens
     * CountrySelectActivity, and any other value opens nothing before the activity finishes.
     */
    protected int targetPage;
    /**
     * Set by setupSignIn; only ConnectionResult.SUCCESS lets buildGoogleClient create the client
     * and startGoogleSignIn launch the sign-in intent.
     */
    int playServicesStatus;
    FragmentActivity hostActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to 1, so login then leads to MainActivity.
        targetPage = getIntent().getIntExtra("KEY_GO_TO_ACTIVITY", 1);
    }

    /**
     * Must run before loginWithFacebook or startGoogleSignIn: it sets hostActivity, callbackManager
     * and googleApiClient, which those paths and onActivityResult use.
     */
    protected void setupSignIn(FragmentActivity hostActivity) {
        this.hostActivity = hostActivity;
        registerFacebookCallback();
        playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        buildGoogleClient();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    private void registerFacebookCallback() {
        // The callback manager is kept because onActivityResult forwards every result to it;
        // without that forwarding the Facebook callback below is never invoked.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken token = loginResult.getAccessToken();
                final String tokenString = token.b();
                final String id = token.i();
                // runOnUiThread makes requestServerLogin and its progress dialog run on the main
                // thread, whichever thread delivers this callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 255 marks a Facebook login
                        requestServerLogin(255, id, tokenString);
                    }
                });
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
    }

    private void buildGoogleClient() {
        // When Play services is not usable, googleApiClient stays null; startGoogleSignIn checks
        // the same status, so after setupSignIn it only starts a sign-in when this client exists.
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            // The requested ID token is what handleGoogleResult sends to the server as the access
            // token.
            GoogleSignInOptions gso = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com")
                    .build();

            googleApiClient = new GoogleApiClient
                    .Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
    }

    protected void loginWithFacebook() {
        LoginManager.getInstance().a(hostActivity, Arrays.asList("public_profile", "email"));
    }

    protected void startGoogleSignIn() {
        // Without usable Play services, the library's error dialog is shown instead of the sign-in
        // screen.
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance()
                    .showErrorDialogFragment(this, playServicesStatus, 37);
        } else {
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook callback manager first; callbackManager is null until
        // setupSignIn has run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (RC_SIGN_IN == requestCode) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleResult(result);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void goToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
    }

    private void goToCountrySelect() {
        Intent intent = new Intent(this, CountrySelectActivity.class);
        startActivity(intent);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts to the main thread because it is reached from the fetchStatus callback. It closes the
     * dialog, asks ActivityTracker to finish SelectVerifyActivity when the host is a
     * VerifyActivity, opens the target page, and finishes.
     */
    protected void finishLogin() {
        ThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                if (hostActivity instanceof VerifyActivity) {
                    ActivityTracker.getInstance().finishActivities(SelectVerifyActivity.class);
                }
                if (targetPage == 1) {
                    goToMainActivity();
                } else if (targetPage == 2) {
                    goToCountrySelect();
                } else if (targetPage == 3) {
                }
                // finish runs for every targetPage, so any value other than 1 or 2 simply closes
                // this screen.
                finish();
            }
        });
    }

    /**
     * Creates the dialog once and reuses it; a call while it is already showing changes nothing.
     */
    protected void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.newbie_loading));
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Shared by both providers. finishLogin runs only once fetchStatus reports completion; a
     * failed verify just closes the dialog and leaves the user on this screen.
     */
    private void requestServerLogin(int loginType, String id, String accessToken) {
        showProgressDialog();
        VerificationViews.getInstance().verify(this, loginType, id, accessToken,
                new VerifyCallback() {
                    @Override
                    public void onSuccess(HttpResponse response) {
                        UserManager.getInstance().fetchStatus(SignInActivity.this, new RequestCallback() {
                            @Override
                            public void onStart() {}

                            @Override
                            public void onComplete(HttpResponse response) {
                                finishLogin();
                            }
                        });
                    }

                    @Override
                    public void onFailure(HttpResponse response) {
                        dismissProgressDialog();
                    }
                });
    }

    private void handleGoogleResult(GoogleSignInResult result) {
        // A Google sign-in that is not successful does nothing, and the user stays here.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            final String token = acct.getIdToken();
            String id = acct.getId();
            // 256 marks a Google login
            requestServerLogin(256, id, token);
        }
    }
}
