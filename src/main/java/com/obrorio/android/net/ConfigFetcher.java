/*
 * Downloads a url into a given file. Each fetch builds a Downloader from the settings last passed
 * to configure, or from a DownloadConfig built from null before that. The handler streams the body
 * into a ".tmp" file beside the target, renames it over the target and only then calls the
 * callback, so the target appears only when complete.
 */
package com.obrorio.android.net;

import com.obrorio.android.ads.AdConfig;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.download.Downloader;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.params.ConnectionInfo;
import com.obrorio.android.params.DeviceInfo;
import com.obrorio.android.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches files (the video trailers) into a local file with the retry settings it was configured
 * with, resuming interrupted downloads.
 */
public final class ConfigFetcher {
    public interface Callback {
        void onFetched(String url, File file);
    }

    private final Logger logger = Logger.getInstance().forOwner(this);
    private final ConnectionInfo connectionInfo;
    private DownloadConfig downloadConfig = new DownloadConfig(null);

    public ConfigFetcher(DeviceInfo deviceInfo, ConnectionInfo connectionInfo, String connectionKey) {
        this.connectionInfo = connectionInfo;
        logger.debug("connection " + connectionKey);
    }

    public synchronized void configure(AdConfig adConfig, DownloadConfig downloadConfig) {
        // fetch reads this field under the same lock, so a fetch started later uses the new
        // settings while one already running keeps the old.
        this.downloadConfig = downloadConfig.copy();
    }

    /** Downloads the url into the file, then calls back (on the download thread). */
    public void fetch(final String url, final File file, final Callback callback) {
        DownloadConfig config;
        synchronized (this) {
            config = downloadConfig;
        }
        logger.debug("fetch " + url + " over " + connectionInfo.connectionKey());
        final Downloader downloader = new Downloader(config);
        // An interrupted download resumes from the partial file kept beside the target.
        downloader.setPartialFile(file.getParentFile());
        downloader.setHandler(new Downloader.StreamHandler() {
            @Override
            public boolean handle(String id, InputStream stream) {
                // With no stream nothing is written and the callback is not called.
                if (stream == null) {
                    logger.warn("unable to fetch " + url);
                    return false;
                }
                File temp = new File(file.getPath() + ".tmp");
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(temp);
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = stream.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    logger.error(e);
                    return false;
                } finally {
                    IoUtils.closeQuietly(out);
                    IoUtils.closeQuietly(stream);
                }
                // A failed rename returns false and leaves the ".tmp" file in place; the callback
                // runs only after the complete file has its final name.
                if (!temp.renameTo(file)) {
                    return false;
                }
                callback.onFetched(url, file);
                return true;
            }
        });
        // The url doubles as the download id passed back to handle.
        downloader.download(url, url, 0.0);
    }
}
