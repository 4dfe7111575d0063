/*
 * Holds one adapter per offer type for the app and routes offer commands to them. openOffer parses
 * a command, and for command "6" with a supported type it calls initOffer. initOffer creates the
 * adapter through OfferFactory on first use, caches it and initializes it, and showOffer later
 * reads the same cache. Static hooks pass activity lifecycle events to the SDKs that need them.
 * Two AsyncTasks submit the daily sign and daily share requests behind a progress dialog and
 * schedule a message refresh on success.
 */
package com.dratazo.rallavel.thirdoffer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.rallavel.fun.free.R;
import com.supersonic.c.e.q;
import com.tapjoy.Tapjoy;
import com.obrorio.android.ObroRioSdk;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.net.HttpClient;
import com.dratazo.common.util.CommandUtil;
import com.rallavel.offers.MessageManager;

import java.util.HashMap;
import java.util.Map;

public class OfferManager {

    /**
     * Keyed by type string, filled only by initOffer and emptied by clearOffers; after a clear,
     * showOffer toasts the not-supported error until initOffer runs again.
     */
    private Map<String, Offer> offers = new HashMap<String, Offer>();
    /**
     * One task of each kind is tracked; starting a new one cancels the previous one.
     */
    private DailySignTask dailySignTask;
    private DailyShareTask dailyShareTask;

    private static final OfferManager instance = new OfferManager();

    private OfferManager(){}

    public static OfferManager getInstance() {
        return instance;
    }

    /**
     * Returns false for an empty code, a code splitCommand cannot split, or a "6" command with the
     * wrong part count or an unsupported type; for example, parts ["6", "tapjoy"] return
     * initOffer's result.
     */
    public boolean openOffer(Activity activity, String customerId, String codeStr) {
        if (!TextUtils.isEmpty(codeStr)) {
            String[] parts = CommandUtil.splitCommand(codeStr);
            if (parts != null) {
                if (TextUtils.equals(parts[0], "6")) {
                    if (parts.length == 2 && OfferFactory.isSupported(parts[1])) {
                        return initOffer(parts[1], activity, customerId);
                    }
                } else {
                    // commands other than "6" are not offer commands and count as handled
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param type one of the types accepted by OfferFactory#isSupported
     * @param customerId the user's identifier passed to the offer SDK
     */
    public boolean initOffer(String type, Activity activity, String customerId) {
        boolean success = false;
        // All three inputs are required; an empty customerId returns false without creating or
        // touching any adapter.
        if (!TextUtils.isEmpty(type) && activity != null && !TextUtils.isEmpty(customerId)) {
            Offer offer = offers.get(type);
            if (offer == null) {
                offer = OfferFactory.create(type);
                if (offer != null) {
                    offers.put(type, offer);
                }
            }
            // initialize runs on every call, even for a cached adapter, so each adapter has to
            // handle repeated initialization with a new activity.
            if (offer != null) {
                offer.initialize(activity, customerId);
            }
            success = offer != null;
        }
        return success;
    }

    public void showOffer(Context context, String type) {
        Offer offer = offers.get(type);
        if (offer != null) {
            offer.show();
        } else {
            // The type is inserted into the format string, so the toast names the type that was
            // never initialized or is unsupported.
            Toast.makeText(context, String.format(context.getString(R.string.offer_not_support_error), type), Toast.LENGTH_SHORT).show();
        }
    }

    public void clearOffers() {
        offers.clear();
    }

    /**
     * onResume and onPause belong in the host activity's matching callbacks; onPause calls
     * ObroRioSdk.close after the attach done in onResume.
     */
    public static void onResume(Activity activity) {
        q.a().onResume(activity);
        ObroRioSdk.attachActivity(activity);
    }

    public static void onPause(Activity activity) {
        q.a().onPause(activity);
        ObroRioSdk.close();
    }

    /**
     * Call onStart and onStopTapjoy from the host's onStart and onStop so that Tapjoy sees each
     * activity start and stop.
     */
    public static void onStart(final Activity activity) {
        Tapjoy.onActivityStart(activity);
    }

    public static void onStopTapjoy(final Activity activity) {
        Tapjoy.onActivityStop(activity);
    }

    public void startDailySign(Context context) {
        // With cancel(true), AsyncTask calls the old task's onCancelled instead of onPostExecute,
        // and that method dismisses the old dialog.
        if (dailySignTask != null) {
            dailySignTask.cancel(true);
        }
        dailySignTask = new DailySignTask(context);
        dailySignTask.execute();
    }

    public void startDailyShare(Context context, OnShareCompleteListener listener) {
        if (dailyShareTask != null) {
            dailyShareTask.cancel(true);
        }
        dailyShareTask = new DailyShareTask(context, listener);
        dailyShareTask.execute();
    }

    public interface OnShareCompleteListener {
        void onComplete();
    }

    /**
     * onPreExecute shows a dialog on the UI thread, doInBackground submits the share off it, and
     * onPostExecute dismisses the dialog and reports the result.
     */
    private class DailyShareTask extends AsyncTask<Void, Void, HttpClient.HttpResponse> {
        private Context context;
        private ProgressDialog progressDialog;
        private OnShareCompleteListener callback;
        DailyShareTask(Context context, OnShareCompleteListener callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.daily_sign));
            progressDialog.show();
        }

        /**
         * The listener is notified on cancel too, so a caller waiting for onComplete is released
         * whether the share finished or was replaced.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (callback != null) {
                callback.onComplete();
            }
        }

        protected HttpClient.HttpResponse doShare(Void... params) {
            return RallaVelApi.submitDailyShare(context);
        }

        @Override
        protected HttpClient.HttpResponse doInBackground(Void... params) {
            return doShare(params);
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResponse response) {
            handleShareResult(response);
        }

        protected void handleShareResult(HttpClient.HttpResponse response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (ResponseUtils.isSuccess(response)) {
                MessageManager.getInstance().scheduleRefresh();
            }
            // onComplete fires on both success and failure; only success schedules the refresh.
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    private class DailySignTask extends AsyncTask<Void, Void, HttpClient.HttpResponse> {

        private Context context;
        private ProgressDialog progressDialog;
        DailySignTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getResources().getString(R.string.daily_sign));
            progressDialog.show();
        }

        /**
         * Unlike the share task, cancellation only dismisses the dialog, since this task has no
         * listener to notify.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        protected HttpClient.HttpResponse doSignIn(Void... params) {
            return RallaVelApi.submitDailySign(context);
        }

        @Override
        protected HttpClient.HttpResponse doInBackground(Void... params) {
            return doSignIn(params);
        }

        @Override
        protected void onPostExecute(HttpClient.HttpResponse response) {
            handleSignResult(response);
        }

        /**
         * Three outcomes: success schedules a refresh, response code 400 shows
         * daily_sign_error_signed, and any other failure shows daily_sign_error.
         */
        protected void handleSignResult(HttpClient.HttpResponse response) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (ResponseUtils.isSuccess(response)) {
                MessageManager.getInstance().scheduleRefresh();
            } else if (ResponseUtils.getCode(response) == 400) {
                Toast.makeText(context, R.string.daily_sign_error_signed, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.daily_sign_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
