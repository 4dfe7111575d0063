package com.example.downloads;

/**
 * Stops a download, or one of its segment tasks, with a status code from
 * {@link DownloadsContract.DownloadStatus} (for example 400, 490, 492 or 495).
 */
public class DownloadException extends RuntimeException {

    /**
     * Unchecked, so it passes through segment code without throws clauses. errorCode is the status
     * the download stops with.
     */
    public final int errorCode;

    public DownloadException(int code, String msg) {
        super(msg);
        this.errorCode = code;
    }

    public DownloadException(int code, String msg, Throwable cause) {
        super(msg, cause);
        this.errorCode = code;
    }
}
