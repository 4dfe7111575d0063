/*
 * Holds the signed-in user in a process-wide Observable singleton. Reads go through an in-memory
 * User, loaded lazily from JSON in the user_info_store preferences. Each store or field update
 * rewrites that JSON, notifies observers and refreshes the verification views. Network calls run
 * as RequestTask subclasses: onStart on the main thread, the request in the background, then a
 * successful response's User is stored before onComplete is called.
 */
package com.rallavel.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.rallavel.fun.free.R;
import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ResponseUtils;
import com.dratazo.common.image.ImageLoader;
import com.dratazo.common.net.HttpClient.HttpResponse;
import com.dratazo.common.util.JsonUtil;
import com.dratazo.common.util.Logger;
import com.dratazo.model.User;
import com.rallavel.offers.MessageManager;
import com.rallavel.offers.VerificationViews;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class UserManager extends Observable {
    private static final UserManager instance = new UserManager();
    private UserInfoStore store;
    /**
     * Cached user; null until getUserInfo loads it or a store or field update sets it.
     */
    private User userInfo;

    private UserManager() {
        store = new UserInfoStore();
    }

    public static UserManager getInstance() {
        return instance;
    }

    /**
     * Runs on a new AsyncTask; the local copy changes only when the server reply counts as a
     * success.
     */
    public void submitUserField(Context context, String field, String value, RequestCallback callback) {
        new UserFieldTask(context, field, value, callback).execute(new Void[0]);
    }

    private class UserFieldTask extends RequestTask {
        private String key;
        private String value;

        UserFieldTask(Context context, String key, String value, RequestCallback callback) {
            super(context, callback);
            this.key = key;
            this.value = value;
        }

        protected HttpResponse request(Void... params) {
            HttpResponse response;
            // An empty key or value skips the network, and a null response is passed on to
            // handleResult and the callback.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                // inviter_id goes to the invite-tracking call instead of the generic field update.
                if ("inviter_id".equals(key)) {
                    response = RallaVelApi.trackInviter(context, value);
                } else {
                    response = RallaVelApi.updateAccountField(context, key, value);
                }
            } else {
                response = null;
            }
            return response;
        }

        @Override
        protected void handleResult(HttpResponse response) {
            if (ResponseUtils.isSuccess(response)) {
                // Updated before super.handleResult, so the callback already sees the new local
                // value.
                store.updateUserField(context, key, value);
                MessageManager.getInstance().scheduleRefresh();
            }
            super.handleResult(response);
        }
    }

    /**
     * Changes the local copy only; nothing is sent to the server.
     */
    public void updateUserField(Context context, String key, String value) {
        store.updateUserField(context, key, value);
        //刷新消息提示
        MessageManager.getInstance().scheduleRefresh();
    }

    public void saveUserInfo(Context context, User user) {
        store.storeUserInfo(context, user);
    }

    /**
     * Preferences are read only while the cache is null. If nothing valid is stored, null is
     * returned and the next call reads again.
     */
    public User getUserInfo(Context context) {
        if (userInfo == null) {
            userInfo = store.loadUserInfo(context);
        }
        return userInfo;
    }

    /**
     * Prefers the avatar URL, then the note field read as a local file path. Otherwise it cancels
     * any pending load for the view and sets the placeholder directly.
     */
    public void loadAvatar(Context context, User user, ImageView imageView) {
        if (user != null && !TextUtils.isEmpty(user.avatar)) {
            ImageLoader.load(context, user.avatar).placeholder(R.mipmap.ic_userhesd).into(imageView);
        } else if (user != null && !TextUtils.isEmpty(user.note)) {
            ImageLoader.load(context, new File(user.note)).placeholder(R.mipmap.ic_userhesd).into(imageView);
        } else {
            ImageLoader.cancelRequest(context, imageView);
            imageView.setImageDrawable(context.getResources().getDrawable(R.mipmap.ic_userhesd));
        }
    }

    /**
     * Calls registerAccount; a User in a successful reply is stored by RequestTask.handleResult.
     */
    public void fetchUserInfo(Context context, RequestCallback callback) {
        new RequestTask(context, callback) {
            @Override
            protected HttpResponse request(Void... params) {
                return RallaVelApi.registerAccount(context);
            }
        }.execute(new Void[0]);
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
        observer.update(this, null);
    }

    public void fetchStatus(Context context, RequestCallback callback) {
        new RequestTask(context, callback) {
            @Override
            protected HttpResponse request(Void... params) {
                return RallaVelApi.fetchAccountInfo(context);
            }
        }.execute(new Void[0]);
    }

    abstract class RequestTask extends AsyncTask {
        protected Context context;
        protected RequestCallback callback;

        RequestTask(Context context, RequestCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return request((Void[]) params);
        }

        protected abstract HttpResponse request(Void... params);

        @Override
        protected void onPostExecute(Object object) {
            handleResult((HttpResponse) object);
        }

        /**
         * Only a successful response whose data is a User is stored; the callback is called for
         * success and failure alike.
         */
        protected void handleResult(HttpResponse response) {
            if (ResponseUtils.isSuccess(response)) {
                Object data = ResponseUtils.getData(response);
                if (data instanceof User) {
                    store.storeUserInfo(context, (User) data);
                }
            }
            if (callback != null) {
                callback.onComplete(response);
            }
        }
    }

    private class UserInfoStore {
        /**
         * Returns null when nothing is stored or the JSON does not parse to a User.
         */
        User loadUserInfo(Context context) {
            String json = context.getSharedPreferences("user_info_store", Context.MODE_PRIVATE).getString("user_info", null);
            Object object = JsonUtil.fromJson(User.class, json);
            if (object instanceof User) {
                return (User)object;
            }
            return null;
        }

        /**
         * Sets the cache before writing, so observers notified below read the new user.
         */
        void storeUserInfo(Context context, User userInfo) {
            UserManager.this.userInfo = userInfo;
            SharedPreferences prefs = context.getSharedPreferences("user_info_store", Context.MODE_PRIVATE);
            String json = JsonUtil.toJson(userInfo);
            prefs.edit().putString("user_info", json).commit();
            setChanged();
            notifyObservers();

            VerificationViews.getInstance().refreshVisibilityAsync(context);
        }

        /**
         * Merges one key into the stored JSON, starting from an empty object when none is stored.
         * For example, {"id":"7"} with key nick and value A becomes {"id":"7","nick":"A"}. If the
         * stored text cannot be parsed, it is written back as it was, and observers are still
         * notified.
         */
        void updateUserField(Context context, String key, String value) {
            SharedPreferences prefs = context.getSharedPreferences("user_info_store", Context.MODE_PRIVATE);
            String json = prefs.getString("user_info", null);
            try {
                JSONObject object;
                if (TextUtils.isEmpty(json)) {
                    object = new JSONObject();
                } else {
                    object = new JSONObject(json);
                }
                object.put(key, value);
                json = object.toString();
                Object userObject = JsonUtil.fromJson(User.class, json);
                if (userObject instanceof User) {
                    // The cache is replaced only when the merged JSON parses back into a User.
                    userInfo = (User)userObject;
                }
            } catch(Exception e) {
                Logger.error("UserInfoHelper", "updateUserInfo", e);
            }
            prefs.edit().putString("user_info", json).commit();
            setChanged();
            notifyObservers();

            VerificationViews.getInstance().refreshVisibilityAsync(context);
        }
    }

    /**
     * onStart and onComplete run on the main thread, from the task's pre- and post-execute steps.
     * onComplete can receive null when UserFieldTask skipped the request.
     */
    public interface RequestCallback {
        void onStart();

        void onComplete(HttpResponse response);
    }
}
