/*
 * Polls one channel URL at a time and hands each returned message to its subscribers by name.
 * apply() builds the URL with sid and app_id, replaces any current Poll and posts it to
 * TaskRunner. Poll.run downloads the URL, and handle() reads the body and posts received() back to
 * the runner. received() schedules the same Poll again after its interval, then publishes each
 * element of the array on Builder. The poll field is the shared state: a Poll that is no longer
 * current stops at run() or at received(), so a replaced URL does not schedule itself again.
 */
package com.obrorio.android.storage;

import com.obrorio.android.combus.CombusConfig;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.download.Downloader;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.messaging.bus.MessageBus;
import com.obrorio.android.params.MessageListener;
import com.obrorio.android.session.IdStore;
import com.obrorio.android.util.IoUtils;
import com.obrorio.android.util.TaskRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client of the server's message channel ("combus"): it polls the channel url with the
 * user's sid and app_id every poll_interval seconds and hands each message
 * ({"name": ..., "json": {...}}) of the returned array to the bus, on the task runner.
 */
public final class DataStorage {
    /** The bus the channel's messages are published on. */
    public static final class Builder implements MessageBus {
        /**
         * Listeners per action name, in subscribe order; a listener subscribed twice gets each
         * message twice.
         */
        private final Map<String, List<MessageListener>> listeners = new HashMap<String, List<MessageListener>>();

        @Override
        public synchronized void subscribe(String action, MessageListener listener) {
            List<MessageListener> list = listeners.get(action);
            if (list == null) {
                list = new ArrayList<MessageListener>();
                listeners.put(action, list);
            }
            list.add(listener);
        }

        void publish(String action, JSONObject json) {
            List<MessageListener> list;
            synchronized (this) {
                // The list is copied under the lock and called outside it, so a listener may
                // subscribe during delivery; new subscribers get only later messages. An action
                // with no subscribers is dropped.
                list = listeners.get(action) == null ? new ArrayList<MessageListener>() : new ArrayList<MessageListener>(listeners.get(action));
            }
            for (MessageListener listener : list) {
                listener.onMessage(action, json);
            }
        }
    }

    private final Logger logger = Logger.getInstance().forOwner(this);
    private Builder builder;
    private Poll poll;

    /** One channel url's polling; a replaced poll stops. */
    private final class Poll implements Runnable, Downloader.StreamHandler {
        final String url;
        final long interval;
        /**
         * The poll interval in milliseconds.
         */
        final DownloadConfig download;

        Poll(String url, long interval, DownloadConfig download) {
            this.url = url;
            this.interval = interval;
            this.download = download;
        }

        @Override
        public void run() {
            synchronized (DataStorage.this) {
                // A Poll that was replaced or cancelled after being queued returns here without
                // downloading.
                if (poll != this) {
                    return;
                }
            }
            Downloader downloader = new Downloader(download);
            downloader.setHandler(this);
            downloader.download("combus", url, 0.0);
        }

        @Override
        public boolean handle(String id, InputStream stream) {
            String body = null;
            // A null stream still posts received() with a null body, so polling goes on at the
            // interval with nothing published.
            if (stream != null) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = stream.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    body = out.toString("UTF-8");
                } catch (IOException e) {
                    logger.error(e);
                    return false;
                } finally {
                    IoUtils.closeQuietly(stream);
                }
            }
            final String messages = body;
            // Hands the body to the TaskRunner, so received() and the next schedule run there and
            // not on the download's thread.
            TaskRunner.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    received(Poll.this, messages);
                }
            });
            return true;
        }
    }

    public synchronized void setBuilder(Builder builder) {
        this.builder = builder;
    }

    /** Polls the configured channel for these ids; without a channel url it stops polling. */
    public synchronized void apply(IdStore ids, CombusConfig combus, DownloadConfig download) {
        String url = combus.getUrl();
        if (url.length() > 0) {
            url = url + (url.indexOf('?') < 0 ? '?' : '&') + "sid=" + encode(ids.getSid()) + "&app_id=" + encode(ids.getAppId());
        }
        // Same channel and ids: the running Poll is kept, so a change to the interval or download
        // config alone does not restart it.
        if (poll != null && poll.url.equals(url)) {
            return;
        }
        if (poll != null) {
            // Cancels and clears the old Poll, so its pending run or an in-flight received() finds
            // it stale.
            TaskRunner.getInstance().cancel(poll);
            poll = null;
        }
        if (url.length() > 0) {
            // poll_interval is in seconds, so 30 gives 30000 ms. The first download is posted
            // right away, without delay.
            poll = new Poll(url, combus.getPollInterval() * 1000L, download);
            TaskRunner.getInstance().post(poll);
        }
    }

    private void received(Poll from, String body) {
        Builder bus;
        synchronized (this) {
            if (poll != from) {
                return;
            }
            // Any pending run is cancelled before the next is scheduled. Scheduling happens before
            // parsing, so a bad body does not stop the polling.
            TaskRunner.getInstance().cancel(from);
            TaskRunner.getInstance().postDelayed(from, from.interval);
            // The bus is read under the lock and published to outside it.
            bus = builder;
        }
        if (body == null || body.trim().length() == 0 || bus == null) {
            return;
        }
        try {
            JSONArray list = new JSONArray(body);
            for (int i = 0; i < list.length(); i++) {
                // An element that is not an object or has no "name" throws; the rest of this body
                // is skipped, and earlier messages are already published.
                JSONObject message = list.getJSONObject(i);
                logger.debug("message " + message.optString("name"));
                // A missing or non-object "json" becomes an empty object, so listeners never get
                // null.
                bus.publish(message.getString("name"), message.optJSONObject("json") == null ? new JSONObject() : message.getJSONObject("json"));
            }
        } catch (JSONException e) {
            logger.error(e);
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
