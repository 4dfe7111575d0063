/*
 * Keeps asset bytes by name and fetches each slot of a section through a Downloader, again every
 * ttl seconds. Each Fetch is posted to the task runner, reads the response into memory in handle
 * and posts fetched back to the task runner, which reschedules it and writes the bytes. write
 * bumps the version and tells a copy of the listeners only when the bytes changed. Every step of a
 * Fetch first checks it is still the fetches entry for its name, so a replaced or removed fetch
 * does nothing more.
 */
package com.obrorio.android.action;

import com.obrorio.android.ads.AdSlot;
import com.obrorio.android.assets.AssetStore;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.download.Downloader;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.params.ClientInfo;
import com.obrorio.android.params.DeviceInfo;
import com.obrorio.android.util.IoUtils;
import com.obrorio.android.util.TaskRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SDK's asset store: fetches each asset slot it is given (the config documents and the other
 * "assets"), again every ttl seconds, keeps the bytes by name and tells the asset's listeners,
 * on the task runner, when they change.
 */
public final class ActionProcessor implements AssetStore {
    private final Logger logger = Logger.getInstance().forOwner(this);
    private final DeviceInfo deviceInfo;
    private final Map<String, byte[]> assets = new HashMap<String, byte[]>();
    /**
     * Change count per asset: absent until the first write, then 1, 2, ... each time write stores
     * different bytes.
     */
    private final Map<String, Long> versions = new HashMap<String, Long>();
    private final Map<String, List<AssetListener>> listeners = new HashMap<String, List<AssetListener>>();
    /**
     * The current fetch per slot name; run, fetched and requestUpdate all go by this entry.
     */
    private final Map<String, Fetch> fetches = new HashMap<String, Fetch>();

    /** One slot's periodic fetch; a replaced fetch stops. */
    private final class Fetch implements Runnable, Downloader.StreamHandler {
        final String name;
        final String url;
        /**
         * Not final: process updates it when a slot keeps its url, and the new value applies when
         * fetched next schedules the fetch.
         */
        int ttl;
        final DownloadConfig download;
        Downloader downloader;

        Fetch(String name, String url, int ttl, DownloadConfig download) {
            this.name = name;
            this.url = url;
            this.ttl = ttl;
            this.download = download;
        }

        @Override
        public void run() {
            synchronized (ActionProcessor.this) {
                // A fetch that process has stopped or replaced is no longer the map's entry, so a
                // run already queued returns here instead of downloading.
                if (fetches.get(name) != this) {
                    return;
                }
                downloader = new Downloader(download);
                downloader.setHandler(this);
            }
            logger.debug("fetch " + name + " " + url);
            downloader.download(name, url, 0.0);
        }

        @Override
        public boolean handle(String id, InputStream stream) {
            byte[] data = null;
            // A null stream leaves data null: no bytes are written, but fetched still runs and
            // schedules the next fetch.
            if (stream != null) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = stream.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    data = out.toByteArray();
                } catch (IOException e) {
                    logger.error(e);
                    return false;
                } finally {
                    IoUtils.closeQuietly(stream);
                }
            }
            final byte[] fetched = data;
            // The bytes are handed back to the task runner, where fetched checks the entry and
            // schedules the next run.
            TaskRunner.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    fetched(Fetch.this, fetched);
                }
            });
            return true;
        }
    }

    public ActionProcessor(DeviceInfo deviceInfo, ClientInfo clientInfo) {
        this.deviceInfo = deviceInfo;
    }

    /** Starts fetching the section's slots; a slot whose url is unchanged keeps its schedule. */
    public synchronized void process(Map<String, AdSlot> section, DownloadConfig download) {
        for (Iterator<Map.Entry<String, Fetch>> it = fetches.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Fetch> e = it.next();
            if (!section.containsKey(e.getKey())) {
                stop(e.getValue());
                it.remove();
            }
        }
        for (Map.Entry<String, AdSlot> e : section.entrySet()) {
            AdSlot slot = e.getValue();
            String url = deviceInfo.buildUrl(slot.getUrlConfig());
            Fetch old = fetches.get(e.getKey());
            // A slot whose url builds empty starts no fetch and leaves any existing fetch for that
            // name in place.
            if (url.length() == 0) {
                continue;
            }
            // An unchanged url keeps the running schedule and only takes the new ttl; a changed
            // url stops the old fetch and starts a new one at once.
            if (old != null && old.url.equals(url)) {
                old.ttl = slot.getTtl();
                continue;
            }
            if (old != null) {
                stop(old);
            }
            // The slot's own download settings win; otherwise the config passed in is used.
            DownloadConfig config = slot.getDownloadConfig() != null ? slot.getDownloadConfig() : download;
            Fetch fetch = new Fetch(e.getKey(), url, slot.getTtl(), config);
            fetches.put(e.getKey(), fetch);
            TaskRunner.getInstance().post(fetch);
        }
    }

    private void stop(Fetch fetch) {
        // Cancels a run still queued and shuts down a download in progress; a result that still
        // arrives is dropped by the check in fetched.
        TaskRunner.getInstance().cancel(fetch);
        if (fetch.downloader != null) {
            fetch.downloader.shutdown();
        }
    }

    private void fetched(Fetch fetch, byte[] data) {
        synchronized (this) {
            if (fetches.get(fetch.name) != fetch) {
                return;
            }
            // With ttl 60 the fetch runs again 60000 ms later; ttl 0 fetches once. Cancelling
            // first keeps a run already pending, such as one from requestUpdate, from being queued
            // twice.
            if (fetch.ttl > 0) {
                TaskRunner.getInstance().cancel(fetch);
                TaskRunner.getInstance().postDelayed(fetch, fetch.ttl * 1000L);
            }
        }
        if (data != null) {
            write(fetch.name, data);
        }
    }

    @Override
    public synchronized void addListener(String name, AssetListener listener) {
        List<AssetListener> list = listeners.get(name);
        if (list == null) {
            list = new ArrayList<AssetListener>();
            listeners.put(name, list);
        }
        list.add(listener);
    }

    @Override
    public synchronized byte[] read(String name) {
        return assets.get(name);
    }

    /** Stores the bytes; when they differ from the stored ones the version grows and listeners hear of it. */
    @Override
    public void write(String name, byte[] data) {
        List<AssetListener> notify;
        synchronized (this) {
            // Equal bytes change nothing: no version bump and no notice.
            if (Arrays.equals(assets.get(name), data)) {
                return;
            }
            assets.put(name, data);
            Long version = versions.get(name);
            versions.put(name, version == null ? 1L : version + 1);
            List<AssetListener> list = listeners.get(name);
            // Listeners are copied under the lock and called after it is released, so they run
            // without the store's lock held.
            notify = list == null ? new ArrayList<AssetListener>() : new ArrayList<AssetListener>(list);
        }
        logger.debug("asset updated " + name);
        for (AssetListener listener : notify) {
            listener.onAssetUpdated(name);
        }
    }

    /** Fetches the asset again now. */
    @Override
    public synchronized void requestUpdate(String name) {
        Fetch fetch = fetches.get(name);
        if (fetch != null) {
            // Drops any scheduled run and queues one now; when it completes, fetched schedules the
            // next run after ttl again.
            TaskRunner.getInstance().cancel(fetch);
            TaskRunner.getInstance().post(fetch);
        }
    }

    @Override
    public synchronized Long getVersion(String name) {
        return versions.get(name);
    }
}
