package com.example.downloads;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloads are written, and the free-space checks made before writing to them.
 */
public class StorageManager {

    /** Space left free on the volume for everything else. */
    private static final long RESERVED_BYTES = 1024L * 1024L;

    private final Context context;

    public StorageManager(Context context) {
        this.context = context;
    }

    public File getDownloadDir() {
        // getExternalFilesDir gives null when shared storage isn't available; the app's internal
        // files then hold the downloads.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        return dir;
    }

    /** Checked before each write of <code>bytes</code> to <code>path</code>. */
    public void reserveSpace(int destination, String path, long bytes) throws DownloadException {
        checkSpace(path, bytes);
    }

    /**
     * Checked again where a file is taken up or a write failed: a volume that can't take
     * <code>bytes</code> more ends the download with 198.
     */
    public void releaseSpace(int destination, String path, long bytes) throws DownloadException {
        checkSpace(path, bytes);
    }

    private void checkSpace(String path, long bytes) {
        File dir = new File(path).getAbsoluteFile().getParentFile();
        // The target's directory may not exist yet, so the nearest existing parent is measured.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        // e.g. 10 MiB usable leaves 9 MiB after the 1 MiB reserve, so 9.5 MiB fails with 198. With
        // no existing parent nothing is checked.
        if (dir != null && dir.getUsableSpace() - RESERVED_BYTES < bytes) {
            throw new DownloadException(198, "insufficient space on " + dir);
        }
    }
}
