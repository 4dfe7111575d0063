/*
 * Loads newbie task progress from the server and shows its popup through DialogHelper. A lazily
 * created singleton keeps the application context and preferences, plus a weak reference to the
 * latest caller, used only for a loading dialog. loadData cancels any earlier LoadTask and starts
 * a new one. On success the result becomes config and either the full popup or a tip is shown.
 * reloadIfBalanceChanged reloads when the user's balance string changes while tasks are
 * unfinished.
 */
package com.rallavel.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.rallavel.fun.free.R;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.rallavel.AppPreferences;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.DialogUtil;
import com.dratazo.common.util.ThreadUtil;
import com.dratazo.model.TaskProgress;
import com.dratazo.model.User;

import java.lang.ref.WeakReference;

public class NewbieManager {
    private static NewbieManager instance;
    
    private Context context;
    private TaskProgress config;
    private String lastBalance;
    private LoadTask loadTask;
    private AppPreferences appPreferences;
    // The latest caller, held weakly: the singleton itself keeps only the application context.
    private WeakReference<Context> caller;
    
    /**
     * Each call replaces caller with the given context, even when the instance already exists.
     */
    public static NewbieManager getInstance(Context context) {
        if (instance == null) {
            instance = new NewbieManager(context);
        }
        instance.caller = new WeakReference<Context>(context);
        
        return instance;
    }
    
    private NewbieManager(Context context) {
        this.context = context.getApplicationContext();
        this.appPreferences = new AppPreferences(this.context);
    }
    
    public void loadData(boolean showLoading) {
        // Skips the request only when config exists, finished is not 0 and no loading was asked
        // for. Example: finished 1 with showLoading false does nothing.
        if (config == null || config.finished == 0 || showLoading) {
            cancelLoad();
            // The caller's activity, while it lives, shows the loading dialog.
            loadTask = new LoadTask(caller.get() != null ? caller.get() : context, showLoading);
            loadTask.execute();
        }
    }
    
    /**
     * cancel(true) keeps onPostExecute from running for the older task, so only the latest result
     * is applied.
     */
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
    
    private class LoadTask extends AsyncTask<Void, Void, HttpResponse> {
        private boolean force;
        private ProgressDialog progressDialog;
        private WeakReference<Context> contextRef;
        
        public LoadTask(Context context, boolean force) {
            contextRef = new WeakReference<Context>(context);
            this.force = force;
        } 
        
        @Override
        protected void onPreExecute() {
            Context c = contextRef.get();
            // A dialog appears only for a forced load from an Activity; the application-context
            // fallback shows none.
            if (c instanceof Activity && force) {
                progressDialog = new ProgressDialog(c);
                progressDialog.setMessage(c.getResources().getString(R.string.newbie_loading));
                DialogUtil.showDialog(progressDialog, (Activity) c);
            }
        }
        
        @Override
        protected HttpResponse doInBackground(Void... params) {
            HttpResponse result = null;
            
            if (contextRef != null) {
                Context c = contextRef.get();
                // If the context has been collected, null goes on to applyResult.
                if (c != null) {
                    result = RallaVelApi.fetchNewbieStatus(c);
                }
            }
            
            return result;
        }

        protected void onPostExecute(HttpResponse result) {
            applyResult(result);
        }
        
        protected void applyResult(HttpResponse result) {
            if (progressDialog != null) {
                DialogUtil.dismiss(progressDialog);
            }
            
            if (ResponseUtils.isSuccess(result)) {
                TaskProgress config = (TaskProgress) ResponseUtils.getData(result);
                if (config != null) {
                    setConfig(config);
                    // A forced load always shows the full popup. Otherwise the full popup shows
                    // only if it was never marked shown, else the tip.
                    if (force) {
                        showDialog();
                    } else {
                        showDialogOrTip();
                    }
                }
            }
        }
    }
    
    public void setConfig(TaskProgress config) {
        this.config = config;
    }
    
    private void showDialogOrTip() {
        if (!appPreferences.isNewBieDialogShown()) {
            showDialog();
        } else {
            showTipDialog();
        }
    }
    
    public void showDialog() {
        if (config != null) {
            // The shown flag is set only when showPopup reports true.
            if (DialogHelper.getInstance().showPopup(context, config, false)) {
                // Show dialog only once
                appPreferences.setNewBieDialogShown(true);
            }
        }
    }
    
    public void showTipDialog() {
        // The tip appears only while finished is 0.
        if (config != null && config.finished == 0) {
            if (DialogHelper.getInstance().showPopup(context, config, true)) {
                // Show dialog only once
                appPreferences.setNewBieDialogShown(true);
            }
        }
    }
    
    public void reloadIfBalanceChanged() {
        // Posted to the UI thread, so loadData starts its AsyncTask there, as AsyncTask requires.
        ThreadUtil.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                User user = UserManager.getInstance().getUserInfo(context);
                
                if (user != null) {
                    //If unchanged, no need to reload
                    if (!TextUtils.equals(lastBalance, user.balance)) {
                        if (config != null && config.finished == 0) {
                            loadData(false); 
                        }
                    }
                    
                    // Updated even when no reload happened, so only a real change triggers the
                    // next one.
                    lastBalance = user.balance;
                }
            }
        });
    }
}
