/*
 * Tracks views whose visibility depends on whether the current user is verified, and runs
 * verification requests against the server. Registered views, held weakly, are shown while the
 * user is unverified and hidden once verified. A single bound view does the opposite, appearing
 * once the user is verified, with a badge chosen by login type. refreshVisibilityAsync updates
 * both on the UI thread and prunes collected views. verify runs an AsyncTask that picks the login
 * or code-check call by type and reports through a callback plus a toast.
 */
package com.rallavel.offers;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.rallavel.control.UserManager;
import com.rallavel.fun.free.R;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.ThreadUtil;
import com.dratazo.model.User;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VerificationViews {

    WeakReference<View> boundView;
    List<WeakReference<View>> views = new ArrayList<>();
    /**
     * Created lazily on first use; its view list lives as long as the process unless clearViews is
     * called.
     */
    static VerificationViews instance;

    public static VerificationViews getInstance() {
        if (instance == null) {
            instance = new VerificationViews();
        }
        return instance;
    }

    public void registerView(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // Initial visibility is applied at registration. Without user info, the view keeps its
        // current visibility but is still registered for later refreshes.
        User userInfo = UserManager.getInstance().getUserInfo(context);
        if (userInfo != null) {
            if (userInfo.verified) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
        // Only a weak reference is kept, so registering does not keep the view alive; cleared
        // references are removed later by refreshVisibilityAsync.
        views.add(new WeakReference<>(view));
    }

    public void bindView(Context context, View view) {
        if (view == null) {
            return;
        }
        // Replaces any previously bound view; only one is tracked at a time.
        boundView = new WeakReference<>(view);
        updateVisibility(context);
    }

    public void updateVisibility(Context context) {
        if (boundView == null) {
            return;
        }
        // The view may already be collected, and with null user info nothing changes.
        View view = boundView.get();

        User userInfo = UserManager.getInstance().getUserInfo(context);
        if (userInfo != null) {
            if (userInfo.verified) {
                // 更换背景
                int background = getBackgroundResource(userInfo);
                if (view != null) {
                    view.setBackgroundResource(background);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                // 未验证则隐藏
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    public void clearViews() {
        // Drops references only; the views keep whatever visibility they last had.
        views.clear();
        boundView = null;
    }

    public void refreshVisibilityAsync(final Context context) {
        ThreadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Runs first so the bound view and the registered views change in the same UI
                // pass.
                updateVisibility(context);

                User userInfo = UserManager.getInstance().getUserInfo(context);
                if (userInfo != null) {
                    // Registered views are hidden for a verified user and shown otherwise, the
                    // inverse of the bound view.
                    int visibility = View.INVISIBLE;
                    if (userInfo.verified) {
                        visibility = View.INVISIBLE;
                    } else {
                        visibility = View.VISIBLE;
                    }
                    int size = views.size();
                    // 倒序遍历，删除已回收的引用时不影响后续下标
                    for (int i = size - 1; i >= 0; i--) {
                        final WeakReference<View> viewRef = views.get(i);
                        View view = viewRef.get();
                        if (view != null) {
                            view.setVisibility(visibility);
                        } else {
                            // WeakReference keeps identity equality, so remove(Object) drops
                            // exactly this entry.
                            views.remove(viewRef);
                        }
                    }
                }
            }
        });
    }

    public static interface VerifyCallback {
        void onSuccess(HttpResponse response);

        void onFailure(HttpResponse response);
    }

    /**
     * Each call starts a new task. The callback runs on the UI thread after the request finishes
     * and is called without a null check.
     */
    public void verify(Context context, int verifyType, String id,
                       String token, VerifyCallback callback) {
        new VerifyTask(context, verifyType, id, token, callback).execute();
    }

    /**
     * Static nested, so the task holds no reference to the singleton, but it keeps a strong
     * reference to the context for its lifetime.
     */
    static class VerifyTask extends AsyncTask<Void, Void, HttpResponse> {
        int verifyType;
        String value, token;
        Context context;
        VerifyCallback callback;

        public VerifyTask(Context context, int verifyType, String id,
                          String token, VerifyCallback callback) {
            this.verifyType = verifyType;
            this.value = id;
            this.token = token;
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            return doVerify(params);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            onVerifyResult(response);
        }

        protected HttpResponse doVerify(Void... params) {
            HttpResponse result = null;
            // 255 selects Facebook login and 257 the e-mail code check (value the address, token
            // the code); every other type goes through Google Plus login.
            if (verifyType == 255) {
                result = RallaVelApi.loginWithFacebook(context, value, token);
            } else if (verifyType == 257) {
                result = RallaVelApi.verifyEmailCode(context, token, value);
            } else {
                result = RallaVelApi.loginWithGooglePlus(context, value, token);
            }
            return result;
        }

        protected void onVerifyResult(HttpResponse response) {
            // Success needs a non-null response with code 200; any other code, including other 2xx
            // values, takes the failure path.
            if (response != null && ResponseUtils.getCode(response) == 200) {
                callback.onSuccess(response);
                Toast.makeText(context,
                        getMessageResId(true, verifyType), Toast.LENGTH_LONG)
                        .show();
            } else {
                // A server message takes priority in the failure toast; without one, a per-type
                // default string is used.
                if (TextUtils.isEmpty(ResponseUtils.getMessage(response))) {
                    Toast.makeText(context,
                            getMessageResId(false, verifyType),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, ResponseUtils.getMessage(response),
                            Toast.LENGTH_LONG).show();
                }
                callback.onFailure(response);
            }

            super.onPostExecute(response);
        }

        private int getMessageResId(boolean success, int verifyType) {
            // On success, type 257 and unlisted types fall through to the e-mail success string.
            // On failure, 255 and 256 get their own strings and everything else gets the e-mail
            // failure string. Example: doVerify sends type 256 to Google Plus login, and here it
            // gets the Google Plus text.
            int messageResId = R.string.verify_email_success;
            if (success) {
                switch (verifyType) {
                    case 255:
                        messageResId = R.string.verify_facebook_success;
                        break;
                    case 256:
                        messageResId = R.string.verify_google_plus_success;
                        break;
                }
            } else {
                switch (verifyType) {
                    case 257:
                        messageResId = R.string.verify_email_failed;
                        break;
                    case 255:
                        messageResId = R.string.verify_facebook_failed;
                        break;
                    case 256:
                        messageResId = R.string.verify_google_plus_failed;
                        break;
                    default:
                        messageResId = R.string.verify_email_failed;
                        break;
                }
            }
            return messageResId;
        }
    }

    private int getBackgroundResource(User userInfo) {
        // Badge priority is Facebook, then Google, then e-mail; with none of them set, the e-mail
        // badge is still the default.
        int background = R.mipmap.ic_email_pass;
        if (!TextUtils.isEmpty(userInfo.facebookId)) {
            background = R.mipmap.ic_facebook_pass;
        } else if (!TextUtils.isEmpty(userInfo.googleId)) {
            background = R.mipmap.ic_google_plus_pass;
        } else if (!TextUtils.isEmpty(userInfo.email)) {
            background = R.mipmap.ic_email_pass;
        }
        return background;
    }

}
