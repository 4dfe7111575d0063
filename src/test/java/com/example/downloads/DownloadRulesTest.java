/*
 * Checks how the download engine splits a file into ranged segments and how it handles a refused
 * range, a pause and resume, a rejected HEAD, a short body and a failed final rename. One local
 * HTTP server per test reads volatile fields that the tests set before inserting a row. headStatus
 * and getStatus pick the reply codes, shortBy trims each GET body, and hold with the go latch
 * freezes a whole-file GET halfway. The Range header of every GET is recorded in ranges, so tests
 * can assert which segments were requested. Rows are inserted and then polled through the content
 * resolver until a column passes a test.
 */
package com.example.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.example.downloads.DownloadsContract.DownloadStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

/** Rules of the download engine: how it splits a download, a refused range, a pause and its resume. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * Filled in setUp from seed 3, so every test gets the same 200000 bytes.
     */
    private static final byte[] DATA = new byte[200000];
    /**
     * Copy-on-write because server threads add to it while the test reads it; the entry is null
     * when a GET carried no Range.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Opened once, either by a test or by tearDown, releasing any GET held halfway.
     */
    private final CountDownLatch go = new CountDownLatch(1);
    /**
     * Read by server threads, hence volatile; by default every reply is ranged and complete.
     */
    private volatile int headStatus = 206, getStatus = 206, shortBy;
    private volatile boolean hold;
    private HttpServer http;
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws Exception {
        new Random(3).nextBytes(DATA);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HEAD answers headStatus with the size; GET answers getStatus: 206 with the asked range
        // (end inclusive, open when none), 200 with the whole file (held halfway until go when hold
        // is set); each GET reply is shortBy bytes short.
        http.createContext("/", exchange -> {
            String method = exchange.getRequestMethod(), range = exchange.getRequestHeaders().getFirst("Range");
            boolean get = method.equals("GET");
            // Any method but HEAD and GET gets 405; start and end default to the whole file.
            int status = method.equals("HEAD") ? headStatus : get ? getStatus : 405, start = 0, end = DATA.length - 1;
            if (get) {
                ranges.add(range);
                if (status == 206) {
                    // A 206 reply reads its start from the Range header, so ranged answers rely on
                    // the engine sending one.
                    start = Integer.parseInt(range.substring(6).split("-")[0]);
                    // An open range such as bytes=100000- runs to the last index; a closed one is
                    // clamped, so bytes=100000-200000 ends at 199999.
                    end = range.endsWith("-") ? end : Math.min(end, Integer.parseInt(range.split("-")[1]));
                }
            }
            // With shortBy 2, a 100000-byte range declares and sends 99998 bytes; with hold, half
            // of that length is written before the wait.
            int length = end - start + 1 - (get ? shortBy : 0), half = hold ? length / 2 : length;
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            // -1 means no body, used for HEAD and for error codes such as 503.
            exchange.sendResponseHeaders(status, get && status < 300 ? length : -1);
            if (get && status < 300) {
                exchange.getResponseBody().write(DATA, start, half);
                exchange.getResponseBody().flush();
                try {
                    // Without hold the wait is zero seconds and returns at once; with hold it
                    // blocks for up to 60 s until go opens.
                    go.await(hold ? 60 : 0, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                // Sends the remaining bytes once the reply is released.
                exchange.getResponseBody().write(DATA, start + half, length - half);
            }
            exchange.close();
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    @After
    public void tearDown() {
        // Opening go first releases any held handler, so it can finish before the server stops.
        go.countDown();
        http.stop(0);
    }

    private Uri insert() {
        ContentValues values = new ContentValues();
        values.put("uri", "http://127.0.0.1:" + http.getAddress().getPort() + "/f.bin");
        return resolver.insert(DownloadStatus.CONTENT_URI, values);
    }

    /** Waits until the row's column passes the test, then returns the row's given columns. */
    private String[] await(Uri uri, String column, IntPredicate test, String... columns) throws Exception {
        // Polls up to 300 times; the sleep sits in the update clause, so the first query runs at
        // once and the later ones come 100 ms apart.
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            // A null projection returns every column, so any column name can be tested or read.
            try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                if (cursor.moveToFirst() && test.test(cursor.getInt(cursor.getColumnIndexOrThrow(column)))) {
                    String[] values = new String[columns.length];
                    for (int c = 0; c < columns.length; c++) {
                        values[c] = cursor.getString(cursor.getColumnIndexOrThrow(columns[c]));
                    }
                    return values;
                }
            }
        }
        throw new AssertionError(uri + " never reached the expected " + column);
    }

    private byte[] saved(Uri row) throws Exception {
        // Waits for a successful status, then reads the file named in _data.
        return Files.readAllBytes(new File(await(row, "status", DownloadStatus::isSuccessful, "_data")[0]).toPath());
    }

    @Test
    public void oneSegmentPerStarted128KiBWhenRangedOneWithoutAndARefusedRangeFails() throws Exception {
        // 200000 bytes with ranges: two segments, each asked for once
        assertArrayEquals(DATA, saved(insert()));
        // A TreeSet sorts the two headers, since both segments are requested and may arrive in
        // either order; 100000 is half of 200000, which spans two started 131072-byte blocks.
        assertEquals("[bytes=0-100000, bytes=100000-200000]", new TreeSet<>(ranges).toString());
        // The size check makes sure no range was requested twice, which the set alone would hide.
        assertEquals(2, ranges.size());
        // no 206 to the probe: a single segment over the whole file
        ranges.clear();
        headStatus = getStatus = 200;
        assertArrayEquals(DATA, saved(insert()));
        // With 200 to the probe, the engine asks once for bytes=0-200000, and the handler ignores
        // the range and sends the whole file.
        assertEquals("[bytes=0-200000]", ranges.toString());
        // a refused range fails the download with the HTTP error
        headStatus = 206;
        getStatus = 503;
        String[] row = await(insert(), "status", DownloadStatus::isTerminal, "status", "errorMsg");
        // The engine records status 400 and an error message that carries the HTTP code.
        assertEquals("[400, http error 503]", Arrays.toString(row));
    }

    @Test
    public void aPauseStopsTheTransferAndKeepsTheSegmentsProgress() throws Exception {
        // Whole-file replies with hold let the test catch the row at exactly half, 100000 bytes.
        headStatus = getStatus = 200;
        hold = true;
        Uri row = insert();
        await(row, "current_bytes", n -> n == DATA.length / 2);
        ContentValues values = new ContentValues();
        values.put("control", 1); // the owner's pause
        resolver.update(row, values, null, null);
        // Gives the engine time to see the pause before go releases the second half of the held
        // reply.
        Thread.sleep(500);
        go.countDown();
        // The wait for status 193 also reads the row's _id, which is used to find its segment row.
        String[] end = await(row, "status", s -> s == 193, "errorMsg", "_id");
        assertEquals("download paused by owner", end[0]);
        // Segments are queried through THREADS_URI by download_id; the single segment starts at 0
        // and keeps the 100000 bytes read before the pause.
        String[] segment = await(DownloadStatus.THREADS_URI, "download_id", id -> id == Integer.parseInt(end[1]),
                "start_address", "downloaded_bytes", "total_bytes");
        assertEquals("[0, 100000, 200000]", Arrays.toString(segment));

        // the owner resumes: the row goes on from its kept bytes to the end
        getStatus = 206;
        // values still holds control 1 from the pause; putting 0 overwrites it in the same update
        // that restarts the row.
        values.put("control", 0);
        values.put("status", 190);
        resolver.update(row, values, null, null);
        assertArrayEquals(DATA, saved(row));
        // The last GET starts at the kept 100000 bytes, not at 0.
        assertTrue(ranges.get(ranges.size() - 1).startsWith("bytes=100000-"));
    }

    @Test
    public void aHeadRefusedWith405TakesTheSizeFromAGet() throws Exception {
        // HEAD gets 405 with no Content-Length body, so the download can only complete if the size
        // comes from the GET reply.
        headStatus = 405;
        assertArrayEquals(DATA, saved(insert()));
    }

    @Test
    public void aReplyEndingShortOfItsRangeFails() throws Exception {
        // Every GET body now ends 2 bytes before its range does, and the row must end with status
        // 495.
        shortBy = 2;
        assertEquals("495", await(insert(), "status", DownloadStatus::isTerminal, "status")[0]);
    }

    @Test
    public void aFailedRenameToTheFinalNameFails() throws Exception {
        headStatus = getStatus = 200;
        hold = true;
        Uri row = insert();
        // a folder takes the final name before the temp file is renamed to it
        assertTrue(new File(await(row, "current_bytes", n -> n == DATA.length / 2, "_data")[0]).mkdir());
        go.countDown();
        // The terminal status expected once the rename onto the directory fails.
        assertEquals("492", await(row, "status", DownloadStatus::isTerminal, "status")[0]);
    }
}
