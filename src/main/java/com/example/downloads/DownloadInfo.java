package com.example.downloads;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

/**
 * One row of the downloads table, held in memory while its {@link DownloadThread} runs. The
 * scheduler copies the owner's pause (column <code>control</code> 1) and cancel (status 490)
 * requests into {@link #pauseFlag} and {@link #cancelFlag}.
 */
public class DownloadInfo {

    /**
     * Indexed by control code. Index 0 is left blank, so describeControl falls back to the number
     * for 0.
     */
    private static final String[] CONTROL_NAMES = {"", "OK", "NO_CONNECTION",
            "UNUSABLE_DUE_TO_SIZE", "RECOMMENDED_UNUSABLE_DUE_TO_SIZE", "CANNOT_USE_ROAMING",
            "TYPE_DISALLOWED_BY_REQUESTOR", "BLOCKED"};

    private final Context context;

    public long id;
    public String url;
    public String referer;
    public String filename;
    public String contentDisposition;
    public String mimeType;
    public String title;
    public String description;
    public int destination;
    public int visibility;
    public int status;
    public int numFailed;
    public long totalSize;
    public long currentBytes;
    public long lastModified;
    public int pauseFlag;
    public int cancelFlag;
    /** Set when the network says the download waits for Wi-Fi: true if required, false if recommended. */
    public Boolean wifiRequired;

    /**
     * Fixed columns are read once here; update() re-reads the changing ones. A missing column
     * throws IllegalArgumentException.
     */
    public DownloadInfo(Context context, Cursor cursor) {
        this.context = context;
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        url = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
        referer = cursor.getString(cursor.getColumnIndexOrThrow("referer"));
        filename = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
        destination = cursor.getInt(cursor.getColumnIndexOrThrow("destination"));
        numFailed = cursor.getInt(cursor.getColumnIndexOrThrow("numfailed"));
        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        update(cursor);
    }

    /** Copies the columns that change while the download runs. */
    void update(Cursor cursor) {
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        visibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
        totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes"));
        currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow("current_bytes"));
        lastModified = cursor.getLong(cursor.getColumnIndexOrThrow("lastmod"));
        // Both flags are written under this object's lock, so a reader that also locks it sees
        // pause and cancel from the same row.
        synchronized (this) {
            pauseFlag = cursor.getInt(cursor.getColumnIndexOrThrow("control"));
            // Cancel sticks: once 490 is seen, later rows never clear it. Pause follows the column
            // on every update.
            if (cursor.getInt(cursor.getColumnIndexOrThrow("status")) == 490) {
                cancelFlag = 490;
            }
        }
    }

    public Uri getContentUri() {
        return ContentUris.withAppendedId(DownloadsContract.DownloadStatus.CONTENT_URI, id);
    }

    /**
     * Whether the network can be used now: 1 when a connection is up, 2 when there is none.
     * The other codes (3 to 7) are named by {@link #describeControl(int)}.
     */
    public int getControl() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // Only connected or not is checked, so this method returns 1 or 2 and never 3 to 7.
        return network != null && network.isConnected() ? 1 : 2;
    }

    public void setWifiRequired(boolean required) {
        wifiRequired = required;
    }

    public String describeControl(int control) {
        // Codes outside 1 to 7 come back as the number; 9 gives "9".
        return control > 0 && control < CONTROL_NAMES.length ? CONTROL_NAMES[control] : String.valueOf(control);
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
