/*
 * Runs one download on its own looper thread, splitting the byte range into segments that separate
 * tasks fetch, writing each received chunk into a temporary file at its offset, and keeping
 * per-segment progress in a threads table so a later run can resume. startDownload starts the
 * thread and posts message 1, and startTasks then either launches one first task, whose onFileInfo
 * callback creates the segments, or relaunches tasks for the saved segments. The tasks call back
 * into onData, getRangeInfo and onError, which share the segment list and the task map under those
 * objects' monitors. A task that finishes its range is given an unstarted segment or half of a
 * large active one. Once no segments remain, the temporary file is renamed to the final name and
 * message 3 finishes the download. Message 2 keeps writing progress to the database until
 * sendFinish ends that loop.
 */
package com.example.downloads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dratazo.common.util.FileUtil;
import com.example.downloads.DownloadsContract.DownloadStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Coordinates one or many <b>segment tasks</b> for a single download.
 * Extends {@link Thread} so that it can own a {@link Looper} and the
 * {@link Handler} bound to it.
 *
 * <h3>Message codes handled by the coordinator handler</h3>
 * <pre>
 * 1   start the tasks (a single first task, or one per saved segment)
 * 2   write progress to the database until reporting is switched back on
 * 3   finish the download with the given status and quit the looper
 * </pre>
 */
public class DownloadThread extends Thread implements DownloadTaskListener {

    private static final String TAG = DownloadThread.class.getSimpleName();

    /* Handler bound to this thread's Looper. */
    private volatile Handler handler;

    private final Context context;
    private final DownloadScheduler scheduler;
    private final DownloadInfo info;
    private final StorageManager storage;
    /**
     * Upper bound on the number of segments created in onFileInfo and on the tasks launched when
     * resuming.
     */
    private int maxThreads = 0;

    private ContentResolver resolver;
    /**
     * Running total of bytes written across all segments, including the bytes counted from saved
     * rows in restoreSegments.
     */
    private long downloadedBytes = 0L;
    /**
     * Value of downloadedBytes at the last progress write; finishDownload saves the segment rows
     * on failure only when this is above zero.
     */
    private long lastReportedBytes = 0L;
    /**
     * reportProgress writes the download row at most once per 1500 units of scheduler.now(),
     * measured from this value.
     */
    private long lastReportTime = 0L;
    /**
     * reportProgress writes the segment rows once more than 10000 units of scheduler.now() have
     * passed since this value.
     */
    private long lastSyncTime = 0L;
    /**
     * Opened eagerly by onFileInfo or lazily by writeToFile; closeFile closes it and sets it to
     * null so the next write reopens it.
     */
    private RandomAccessFile outputFile = null;
    /**
     * The filename with ".tmp" appended; it becomes null when the filename is null or when
     * restoreSegments discards an empty temp file.
     */
    private String tempPath = "";

    /** Segments still to download (guarded by its own monitor). */
    private final ArrayList<Segment> segments = new ArrayList<Segment>();

    /** Active segment tasks keyed by task index. */
    private final LinkedHashMap<Integer, DownloadTaskBase> tasks =
            new LinkedHashMap<Integer, DownloadTaskBase>();

    /**
     * When true, the next onData call runs handlePause, which clears it before acting on the
     * control value.
     */
    private volatile boolean pendingControl = false;
    private long startTime = 0L;

    /**
     * False while the message 2 loop is running; startDownload and sendFinish set it to true so
     * that loop ends.
     */
    private boolean reporting = true;
    
    /**
     * Only stores state; no thread or task starts until startDownload is called.
     */
    public DownloadThread(Context context,
                          DownloadScheduler scheduler,
                          DownloadInfo info,
                          StorageManager storage,
                          int maxThreads) {
        this.context = context;
        this.scheduler = scheduler;
        this.info = info;
        this.storage = storage;
        this.maxThreads = maxThreads;
        // For example, a filename "/sdcard/dl/a.bin" gives the temp path "/sdcard/dl/a.bin.tmp".
        this.tempPath = this.info.filename == null ? null : this.info.filename + ".tmp";
        this.resolver = context.getContentResolver();
    }

    /**
     * Pick the segment task implementation for the current download: FTP for
     * <code>ftp:</code> URLs, the default task otherwise.
     */
    private DownloadTaskBase createTask(int index) {
        // The prefix check is case-sensitive, so only a lowercase "ftp:" scheme selects the FTP
        // task.
        if (info.url.startsWith("ftp:")) {
            return new FtpDownloadThread(context, this, index);
        }
        return new DownloadTask(context, this, index);
    }

    @Override
    public void run() {
        // The looper must be prepared before the Handler below is created, because the Handler
        // binds to the current thread's looper; Looper.loop then blocks until case 3 quits it.
        Looper.prepare();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Handler bound to this thread's message loop.
        handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    // Posted by startDownload once the handler exists.
                    case 1:
                        startTasks();
                        break;

                    case 2:
                        // This loop holds the looper every 1.5 s until sendFinish or startDownload
                        // sets reporting back to true. That is what lets the queued finish message
                        // run.
                        while (!reporting) {
                            try {
                                Thread.sleep(1500L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            reportProgress();
                        }
                        break;

                    // Posted by sendFinish, with the status code in arg1 and the message text in
                    // obj.
                    case 3: {
                        int code = msg.arg1;
                        String message = (String) msg.obj;
                        finishDownload(code, message);
                        // Quitting makes Looper.loop return, so run and the thread end and no
                        // later message is handled.
                        getLooper().quit();
                        break;
                    }

                    default:
                        break;
                }
            }
        };

        Looper.loop();
    }

    /**
     * Called from another thread: start() begins run, which creates the handler asynchronously, so
     * this waits in 20 ms steps until the volatile field is set before posting message 1.
     */
    public void startDownload() {
        start();

        while (handler == null) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        reporting = true;
        Message msg = handler.obtainMessage(1);
        handler.sendMessage(msg);
    }

    /**
     * Sets reporting to false before posting message 2, so the loop in case 2 starts when that
     * message is handled; if the thread has no handler yet, nothing is posted.
     */
    private void startProgressPolling() {
        if (handler != null) {
            reporting = false;
            Message msg = handler.obtainMessage(2);
            handler.sendMessage(msg);
        }
    }

    /**
     * Kick off the download. If no saved segments exist, start a single
     * first task. Otherwise launch one segment task per saved segment.
     */
    private void startTasks() {
        try {
            // Recorded when the tasks are launched, not when the thread starts.
            startTime = scheduler.now();

            // True means saved segments were loaded into the list; false means the threads rows
            // were deleted and the download starts from scratch.
            if (!restoreSegments()) {
                // First download or can't resume - start a single task.
                DownloadTaskBase task = createTask(0);
                // The first task is stored under index 0 so that onFileInfo can reuse it for the
                // first segment through tasks.get(0).
                tasks.put(0, task);
                scheduler.addTask(task);
                task.setUrl(info.url);
                task.setReferer(info.referer);
                // Only this first task is sent message 1; every segment task elsewhere is sent
                // message 3.
                task.sendMessage(1, null, null);
            } else {
                // Resume existing segments - one task per segment.
                int count = segments.size();

                // Limit concurrent tasks to maxThreads
                if (count > maxThreads) {
                    count = maxThreads;
                }

                // Example: with 5 saved segments and maxThreads 3, tasks 0, 1 and 2 are started;
                // the other two segments stay inactive until splitSegment hands them to a task
                // that has finished.
                for (int i = 0; i < count; i++) {
                    DownloadTaskBase task = createTask(i);
                    tasks.put(i, task);
                    scheduler.addTask(task);
                    task.setUrl(info.url);
                    task.setReferer(info.referer);
                    task.sendMessage(3, null, null);
                }

                // On a fresh start, polling begins in onFileInfo instead, once the segments exist.
                startProgressPolling();
            }
        } catch (DownloadException e) {
            // A DownloadException carries its own status code; any other throwable is reported
            // with 491.
            this.sendFinish(e.errorCode, e.getMessage());
        } catch (Throwable t) {
            this.sendFinish(491, t.getMessage());
        }
    }

    /**
     * Try to find previous download segments that were saved to storage.
     * Returns true when there is something to resume.
     */
    private boolean restoreSegments() throws DownloadException {
        // Starts from an empty list each time, so segments from an earlier attempt are never kept.
        segments.clear();
        boolean exists = false;
        if (!TextUtils.isEmpty(tempPath)) {
            // The temp path must pass FileNameResolver.isValidPath against the download directory;
            // otherwise 492 is thrown and nothing is resumed.
            if (FileNameResolver.isValidPath(tempPath, storage.getDownloadDir())) {
                this.storage.releaseSpace(info.destination, tempPath, 1L);
                File file = new File(tempPath);
                if (file.exists()) {
                    long realLength = file.length();
                    // An empty temp file is deleted and both the name and the temp path are
                    // cleared, so onFileInfo resolves a fresh name.
                    if (realLength == 0L) {
                        file.delete();
                        info.filename = null;
                        tempPath = null;
                    } else {
                        Cursor cursor = null;

                        try {
                            cursor = resolver.query(DownloadStatus.THREADS_URI, null, "download_id = ?",
                                    new String[]{Long.toString(info.id)}, null);

                            // A null cursor deletes the temp file and throws 489, so the download
                            // cannot be resumed from it.
                            if (cursor == null) {
                                // Error querying DB
                                file.delete();
                                throw new DownloadException(489,
                                        "Trying to resume a download that can't be resumed");
                            }

                            // getColumnIndexOrThrow throws IllegalArgumentException for a missing
                            // column, which the catch below turns into 489.
                            int idIndex = cursor.getColumnIndexOrThrow("id");
                            int startIndex = cursor.getColumnIndexOrThrow("start_address");
                            int downloadedIndex = cursor.getColumnIndexOrThrow("downloaded_bytes");
                            int totalIndex = cursor.getColumnIndexOrThrow("total_bytes");

                            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                int segmentId = cursor.getInt(idIndex);
                                long start = cursor.getLong(startIndex);
                                long downloaded = cursor.getLong(downloadedIndex);
                                long total = cursor.getLong(totalIndex);
                                // Every row adds to the total, including complete ones, so
                                // downloadedBytes also counts finished segments; matching
                                // lastReportedBytes means the first report covers only new bytes.
                                this.downloadedBytes += downloaded;
                                this.lastReportedBytes = this.downloadedBytes;
                                // Rows with an unknown total (zero or less) or unfinished bytes
                                // are kept. Example: total 500 and downloaded 500 is skipped,
                                // while total 500 and downloaded 120 is resumed.
                                if (total <= 0L || downloaded < total) {
                                    Segment segment = new Segment(start, downloaded, total, segmentId);
                                    segments.add(segment);
                                }
                            }

                            int segmentCount = segments.size();
                            exists = segmentCount > 0;
                        } catch (IllegalArgumentException e) {
                            throw new DownloadException(489,
                                    "Trying to resume a download that can't be resumed");
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            } else {
                throw new DownloadException(492, "found invalid internal destination filename");
            }
        }
        if (!exists) {
            // Deleting the rows when nothing is resumed keeps stale segments from mixing with the
            // rows onFileInfo inserts.
            resolver.delete(DownloadStatus.THREADS_URI, "download_id = ?", new String[]{Long.toString(info.id)});
        }

        return exists;
    }

    // ========================================================================
    // Segment task callbacks
    // ========================================================================

    /**
     * Called by a segment task when it has retrieved a chunk of bytes from
     * the server.
     */
    @Override
    public void onData(int taskId, long offset, byte[] data, int len) throws DownloadException {
        // Pause, cancel and pending control requests are checked before anything is written, so a
        // thrown exception leaves this chunk unwritten.
        checkControl();

        synchronized (segments) {
            int count = segments.size();
            for (int i = 0; i < count; i++) {
                Segment segment = segments.get(i);
                // The segment is found by the task index that getRangeInfo stored in it; if none
                // matches, nothing is written, but the listener is still notified.
                if (segment.isActive() && segment.getTaskIndex() == taskId) {
                    long downloaded = segment.getDownloaded();
                    long total = segment.getTotal();
                    // The count is cut so a segment never grows past its total. Example:
                    // total 1000, downloaded 900, len 300 gives a write of 100.
                    int writeLen = len;
                    if (total > 0L && len + downloaded >= total) {
                        writeLen = (int) (total - downloaded);
                    }
                    // The chunk goes to the offset the task passes in, so segments can write to
                    // the file in any order.
                    writeToFile(offset, data, writeLen);
                    segment.setDownloaded(downloaded + writeLen);
                    this.downloadedBytes += writeLen;
                    break;
                }
            }
        }

        // Notify the registered progress listener, if any.
        ProgressListener listener = DownloadRegistry.listeners.get(info.id);
        // The listener receives the running total for the whole download, not for this segment.
        if (listener != null) {
            listener.onProgress(info.id, downloadedBytes, info.totalSize);
        }
    }

    /**
     * Writes each segment's downloaded and total bytes to its threads row by id; finishDownload
     * uses it on failure so a later run can resume from these values.
     */
    private void saveProgress() {
        int count = segments.size();
        for (int i = 0; i < count; i++) {
            Segment segment = segments.get(i);
            long downloaded = segment.getDownloaded();
            long total = segment.getTotal();
            int segmentId = segment.getId();
            ContentValues values = new ContentValues();
            values.put("downloaded_bytes",
                       Long.valueOf(downloaded));
            values.put("total_bytes",
                       Long.valueOf(total));
            this.resolver.update(DownloadStatus.THREADS_URI, values,
                                 "id = ?", new String[]{String.valueOf(segmentId)});
        }
    }

    /**
     * The flags are read under the info monitor. Pause is checked first, so when both flags are
     * set the exception carries 193.
     */
    private void checkControl() throws DownloadException {
        synchronized (info) {
            if (info.pauseFlag == 1) {
                throw new DownloadException(193, "download paused by owner");
            }

            if (info.cancelFlag == 490) {
                throw new DownloadException(490, "download canceled");
            }
        }

        // Runs only after both flag checks pass.
        if (pendingControl) {
            handlePause();
        }
    }

    /**
     * Runs on the looper thread inside the message 2 loop. Example: downloadedBytes 20,000,
     * lastReportedBytes 10,000 and 2,000 units since the last report write current_bytes 20,000,
     * download_size 10,000 and download_time 2,000.
     */
    private void reportProgress() {
        long now = scheduler.now();
        // Both thresholds must be passed: more than 4096 new bytes and more than 1500 units of
        // time since the last write.
        if (this.downloadedBytes - this.lastReportedBytes > 4096L && now - this.lastReportTime > 1500L) {
            long deltaBytes = this.downloadedBytes - this.lastReportedBytes;
            long deltaTime = now - this.lastReportTime;
            ContentValues values = new ContentValues();
            values.put("current_bytes", this.downloadedBytes);
            values.put("download_size", deltaBytes);
            values.put("download_time", deltaTime);
            context.getContentResolver().update(info.getContentUri(), values, null, null);
            this.lastReportedBytes = this.downloadedBytes;
            this.lastReportTime = now;
        }
        // The segment list is copied under its monitor, and the database writes happen outside the
        // lock, so onData is not held up by them.
        if (now - this.lastSyncTime > 10000L) {
            ArrayList<Segment> segs;
            synchronized (this.segments) {
                segs = new ArrayList<Segment>(this.segments);
            }

            int count = segs.size();
            for (int i = 0; i < count; i++) {
                Segment segment = segs.get(i);
                long downloaded = segment.getDownloaded();
                long total = segment.getTotal();
                int segmentId = segment.getId();
                ContentValues values = new ContentValues();
                values.put("downloaded_bytes",
                           Long.valueOf(downloaded));
                values.put("total_bytes",
                           Long.valueOf(total));
                this.resolver.update(DownloadStatus.THREADS_URI, values,
                                     "id = ?", new String[]{String.valueOf(segmentId)});
            }
            this.lastSyncTime = now;
        }
    }

    /**
     * Opens the temp file lazily in "rw" mode, which creates it if needed, and reserves count
     * bytes with the storage manager before the write.
     */
    private void writeToFile(long offset, byte[] data, int count) throws DownloadException {
        try {
            if (this.outputFile == null) {
                this.outputFile = new RandomAccessFile(tempPath, "rw");
            }

            this.storage.reserveSpace(this.info.destination, this.tempPath, count);
            // RandomAccessFile lets each segment seek to its own offset; writing past the current
            // end lengthens the file.
            this.outputFile.seek(offset);
            this.outputFile.write(data, 0, count);
        } catch (IOException e) {
            e.printStackTrace();
            if (this.outputFile != null) {
                // On an I/O failure, count plus offset bytes are released before 492 is thrown.
                this.storage.releaseSpace(this.info.destination, this.tempPath, count + offset);
            }

            throw new DownloadException(492, e.getMessage());
        }
    }

    /**
     * Setting the field to null lets writeToFile reopen the file on a later write; a failed close
     * is not reported.
     */
    private void closeFile() {
        try {
            if (this.outputFile != null) {
                this.outputFile.close();
                this.outputFile = null;
            }
        } catch (IOException e) {
            // ignore close failure
        }
    }

    /**
     * Called by the first task once the size of the download is known.
     * Resolves the file name, splits the download into segments and starts
     * one task per segment.
     */
    @Override
    public void onFileInfo(long totalBytes, String etag, String mimetype,
            boolean supportsRange) {
        try {
            String filename = FileNameResolver.resolve(context, info.url,
                    info.contentDisposition, null, null, mimetype,
                    info.destination, totalBytes, storage);

            // The resolved name replaces any earlier one, and the temp path is rebuilt from it.
            info.filename = filename;
            tempPath = info.filename + ".tmp";

            if (tempPath != null) {
                // The folder is everything before the last '/'; for example "/sdcard/dl/a.bin.tmp"
                // gives "/sdcard/dl", which is then ensured to exist.
                int slash = tempPath.lastIndexOf('/');
                String folder = tempPath.substring(0, slash);
                FileUtil.ensureDirectory(new File(folder));
            }

            File downloadFile = new File(tempPath);
            // Opened here so that the writes from every segment task go through one handle.
            outputFile = new RandomAccessFile(downloadFile, "rw");

            // Starting from an empty list and a zero count discards any state left by
            // restoreSegments.
            segments.clear();
            downloadedBytes = 0L;

            long numSegments = 1L;
            if (supportsRange) {
		    	// One segment per 131,072 bytes, plus one, capped at maxThreads. Example:
		    	// 1,000,000 bytes gives 7 + 1 = 8, which becomes 3 with maxThreads 3; a server
		    	// without range support always gets 1.
		    	long max = (totalBytes / 131072L + 1);
		    	numSegments = (int) max > maxThreads ? maxThreads : max;
		    } else {
            	numSegments =1;
            }

		    // Create segments and TASKS
		    for (int i = 0; i < numSegments; i++) {
		        // The last segment takes the remainder. Example: 1,000,000 bytes in 3 parts gives
		        // starts 0, 333,333 and 666,666, with lengths 333,333, 333,333 and 333,334.
		        long segStart = (totalBytes / numSegments) * i;
		        long segLength = (i == (numSegments - 1)) ?
		                totalBytes - (i * (totalBytes / numSegments)) :
		                (totalBytes / numSegments);

		        // The row is inserted first, so its id can be stored in the segment and used for
		        // later progress updates.
		        long segmentId = insertSegment(info.id, segStart, 0L, segLength);
		        Segment segment = new Segment(segStart, 0L, segLength, (int) segmentId);
		        segments.add(segment);

		        DownloadTaskBase task;
		        // Reuse the first task for the first segment, create new ones for others
		        if (i == 0) {
		            // Task 0 is the one created in startTasks; like every new task, it receives
		            // message 3 to fetch its range.
		            task = tasks.get(0);
		        } else {
		            task = createTask(i);
		            tasks.put(i, task);
		            scheduler.addTask(task);
		        }

		        task.setUrl(info.url);
		        task.setReferer(info.referer);
		        task.sendMessage(3, null, null);
		    }

            // DB updates
            updateDownloadInfo(filename, totalBytes, downloadedBytes, etag, mimetype);
            // Polling begins only after all the tasks have been sent their messages.
            startProgressPolling();
        } catch (FileNotFoundException e) {
            // Thrown when the RandomAccessFile cannot open the temp file; it is reported with 491.
            e.printStackTrace();
            sendFinish(491, e.getMessage());
        } catch (DownloadException e) {
            e.printStackTrace();
            sendFinish(e.errorCode, e.getMessage());
        }
    }

    /**
     * Writes the resolved file name and the sizes to the download row; etag and mimetype are
     * written only when they are not empty, so stored values are not cleared.
     */
    private void updateDownloadInfo(String filename, long totalBytes, long downloadedBytes,
            String etag, String mimetype) {
        ContentValues values = new ContentValues();
        values.put("_data", filename);
        if (etag != null && !TextUtils.isEmpty(etag)) {
            values.put("etag", etag);
        }

        if (mimetype != null && !TextUtils.isEmpty(mimetype)) {
            values.put("mimetype", mimetype);
        }

        values.put("current_bytes", downloadedBytes);
        values.put("total_bytes", totalBytes);
        context.getContentResolver().update(info.getContentUri(), values, null, null);
    }

    /**
     * Consume a pending control request. Throws {@link DownloadException}
     * unless the download should keep running.
     */
    private void handlePause() throws DownloadException {
        // The flag is cleared first, so each control request is handled once.
        pendingControl = false;
        int flags = info.getControl();

        // Worked through the cases: control 1 returns and the download goes on; 3 and 4 change the
        // Wi-Fi requirement and then throw 196; 7 throws 498; any other value throws 195.
        int code = 196;
        switch (flags) {
            case 1:
                return;

            case 3:
                info.setWifiRequired(true);
                break;

            case 4:
                info.setWifiRequired(false);
                break;

            case 7:
                code = 498;
                break;

            default:
                code = 195;
                break;
        }

        throw new DownloadException(code, info.describeControl(flags));
    }

    /**
     * Called by a segment task to report its state: a failure (2), a
     * finished segment (5) or a stopped task (6, 7).
     */
    @Override
    public void onError(int taskId, int state, int errorCode, final String errorMsg) {
        switch (state) {
            // A segment task finished its range
            case 5: {
                synchronized (segments) {
                    int count = segments.size();
                    for (int i = 0; i < count; i++) {
                        Segment segment = segments.get(i);
                        if (segment.isActive() && segment.getTaskIndex() == taskId) {
                            long total = segment.getTotal();
                            long downloaded = segment.getDownloaded();

                            // Example: totalSize 1000 and a segment ending with total 400 and
                            // downloaded 300 store total_bytes 900.
                            if (downloaded < total) {

                                /**
                                 * Update the total size in the downloads table just in case
                                 * it was different than what the remote host said it was.
                                 */
                                ContentValues values = new ContentValues();
                                values.put(//
                                        "total_bytes",
                                        Long.valueOf(info.totalSize - (total - downloaded)));
                                resolver.update(info.getContentUri(), values, null, null);
                            }

                            /**
                             * Sync the downloaded byte size to the threads table
                             * just in case it's different.
                             */
                            ContentValues values = new ContentValues();
                            // The downloaded count is written as both values, so the saved row
                            // reads as complete.
                            values.put(//
                                    "downloaded_bytes",
                                    Long.valueOf(downloaded));
                            values.put(//
                                    "total_bytes",
                                    Long.valueOf(downloaded));
                            resolver.update(DownloadStatus.THREADS_URI,
                                    values, "id = " + segment.getId(), null);

                            // Remove the segment
                            segments.remove(i);
                            // Removing at index i shifts the list, so the loop stops right after
                            // the removal.
                            break;
                        }
                    }

                    /**
                     * Reassign the task to a pending segment or to half of a
                     * large active one; remove it if there is none.
                     */
                    if (!splitSegment(taskId)) {
                        // A task with no work left is sent message 8 and dropped from the task
                        // map.
                        removeTask(taskId);
                    }

                    // An empty segment list means every range is finished. The temp file is closed
                    // before the rename and synced after it, and then status 200 is sent; a failed
                    // rename sends 492 instead.
                    if (allSegmentsDone()) {
                        closeFile();
                        File target = new File(tempPath);
                        // A temp file that does not exist skips the rename and still ends in the
                        // sync and status 200.
                        if (target.exists() && !target.renameTo(new File(info.filename))) {
                            sendFinish(492, "can't rename " + tempPath + " to " + info.filename);
                        } else {
                            syncFile(info.filename);
                            sendFinish(200, null);
                        }
                    }
                }
                break;

            }

            // Error occurred
            case 2:
                // An errorCode of 200 is ignored here, so a task that reports success this way does
                // not fail the download.
                if (errorCode != 200) {
                    // The failing task is removed before the finish message is posted.
                    removeTask(taskId);
                    sendFinish(errorCode, errorMsg);
                }
                break;

            // A task stopped; release the segments and mark them inactive.
            case 6:
            case 7:
                synchronized (segments) {
                    int count = segments.size();
                    for (int i = 0; i < count; i++) {
                        Segment segment = segments.get(i);
                        if (segment.getTaskIndex() == taskId && segment.isActive()) {
                            // The task index is kept, but an inactive segment can be handed out
                            // again by getRangeInfo or splitSegment.
                            segment.setActiveTask(false, taskId);
                        }
                    }
                }
                removeTask(taskId);
                // Finishes only when the last task has stopped; the pause and cancel flags
                // override the task's own code, and cancel, being checked last, wins when both are
                // set.
                if (!hasActiveTasks()) {
                    String msg = errorMsg;
                    int code = errorCode;
                    synchronized (info) {
                        if (info.pauseFlag == 1) {
                            code = 193;
                            msg = "download paused by owner";
                        }

                        if (info.cancelFlag == 490) {
                            code = 490;
                            msg = "download canceled";
                        }
                    }
                    sendFinish(code, msg);
                }
        }
    }

    /**
     * Look through the active segments and find a segment to split
     * into two to try and download it faster.
     */
    private boolean splitSegment(int taskId) {
        /**
         * Look for inactive segments we can reuse
         */
        int segCount = segments.size();
        // Called from onError while the segments monitor is held. First pass: an inactive,
        // unfinished segment gets the finishing task back with message 3, and inactive finished
        // segments are dropped.
        for (int i = 0; i < segCount; i++) {
            Segment segment = segments.get(i);
            if (!segment.isActive()) {
                long downloaded = segment.getDownloaded();
                long total = segment.getTotal();
                if (total <= 0 || downloaded < total) {
                    DownloadTaskBase task = tasks.get(taskId);
                    task.setUrl(info.url);
                    task.setReferer(info.referer);
                    task.sendMessage(3, null, null);
                    return true;
                } else {
                    segments.remove(i);
                    // Decrementing both i and segCount keeps the scan on the element that moved
                    // into slot i and within the shortened list.
                    i--;
                    segCount--;
                }
            }
        }

        /**
         * Look for active segments we can split to help finish faster!
         */
        long maxSegmentSize = 0L;
        int maxSegmentIndex = -1;
        // Second pass: find the active segment with the most bytes left, counting only segments
        // with a known total.
        for (int i = 0; i < segCount; i++) {
            Segment segment = segments.get(i);
            if (segment.isActive()) {
                long downloaded = segment.getDownloaded();
                long total = segment.getTotal();

                // A segment of unknown length cannot be split, so it is skipped.
                if (total <= 0) {
                } else if (maxSegmentSize < total - downloaded) {
                    maxSegmentSize = total - downloaded;
                    maxSegmentIndex = i;
                }
            }
        }

        /**
         * Split the active segment into two so that we can reassign the
         * current task to download the second half.
         */
        if (maxSegmentIndex != -1 && maxSegmentSize > 262144L) {
            // Only more than 262,144 remaining bytes are split. Example: start 0, total 1,000,000,
            // downloaded 200,000 leaves 800,000; the segment shrinks to 600,000 and a new one
            // starts at 600,000 with length 400,000.
            Segment segment = segments.get(maxSegmentIndex);
            long segStart = segment.getStart();
            long segTotal = segment.getTotal();
            int taskIndex = segment.getTaskIndex();

            /* Setup the current segment */
            segment.setTotal(segTotal
                    - (maxSegmentSize / 2L));
            DownloadTaskBase curSegTask = tasks.get(taskIndex);
            // The task still downloading the shrunk segment is told its new size, so it stops at
            // the new end.
            curSegTask.setFileSize(segment.getTotal().longValue());
            ContentValues values = new ContentValues();
            values.put(//
                    "total_bytes",
                    segment.getTotal());
            resolver.update(DownloadStatus.THREADS_URI, values,
                    "id = ?",
                    new String[]{String.valueOf(segment.getId())});

            /* Setup the new segment */
            long newSegID = insertSegment(info.id,
                    segStart + segment.getTotal(), 0L, segTotal
                            - segment.getTotal().longValue());

            // The new segment starts inactive, so getRangeInfo can hand it to the task that asks
            // next.
            Segment newSegment = new Segment(segment.getTotal() + segStart,
                    0L, segTotal - segment.getTotal(), (int) newSegID);
            segments.add(newSegment);
            // The finishing task is reused for the new half instead of a new task being created.
            DownloadTaskBase newTask = tasks.get(taskId);
            newTask.setUrl(info.url);
            newTask.setReferer(info.referer);
            newTask.sendMessage(3, null, null);

            return true;
        }

        // False tells onError to remove the task.
        return false;
    }

    /**
     * Assigns the chunk of the download to fetch
     */
    @Override
    public DownloadTaskBase.ByteRange getRangeInfo(int taskId) {
        // Claims the first inactive, unfinished segment for the task. Example: start 600,000,
        // downloaded 50,000, total 400,000 gives a range starting at 650,000 with length 350,000.
        synchronized (segments) {
            int count = segments.size();
            for (int i = 0; i < count; i++) {
                Segment segment = segments.get(i);
                if (segment.isActive()) {
                    continue;
                }

                long downloaded = segment.getDownloaded();
                long total = segment.getTotal();

                if (total > 0 && downloaded >= total) {
                    continue;
                }

                DownloadTaskBase.ByteRange range = new DownloadTaskBase.ByteRange();
                segment.setActiveTask(true, taskId); //Mark segment as active

                range.start = segment.getStart() + downloaded;
                if (total > 0) {
                    range.length = total - downloaded;
                } else {
                    // For an unknown total, the length passes the raw total (zero or negative) on
                    // to the task.
                    range.length = total;
                }

                return range;
            }
        }

        // Null means there is no segment left for this task.
        return null;
    }

    private long insertSegment(long downloadId, long start, long downloaded, long total) {
        ContentValues values = new ContentValues();
        values.put("download_id", Long.valueOf(downloadId));
        values.put("start_address", Long.valueOf(start));
        values.put("downloaded_bytes",  Long.valueOf(downloaded));
        values.put("total_bytes", Long.valueOf(total));
        Uri uri = resolver.insert(DownloadStatus.THREADS_URI, values);
        // The new row id is read from the last path segment of the Uri returned by the insert.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * The task is sent message 8 before it is removed from the map; an unknown id does nothing.
     */
    private void removeTask(int taskId) {
        synchronized (tasks) {
            DownloadTaskBase task = tasks.get(taskId);
            if (task != null) {
                task.sendMessage(8, null, null);
                tasks.remove(taskId);
            }
        }
    }

    /**
     * Segments are removed only when finished or found complete, so an empty list means the
     * download is done.
     */
    private boolean allSegmentsDone() {
        synchronized (segments) {
            return segments.size() > 0 ? false : true;
        }
    }

    /**
     * True while any task is still in the map.
     */
    private boolean hasActiveTasks() {
        synchronized (tasks) {
            return tasks.size() > 0 ? true : false;
        }
    }

    /**
     * Runs on the looper thread when message 3 is handled.
     */
    private void finishDownload(int code, String message) {
        // On success the thread rows are deleted, so the download is not resumed later. On failure
        // the temp file is closed and the rows are saved only if some progress was reported.
        if (code == 200) {
            this.resolver.delete(DownloadStatus.THREADS_URI, "download_id = ?",
                                 new String[]{Long.toString(this.info.id)});
            ProgressListener listener = DownloadRegistry.listeners.get(info.id);
            if (listener != null) {
                listener.onCompleted(info.id);
                // Remove the registration
                DownloadRegistry.unregister(info.id);
            }
        } else {
            closeFile();
            if (this.lastReportedBytes > 0L) {
                saveProgress();
            }

            ProgressListener listener = DownloadRegistry.listeners.get(info.id);
            if (listener != null) {
                listener.onFailed(info.id);
            }
        }

        // isFailure is false, so numfailed is always written as 0 here, and the method column gets
        // 0.
        updateStatus(code, false, 0, true,
                info.filename, info.url, info.mimeType, message);
        scheduler.now();
        // Only codes accepted by isTerminal are stored in info; for example, 193 is written to the
        // database but not to info's status.
        if (DownloadStatus.isTerminal(code)) {
            info.setStatus(code);
        }
        // Runs for every outcome, after the database row is written.
        DownloadNotifier.getInstance().notifyUpdated(info.id);
    }

    /**
     * Setting reporting to true ends the message 2 loop on its next pass, which lets this queued
     * message 3 run; without a handler, nothing is sent.
     */
    private void sendFinish(int code, String message) {
        if (handler != null) {
        	reporting = true;
            Message msg = handler.obtainMessage(3);
            msg.arg1 = code;
            msg.obj = message;
            handler.sendMessage(msg);
        }
    }

    /**
     * On 200, current_bytes comes from downloadedBytes, and total_bytes does too when the known
     * total is zero or less; errorMsg is cleared. Other codes set errorMsg only when the text is
     * not empty.
     */
    private void updateStatus(int newStatus, boolean isFailure,
            int numFailed,
            boolean incrementFailed, String filename, String url,
            String mimeType, String msg) {
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(newStatus));
        values.put("_data", filename);
        if (url != null) {
            values.put("uri", url);
        }

        if (newStatus == 200) {

            if( info.totalSize <= 0 ) {
                values.put("total_bytes", downloadedBytes);
            }

            values.put("current_bytes", downloadedBytes);
            values.put("errorMsg", "");
        } else if (!TextUtils.isEmpty(msg)) {
            values.put("errorMsg", msg);
        }

        values.put("download_size", Integer.valueOf(0));
        values.put("download_time", Integer.valueOf(-1));
        values.put("mimetype", mimeType);
        values.put("lastmod", Long.valueOf(scheduler.now()));
        values.put("method", Integer.valueOf(numFailed));

        // numfailed is 0 when isFailure is false, 1 when incrementFailed is set, and otherwise
        // info.numFailed plus one.
        if (!isFailure) {
            values.put("numfailed", Integer.valueOf(0));
        } else if (incrementFailed) {
            values.put("numfailed", Integer.valueOf(1));
        } else {
            values.put("numfailed", Integer.valueOf((info.numFailed) + 1));
        }
        context.getContentResolver().update(info.getContentUri(), values, null, null);
    }

    /**
     * The file is synced after the rename and before status 200 is sent.
     */
    private void syncFile(String path) {
        syncToDisk(path);
    }

    /**
     * Synchronously sync a file to disk to ensure it is available.  This
     * will block the current thread until the file is synced.
     *
     * @param path the absolute path to the file
     */
    private void syncToDisk(String path)
    {
        // The stream is opened in append mode so the contents are not truncated; every error is
        // swallowed, so the caller goes on as though the sync worked.
        FileOutputStream stream = null;
        try
        {
            stream = new FileOutputStream(path, true);
            stream.getFD().sync();
        }
        catch (FileNotFoundException e)
        {
            // pass- no file
        }
        catch (SyncFailedException e)
        {
            // pass- sync failed
        }
        catch (IOException e)
        {
            // pass- some other error
        }
        catch (RuntimeException e)
        {
            // ignore
        }
        finally
        {
            try
            {
                // The stream is closed even when the sync throws.
                if (stream != null) { stream.close(); }
            } catch (IOException e) {
                // pass- if it wouldn't close properly but we synced, we're fine
            }
            catch (RuntimeException e)
            {
                // ignore
            }
        }
    }


    /**
     * Represents a section of the file to download.
     */
    public class Segment {

        /**
         * Absolute byte offset of the segment in the file.
         */
        private long start;
        /**
         * Bytes written so far, counted from start.
         */
        private long downloaded;
        /**
         * Length of the segment in bytes; zero or less means the length is unknown.
         */
        private long total;
        /**
         * Row id in the threads table, used for every update of this segment.
         */
        private int id;

        /**
         * Index of the task that claimed the segment; it is kept when the segment is released.
         */
        private int taskIndex;

        /**
         * True while a task owns the segment; getRangeInfo and splitSegment pick only inactive
         * segments to hand out.
         */
        private boolean active;

        /**
         * A new segment starts inactive with task index 0 until getRangeInfo claims it.
         */
        public Segment(long start, long downloaded, long total, int id) {
            setStart(start);
            setDownloaded(downloaded);
            setTotal(total);
            setId(id);
            setActiveTask(false, 0);
        }

        public void setActiveTask(boolean isActive, int taskId) {
            active = isActive;
            taskIndex = taskId;
        }

        public int getTaskIndex() {
            return taskIndex;
        }

        public boolean isActive() {
            return active;
        }

        public Long getTotal() {
            return total;
        }

        public void setTotal(long total) {
            this.total = total;
        }

        public void setStart(long start) {
            this.start = start;
        }

        public Long getStart() {
            return start;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public long getDownloaded() {
            return this.downloaded;
        }

        public void setDownloaded(long downloaded) {
            this.downloaded = downloaded;
        }

    }

}
