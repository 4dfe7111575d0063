/*
 * Carries one attempt's arguments onto a worker thread. Downloader.scheduleDownload creates one
 * per attempt, and run() passes them to Downloader.doDownload, which may schedule the next attempt
 * with retryNo plus one.
 */
package com.obrorio.android.download;

final class DownloadTask implements Runnable {
    private Downloader downloader;
    private String downloadId;
    private String url;
    private double initialDelay;
    private int retryNo;

    DownloadTask(Downloader downloader, String downloadId, String url, double initialDelay, int retryNo) {
        this.downloader = downloader;
        this.downloadId = downloadId;
        this.url = url;
        this.initialDelay = initialDelay;
        this.retryNo = retryNo;
    }

    @Override
    public final void run() {
        downloader.logger.debug("thread started");
        Downloader.doDownload(downloader, downloadId, url, initialDelay, retryNo);
    }
}
