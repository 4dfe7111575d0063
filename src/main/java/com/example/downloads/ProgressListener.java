package com.example.downloads;

/**
 * Told about one download's progress; registered in {@link DownloadRegistry#listeners} under
 * the download's row id.
 */
public interface ProgressListener {

    void onProgress(long id, long downloaded, long total);

    /**
     * Each callback gets the row id the listener was registered under.
     */
    void onCompleted(long id);

    void onFailed(long id);
}
