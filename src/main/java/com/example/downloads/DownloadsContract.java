/*
 * Holds the content URIs of the downloads table and its per-segment threads table, plus helpers
 * that sort numeric status codes into groups by range.
 */
package com.example.downloads;

import android.net.Uri;
import android.provider.BaseColumns;

public final class DownloadsContract {

    public static final class DownloadStatus implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.dratazo.downloads/my_downloads");

        /**
         * Threads table
         */

        public static final Uri THREADS_URI = Uri.parse("content://com.dratazo.downloads/my_downloads/threads");

        public static boolean isSuccessful(int status) {
            return (status >= 200 && status < 300);
        }

        public static boolean isFailed(int status) {
            // Codes 198 and 199 count as failures alongside 400 to 599.
            return (status >= 400 && status < 600) || status == 198 || status == 199;
        }

        public static boolean isQueued(int status) {
            return status == 1 || status == 3;
        }
        /**
         * Example: 193 gives false, while 200 and 490 give true.
         */
        public static boolean isTerminal(int status) {
            return (status >= 198 && status < 300) || (status >= 400 && status < 600);
        }



        }



}
