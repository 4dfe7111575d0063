/*
 * Implements the view hub. Activity start and destroy notices are posted to the task runner and
 * delivered there to a snapshot of the registered activity callbacks. JSON from the views goes to
 * the view request dispatched most recently, or is logged as a warning when there is none. The
 * view callbacks from getCallbacks post tasks to the main-thread handler, each carrying the shared
 * ref, while execute, forwardCall and removeEvent keep the messages map. The callbacks list, the
 * messages map and the request are all guarded by the hub's own lock.
 */
package com.obrorio.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.monitor.ViewHub;
import com.obrorio.android.net.UrlLoader;
import com.obrorio.android.util.TaskRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * The SDK's view hub behind PendingViewManager. Activity notices reach the registered callbacks
 * on the task runner; messages for the views are kept by name until removed.
 */
final class Hub implements ViewHub {
    /**
     * Holder through which the posted main-thread tasks reach the hub; its field is not final, so
     * a task works with whatever hub the holder points to when it runs.
     */
    static final class Ref {
        Hub hub;

        Ref(Hub hub) {
            this.hub = hub;
        }
    }

    private final Logger logger = Logger.getInstance().forOwner(this);
    private final ArrayList<ActivityCallbacks> callbacks = new ArrayList<ActivityCallbacks>();
    /**
     * Message names to payloads in insertion order; a plain message is stored with a null payload,
     * and putting a name again replaces its payload but keeps its position.
     */
    private final LinkedHashMap<String, String> messages = new LinkedHashMap<String, String>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Ref ref = new Ref(this);
    private final UrlLoader urlLoader;
    private ViewRequest request;

    Hub(UrlLoader urlLoader) {
        this.urlLoader = urlLoader;
    }

    /**
     * Copies the list under the lock so the posted notices can call each callback without holding
     * it, and a callback added or removed meanwhile does not disturb the loop.
     */
    private synchronized ArrayList<ActivityCallbacks> snapshot() {
        return new ArrayList<ActivityCallbacks>(callbacks);
    }

    @Override
    public ViewCallbacks getCallbacks() {
        return viewCallbacks;
    }

    /** Reports that the activity has closed. */
    @Override
    public void activityDestroyed(final Activity activity) {
        TaskRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (ActivityCallbacks c : snapshot()) {
                    c.onActivityDestroyed(activity);
                }
            }
        });
    }

    /** Reports that an activity of the class has started. */
    @Override
    public void activityStarted(final Class activityClass) {
        TaskRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (ActivityCallbacks c : snapshot()) {
                    c.onActivityStarted(activityClass);
                }
            }
        });
    }

    @Override
    public synchronized void addCallbacks(ActivityCallbacks c) {
        callbacks.add(c);
    }

    @Override
    public synchronized void removeCallbacks(ActivityCallbacks c) {
        callbacks.remove(c);
    }

    @Override
    public synchronized void dispatchRequest(ViewRequest request) {
        // Only one request is kept: a later dispatch replaces the earlier one, and handleJson sees
        // the latest.
        this.request = request;
    }

    @Override
    public void handleJson(JSONObject json) {
        ViewRequest current;
        // The request is read under the lock but called outside it, so onIssued runs without the
        // hub's lock held.
        synchronized (this) {
            current = request;
        }
        if (current != null) {
            current.onIssued(json);
        } else {
            logger.warn("no listener for " + json);
        }
    }

    final synchronized void execute(String name) {
        logger.debug("show message " + name);
        messages.put(name, null);
    }

    final synchronized void forwardCall(String eventName, String payload, boolean persistent) {
        logger.debug("show " + eventName + " = " + payload + (persistent ? " (persistent)" : ""));
        messages.put(eventName, payload);
    }

    final synchronized void removeEvent(String eventName) {
        messages.remove(eventName);
    }

    private final ViewCallbacks viewCallbacks = new ViewCallbacks() {
        @Override
        public void showMessage(String data) {
            handler.post(new ExecuteTask(ref, data));
        }

        @Override
        public void showPayloadMessage(String data, UrlLoader.EventPayload payload) {
            handler.post(new ExecuteTask(ref, data));
        }

        @Override
        public void showPair(String key, String value, boolean persistent) {
            handler.post(new ForwardCallTask(ref, key, value, persistent));
        }

        @Override
        public void hideMessage(String data) {
            handler.post(new RemoveEventTask(ref, data));
        }

        @Override
        public void clearMessage(String data) {
            handler.post(new RemoveEventTask(ref, data));
        }
    };
}
