package com.obrorio.android.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.IoUtils;
import com.obrorio.android.video.VideoTrailerData;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps the offers' video trailers in a local cache: fetches the configured ones ahead of time,
 * names the cached ones (the "video" URL info) and plays a trailer on request.
 */
public final class UrlLoader {
    /** Extra data that comes with a view message. */
    public static final class EventPayload {
    }

    private final Logger logger = Logger.getInstance().forOwner(this);
    private final Context context;
    private final ConfigFetcher fetcher;
    private final File dir;
    private final Set<String> cached = new HashSet<String>();

    public UrlLoader(Activity activity, ConfigFetcher fetcher) {
        this.context = activity.getApplicationContext();
        this.fetcher = fetcher;
        // The system may clear the cache directory. Trailers removed that way are fetched again on
        // the next load.
        this.dir = new File(activity.getCacheDir(), "obrorio_video");
    }

    private File fileOf(String url) {
        return new File(dir, IoUtils.toFileName(url));
    }

    /** Fetches each configured trailer that is not cached yet. */
    public void setUrlInfos(Set trailers) {
        for (Iterator it = trailers.iterator(); it.hasNext(); ) {
            String url = ((VideoTrailerData) it.next()).getUrl();
            // Empty urls are skipped; a null url throws NullPointerException.
            if (url.length() > 0) {
                // Prefetch only: nothing is played and there is no vic.
                load(url, null, false);
            }
        }
    }

    /** The urls of the cached trailers. */
    public synchronized Set getKeys() {
        // Returns a copy, so callers can iterate it while fetch callbacks add to the set.
        return new HashSet<String>(cached);
    }

    /** Fetches the trailer if it is not cached, then plays it when asked to. */
    public void load(String url, String vic, final boolean play) {
        logger.debug("load " + url + " for " + vic);
        File file = fileOf(url);
        // An existing file counts as cached. The fetcher only renames complete downloads into
        // place.
        if (file.exists()) {
            synchronized (this) {
                // The set fills lazily: a file left from an earlier run is listed only once it is
                // loaded again.
                cached.add(url);
            }
            if (play) {
                play(file);
            }
            return;
        }
        // Creates the directory before fetching, because the .tmp file is written beside the
        // target.
        dir.mkdirs();
        fetcher.fetch(url, file, new ConfigFetcher.Callback() {
            @Override
            public void onFetched(String fetchedUrl, File fetched) {
                // Runs on the download thread, hence the lock shared with getKeys and load.
                synchronized (UrlLoader.this) {
                    cached.add(fetchedUrl);
                }
                if (play) {
                    play(fetched);
                }
            }
        });
    }

    private void play(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "video/*");
        // Needed because the start comes from the application context, not an activity; without
        // the flag startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
