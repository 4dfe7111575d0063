/*
 * Fetches update information from the server on a background task tied to an activity. It then
 * stores that information, records for RateManager whether an update is pending, and may show the
 * update dialog. The activity is held through weak references so the running task does not keep it
 * alive, and results are applied only while it is present and not finishing. The last fetched info
 * is kept in a static field shared by all instances and is also written as JSON to a file under
 * the app's files directory.
 */
package com.rallavel.offers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.rallavel.fun.free.R;
import com.rallavel.control.DialogHelper;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.rallavel.AppPreferences;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.AppVersionInfo;
import com.dratazo.common.util.FileUtil;
import com.dratazo.common.util.JsonUtil;
import com.dratazo.model.UpdateInfo;

import java.io.File;
import java.lang.ref.WeakReference;

public class UpdateChecker {

    WeakReference<Activity> activityRef;
    WeakReference<Context> contextRef;
    /**
     * Stays null until a check succeeds while the activity is alive; after that it holds the most
     * recent result process-wide.
     */
    static UpdateInfo updateInfo;

    static String APK_NAME_FORMAT = "%s_%s.apk";

    public static UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    public UpdateChecker(Activity activity) {
        activityRef = new WeakReference<>(activity);
        contextRef = new WeakReference<>(activity);
    }

    private boolean isActivityAlive() {
        if (activityRef != null && activityRef.get() != null
                && !activityRef.get().isFinishing()) {
            return true;
        }

        return false;
    }

    /**
     * Each call runs a fresh task. Passing true skips the progress dialog, and for an optional
     * update it limits the dialog to the first time one is shown.
     */
    public void checkUpdate(boolean notShowProgressDialog) {
        // fetchUpdateInfo
        new UpdateTask(notShowProgressDialog).execute();
    }

    private class UpdateTask extends AsyncTask<Void, Void, HttpResponse> {

        /**
         * True means no progress dialog.
         */
        private boolean notShowProgressDialog = false;
        private ProgressDialog progressDialog;

        public UpdateTask(boolean notShowProgressDialog) {
            this.notShowProgressDialog = notShowProgressDialog;
        }

        @Override
        protected void onPreExecute() {
            // 显示进度条
            if (!notShowProgressDialog) {
                // Created on the UI thread before the request starts and dismissed at the end of
                // handleUpdateResult.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(activityRef.get());
                    progressDialog.setMessage(activityRef.get().getString(
                            R.string.check_update));
                }
                progressDialog.show();
            }

            super.onPreExecute();
        }

        @Override
        protected HttpResponse doInBackground(Void... params) {
            return fetchUpdateInfo(params);
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
            handleUpdateResult(response);
        }

        protected HttpResponse fetchUpdateInfo(Void... params) {
            return RallaVelApi.fetchAppUpdate(activityRef.get());
        }

        protected void handleUpdateResult(HttpResponse response) {
            // Nothing is stored or shown if the request failed or the activity is gone or
            // finishing; the progress dialog is still dismissed below.
            if (ResponseUtils.isSuccess(response) && isActivityAlive()) {
                updateInfo = (UpdateInfo) ResponseUtils.getData(response);
                saveUpdateInfo(activityRef.get(),
                        JsonUtil.toJson(updateInfo).toString());
                int versionCode = AppVersionInfo
                        .getVersionCode(activityRef.get());
                RateManager rateManager = new RateManager(
                        activityRef.get());
                // A higher server version code sets the pending-update flag, and anything else
                // clears it. Example: installed 12, server 13 sets the flag and a dialog is
                // considered; installed 13, server 13 clears it.
                if (versionCode < updateInfo.versionCode) {
                    rateManager
                            .setNeedUpdateOnGooglePlay(true);
                    if (updateInfo.force) {
                        DialogHelper.getInstance().showUpdateDialog(
                                activityRef.get());
                    } else {
                        AppPreferences appPreferences = new AppPreferences(activityRef.get());
                        // An optional update is shown if one was never shown before, or if this
                        // check displayed a progress dialog. A forced update is shown on every
                        // check.
                        if (!appPreferences.hasShownUpdate() || !notShowProgressDialog) {
                            DialogHelper.getInstance().showUpdateDialog(
                                    activityRef.get());
                            appPreferences.setHasShownUpdate(true);
                        }
                    }
                } else {
                    rateManager
                            .setNeedUpdateOnGooglePlay(false);
                }
            }

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            super.onPostExecute(response);
        }
    }

    public static void saveUpdateInfo(Context context, String jsString) {
        File file = getUpdateInfoFile(context);
        FileUtil.writeText(file, jsString);
    }

    private static File getUpdateInfoFile(Context context) {
        // The file and its parent directory share one name under getFilesDir(), and ensureFile
        // runs before each write.
        File dir = new File(context.getFilesDir(), "_update_info_file");
        File updateFile = new File(dir, "_update_info_file");
        FileUtil.ensureFile(updateFile);
        return updateFile;
    }

}
