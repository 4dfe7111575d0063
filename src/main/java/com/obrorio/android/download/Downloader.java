package com.obrorio.android.download;

import com.obrorio.android.download.Transport.TransportException;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.IoUtils;
import com.obrorio.android.util.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Reliable downloader with retry logic
 *
 * <p>Downloader can be called in any time. It will execute in separate background thread</p>
 *
 * <p>Exact functions are:</p>
 * <ul>
 * <li>Configure retry logic</li>
 * <li>Handle exceptions while downloading</li>
 * <li>Configure http timeouts</li>
 * </ul>
 *
 */
public final class Downloader {

    public interface StreamHandler {
        boolean handle(String downloadId, InputStream stream)
                ;
    }

    private boolean cancelled;
    private StreamHandler handler;
    private DownloadConfig config;
    private File partialFile;
    private final Set<Transport> transports = new HashSet<Transport>();
    
    // -- logging --
    Logger logger = Logger.getInstance()
            .forObject(this);

    /**
     * Create instance of Downloader with various configurations.
     *
     *
     * @param config configuration for timeouts and retries
     */
    public Downloader(DownloadConfig config) {
        // The config is copied so later changes by the caller do not affect this downloader.
        logger.debug("init");

        if (config != null) {
            this.config = config.copy();
        } else {
            this.config = new DownloadConfig(null);
        }
    }


    static void doDownload(Downloader downloader, String downloadId, String url, double initialDelaySecs, int retryNo) {
        String message = "doDownload - downloadId: " + downloadId
                    + " url: " + url
                    + " initialDelaySecs: " + initialDelaySecs
                    + " retryNo: " + retryNo;

        if (retryNo == 0) { // it is initial call
            message += " config: " + downloader.config;
        }

        downloader.logger.debug(message);


        // Wait before initial run
        synchronized (downloader) {
            if (initialDelaySecs > 0) {
                try {
                    downloader.logger.debug("sleep");
                    // 1000 * delay converts seconds to milliseconds; e.g. 2.5 secs waits 2500 ms.
                    // A zero or negative delay skips the wait entirely.
                    downloader.wait((long)(1000 * initialDelaySecs));
                    downloader.logger.debug("wakeup");
                } catch (InterruptedException ie) {
                    downloader.logger.error(ie);
                    return;
                }
            }

            // Checked after the wait so a shutdown during the delay stops this attempt and,
            // because no retry is scheduled, all later ones.
            if (downloader.cancelled) {
                return;
            }
        }


        // download
        InputStream stream = null;
        boolean handled = false;
        boolean success = false;
        Transport transport = null;
        StreamHandler handler;
        downloader.logger.debug("fire");

        try {
            // The transport is published under the lock so shutdown() can abort every open that is
            // in progress.
            synchronized (downloader) {
                if (downloader.partialFile == null) {
                    downloader.logger.debug("no partials for http transport");
                    transport = new HttpTransport();
                } else {
                    transport = new PartialFileStream(new HttpTransport(), downloader.partialFile);
                }
                downloader.transports.add(transport);

                // A missing "timeout" yields -1, giving -1000 ms, which HttpTransport ignores
                // since it only applies positive values.
                int timeoutSecs = downloader.config.node.getInteger("timeout", -1);
                transport.setTimeout(1000 * timeoutSecs);
            }

            stream = transport.open(url);
            downloader.logger.debug("success");
            success = true;

            // The handler is read under the lock because setHandler, clearHandler and shutdown
            // change it concurrently, and runs outside it so those calls never wait for it; a
            // cleared or cancelled download closes the stream instead.
            synchronized (downloader) {
                handler = downloader.cancelled ? null : downloader.handler;
            }
            if (handler != null) {
                handled = handler.handle(downloadId, stream);
                // A handler that returns false counts as a failure and triggers a retry.
                success = handled;
            } else {
                stream.close();
            }
        } catch (ClientProtocolException cpe) {
            downloader.logger.error(cpe);
        } catch (ConnectTimeoutException cte) {
            downloader.logger.error(cte);
        } catch (IOException ioe) {
            downloader.logger.error(ioe);
        } catch (TransportException transportException) {
            // Raised only when shutdown aborted the request; success stays false, so the retry
            // logic below still runs and the cancelled flag stops the next attempt.
            downloader.logger.debug("aborted!");
        } finally {
            // Once the handler accepted the stream it owns it; otherwise the stream is closed
            // here, including on failure paths.
            if (!handled) {
                IoUtils.closeQuietly(stream);
            }

            synchronized (downloader) {
                downloader.transports.remove(transport);
                handler = downloader.handler;
            }

            // Failed, retry
            if (!success) {
                // retry if needed
                int maxCount = downloader.config.node.getInteger("retry_max_count", -1);
                // A missing "retry_max_count" (-1) means retry without limit.
                maxCount = (maxCount == -1 ? Integer.MAX_VALUE : maxCount);
                if (retryNo < maxCount) {
                    // Calculate the delay needed for this retry
                    double initialDelay = downloader.config.node.getDouble("retry_initial_delay", -1.0);
                    initialDelay = initialDelay <= -1 ? 1.0 : initialDelay;
                    double coef = downloader.config.node.getDouble("retry_coefficient", -1.0);
                    coef = (coef <= 0.001 ? 1.0 : coef);
                    // Exponential backoff: with initial 1.0, coefficient 2.0, retry 3 gives 1.0 *
                    // 2^3 = 8 seconds. A missing or tiny coefficient becomes 1.0, giving a
                    // constant delay.
                    double delay = initialDelay * Math.pow(coef, retryNo);

                    // limit to max value in case we got up in time
                    delay = (delay < downloader.config.getMaxDelay() ? delay : downloader.config.getMaxDelay());

                    downloader.scheduleDownload(downloadId, url, delay, retryNo + 1);
                } else {
                    // no more retries left
                    if (handler != null) {
                        // A null stream tells the handler that all retries are exhausted.
                        handler.handle(downloadId, null);
                    }
                }
            }
        }
    }


    /**
     * Each attempt, including every retry, runs on its own new worker thread.
     */
    final void scheduleDownload(String downloadId, String url,
                                final double initialDelaySecs, final int retryNo) {
        Runnable task = new DownloadTask(this, downloadId, url, initialDelaySecs, retryNo);
        new WorkerThread(task).start();
    }

    /**
     * Aborts any open request and wakes a sleeping attempt; cancellation is permanent for this
     * instance.
     */
    public final synchronized void shutdown() {
        // Cancel network activity + retries
        logger.debug("shutdown");
        for (Transport transport : transports) {
            transport.abort();
        }
        cancelled = true;
        this.notify();
    }

    public final synchronized void setHandler(StreamHandler handler) {
        this.handler = handler;
    }

    public final void setPartialFile(File partials) {
        this.partialFile = partials;
    }

    public final void download(String downloadId, String url, double initialDelaySecs) {
        logger.logValue("config", config.node);
        scheduleDownload(downloadId, url, initialDelaySecs, 0);
    }

    public final synchronized void clearHandler() {
        handler = null;
    }

}
