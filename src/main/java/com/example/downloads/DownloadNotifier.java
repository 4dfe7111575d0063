package com.example.downloads;

/**
 * Tells the scheduler of the running {@link DownloadProvider} that a download has ended, so that
 * its notifications are brought up to date.
 */
public class DownloadNotifier {

    /**
     * Created with the class, so every caller gets the same notifier that
     * DownloadProvider.onCreate gives its scheduler to.
     */
    private static final DownloadNotifier INSTANCE = new DownloadNotifier();

    volatile DownloadScheduler scheduler;

    public static DownloadNotifier getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing until a provider has set the scheduler; volatile lets a call from any thread
     * see that write.
     */
    public void notifyUpdated(long id) {
        DownloadScheduler current = scheduler;
        if (current != null) {
            current.update();
        }
    }
}
