package com.example.downloads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@link ProgressListener} of each download, keyed by its row id. Download threads read it
 * from their own threads, so the map is concurrent.
 */
public class DownloadRegistry {

    public static final Map<Long, ProgressListener> listeners =
            new ConcurrentHashMap<Long, ProgressListener>();

    /**
     * Autoboxes the id to match the Long keys; an id never registered is left as is.
     */
    public static void unregister(long id) {
        listeners.remove(id);
    }
}
