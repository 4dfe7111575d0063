package com.example.downloads;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks the file a download is saved to in the download directory.
 */
public class FileNameResolver {

    private static final Pattern DISPOSITION_NAME =
            Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    /** Whether <code>path</code> lies inside <code>dir</code>. */
    public static boolean isValidPath(String path, File dir) {
        try {
            String file = new File(path).getCanonicalPath();
            // The separator is appended so a sibling such as /x/dl2 doesn't pass as inside /x/dl;
            // the directory itself doesn't count as inside either.
            return file.startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The name comes from the hint, the Content-Disposition, the Content-Location or the URL's
     * last segment, in that order; an extension is added from the MIME type when the name has
     * none, and "-1", "-2", ... when a file (or its temp file) of that name exists.
     */
    public static String resolve(Context context, String url, String contentDisposition,
                                 String hint, String contentLocation, String mimeType,
                                 int destination, long totalBytes, StorageManager storage)
            throws DownloadException {
        String name = hint;
        if (name == null && contentDisposition != null) {
            Matcher m = DISPOSITION_NAME.matcher(contentDisposition);
            if (m.find()) {
                name = m.group(1);
            }
        }
        if (name == null && contentLocation != null) {
            name = Uri.parse(contentLocation).getLastPathSegment();
        }
        if (name == null) {
            name = Uri.parse(url).getLastPathSegment();
        }
        if (name != null) {
            // getName drops any directory part, so the name can't leave the download directory;
            // anything but letters, digits, _, . and - becomes _.
            name = new File(name).getName().replaceAll("[^\\w.\\-]", "_");
        }
        // A leading dot (a hidden name, or . and ..) falls back to the fixed name.
        if (name == null || name.length() == 0 || name.startsWith(".")) {
            name = "downloadfile";
        }
        if (name.indexOf('.') < 0 && mimeType != null) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (ext != null) {
                name = name + "." + ext;
            }
        }

        File dir = storage.getDownloadDir();
        // Throws DownloadException 198 before a name is chosen when the volume can't take
        // totalBytes plus the reserve.
        storage.reserveSpace(destination, new File(dir, name).getPath(), totalBytes);

        // e.g. with report.pdf taken the file becomes report-1.pdf, then report-2.pdf; a name
        // counts as taken when its .tmp file exists too.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File file = new File(dir, name);
        for (int i = 1; file.exists() || new File(file.getPath() + ".tmp").exists(); i++) {
            file = new File(dir, base + "-" + i + ext);
        }
        return file.getAbsolutePath();
    }
}
