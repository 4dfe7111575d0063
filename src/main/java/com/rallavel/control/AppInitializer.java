/*
 * Runs the startup checks on an AsyncTask: the VPN and emulator probes run off the main thread,
 * and handleResult then picks one path on the main thread. An emulator reports failure at once. An
 * active VPN shows a blocking warning. Otherwise checkConnection looks at the stored token and the
 * cached user, and asks UserManager to fetch the user when only the token exists. Failures become
 * an index into errorMessages, which showError turns into a non-cancelable dialog.
 */
package com.rallavel.control;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.rallavel.fun.free.R;
import com.dratazo.api.LocaleInfo;
import com.dratazo.api.ResponseUtils;
import com.dratazo.rallavel.NormalDialog;
import com.dratazo.common.emulator.EmulatorDetector;
import com.dratazo.common.emulator.VpnDetector;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.AppVersionInfo;
import com.dratazo.googlereferrer.ReferrerService;
import com.rallavel.offers.NetworkUtil;

/**
 * Runs the startup checks and reports one outcome through LoginCallback: onBegin first, onPrepare
 * before any error dialog, then onResult exactly once per path shown here.
 */
public class AppInitializer {
    private Activity activity;
    private LoginCallback callback;

    public AppInitializer(Activity activity, LoginCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Each call starts a new task. The activity is used on the worker thread in checkEnvironment
     * and again in onPostExecute, so it must stay usable until the task ends.
     */
    public void initSession() {
        new AsyncTask() {
            protected void onPreExecute() {
                if (callback != null) {
                    callback.onBegin();
                }
            }

            protected Object doInBackground(Object[] params) {
                return checkEnvironment((Void[]) params);
            }

            protected void onPostExecute(Object object) {
                handleResult((Boolean) object);
            }

            // The VPN probe runs before the emulator probe. handleResult later reads
            // VpnDetector.isVpnActive() on the main thread, after this check has run.
            protected Boolean checkEnvironment(Void... params) {
                VpnDetector.checkVpn(activity);
                return EmulatorDetector.isEmulator(activity);
            }

            // An emulator result (true) skips every dialog and reports failure directly.
            protected void handleResult(Boolean isEmulator) {
                // The emulator result is saved before branching, whichever way it came out.
                EmulatorDetector.saveCheckResult(activity, isEmulator);
                if (!isEmulator) {
                    if (VpnDetector.isVpnActive()) {
                        showAppLoadError();
                    } else {
                        checkConnection();
                    }
                } else if (callback != null) {
                    callback.onResult(false);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * If the activity is already finishing, no dialog is attached to it and failure is reported at
     * once. Otherwise the report waits until the user presses OK.
     */
    private void showAppLoadError() {
        if (callback != null) {
            callback.onPrepare();
        }

        if (activity.isFinishing()) {
            callback.onResult(false);
        } else {
            final NormalDialog dialog = new NormalDialog(activity);
            dialog.setTitle(R.string.warning);
            dialog.setMessageRes(R.string.vpn_error_app_loading);
            dialog.setCancelable(false);
            dialog.setNeverVisibility(View.GONE);
            dialog.setOkText(R.string.button_ok);
            dialog.setOkListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * An empty token picks the message by permission: index 3 (read-phone-state) when the
     * permission is missing, and index 2 (no device id) when it is granted. With a token and a
     * cached user, success is reported at once. With a token but no cached user, the outcome comes
     * from loginCallback.
     */
    private void checkConnection() {
        String token = LocaleInfo.getToken(activity);
        if (TextUtils.isEmpty(token)) {
            /** 还没激活 */
            if (!AppVersionInfo.hasReadPhoneStatePermission(activity)) {
                showError(3);
            } else {
                showError(2);
            }
        } else {
            /** 已经激活，从设备环境判断 */
            if (UserManager.getInstance().getUserInfo(activity) == null) {
                /** 但是用户信息为空，拉取用户信息 */
                UserManager.getInstance().fetchUserInfo(activity, loginCallback);
            } else {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        }

    }

    /**
     * Handles the reply to fetchUserInfo. UserManager's RequestTask stores any User found in a
     * successful response before calling onComplete, so on success the user is already cached.
     */
    private UserManager.RequestCallback loginCallback = new UserManager.RequestCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onComplete(HttpResponse result) {
            if (ResponseUtils.isSuccess(result)) {
                // an invitation kept from the install referrer before the user was stored goes out now
                activity.startService(new Intent(activity, ReferrerService.class).setAction("com.dratazo.rallavel.INVITE"));
                if (callback != null) {
                    callback.onResult(true);
                }
            } else {
                // Code 403 with status 101 shows the account error and finishes the activity
                // without calling onResult. Status 102 maps to index 4. Any other failure maps to
                // index 1 (retry) when a network is available, or to index 0 (network) when none
                // is.
                if (ResponseUtils.getCode(result)==403&&ResponseUtils.getStatus(result)==101) {
                    DialogHelper.getInstance().showAccountError(activity, ResponseUtils.getMessage(result));
                    activity.finish();
                } else if (ResponseUtils.getStatus(result) == 102) {
                    showError(4);
                } else {
                    boolean net = NetworkUtil.isNetworkAvailable(activity);
                    showError(net ? 1 : 0);
                }
            }
        }
    };

    /**
     * Indexed by the code passed to showError: 0 network, 1 retry, 2 no device id, 3
     * read-phone-state permission, 4 device error. The OK handler gives codes 0 and 3 extra
     * actions, so reordering this array changes which message gets which action.
     */
    private static final int[] errorMessages = new int[]{
            R.string.register_error_network,
            R.string.register_error_retry,
            R.string.register_error_no_device_id,
            R.string.register_error_read_phone_state_required,
            R.string.register_device_error};

    /**
     * Calls onPrepare first, as showAppLoadError does. The dialog's OK button runs any
     * code-specific action, dismisses the dialog and reports failure.
     */
    private void showError(final int code) {
        if (callback != null) {
            callback.onPrepare();
        }

        if (code > errorMessages.length) {
            if (callback != null) {
                callback.onResult(false);
            }
        } else if (activity.isFinishing()) {
            callback.onResult(false);
        } else {
            final NormalDialog dialog = new NormalDialog(activity);
            dialog.setTitle(R.string.register_error_title);
            dialog.setMessageRes(errorMessages[code]);
            dialog.setCancelable(false);
            dialog.setNeverVisibility(View.GONE);
            dialog.setOkText(R.string.button_ok);
            dialog.setOkListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Code 0 opens the wireless settings and code 3 opens this app's details
                    // screen so the permission can be granted. Other codes only dismiss.
                    if (code == 0) {
                        // network
                        Intent intent;
                        // Before Honeycomb the wireless settings screen is started by explicit
                        // component name; from Honeycomb on, the settings action is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        } else {
                            intent = new Intent();
                            ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                            intent.setComponent(comp);
                            intent.setAction("android.intent.action.VIEW");
                        }
                        AppVersionInfo.startActivitySafely(activity, intent);
                    } else if (code == 3) {
                        // phone state not allowed
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI selects this app's own details page.
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * onBegin is called from onPreExecute before the probes start. onPrepare and onResult are
     * called from task results and dialog clicks, all on the main thread.
     */
    public interface LoginCallback {
        void onBegin();

        void onResult(boolean success);

        void onPrepare();
    }
}
