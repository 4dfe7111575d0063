/*
 * Drives the download engine end to end against a local HTTP server started on a free port for
 * each test. Each test inserts rows through the content resolver and polls the row's status column
 * until it is terminal. The server handler shares two fields with the tests. cut makes each GET
 * send only half its range and then drop the connection. served counts body bytes written, so a
 * test can measure how much a resumed download fetched again. The last test drives the FTP
 * download thread directly with an FTPClient subclass, to check that it never waits for a transfer
 * reply when no range is left.
 */
package com.example.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.example.downloads.DownloadsContract.DownloadStatus;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
    /**
     * Filled once from seed 7, so every run serves the same content and the saved file can be
     * compared byte for byte.
     */
    private static final byte[] DATA = new byte[300000];

    static {
        new Random(7).nextBytes(DATA);
    }

    /**
     * Body bytes written by all GET replies together; the resume test reads it before and after
     * the resume to measure how much was fetched again.
     */
    private final AtomicLong served = new AtomicLong();
    /**
     * Volatile because the server's pool threads read it while the test thread switches it between
     * the failing phase and the resuming phase.
     */
    private volatile boolean cut;
    private HttpServer http;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Port 0 lets the system pick a free port; httpUrl reads it back, so URLs can only be
        // built after this runs.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves DATA at /f.bin with HEAD and byte ranges; when cut, each GET sends half its
        // range, waits past the engine's progress report and drops the connection.
        http.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (!exchange.getRequestURI().getPath().equals("/f.bin")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (!head && !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else {
                int start = 0, end = DATA.length - 1;
                if (range != null) {
                    // Strips the leading "bytes=" (6 characters) and splits on the dash;
                    // "bytes=1000-" gives a single part, so end stays at the last index.
                    String[] parts = range.substring(6).split("-");
                    start = Integer.parseInt(parts[0]);
                    // An end of 0 is read as open, like a missing end; any other end is clamped,
                    // so "bytes=0-999999" yields end 299999.
                    if (parts.length > 1 && !parts[1].equals("0")) {
                        end = Math.min(end, Integer.parseInt(parts[1]));
                    }
                }
                // The end is inclusive: bytes=100-199 gives 100 bytes.
                int length = end - start + 1;
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
                // A Range header alone picks 206 over 200; HEAD passes -1 so no body is sent,
                // while the Content-Length set above still reports the size.
                exchange.sendResponseHeaders(range != null ? 206 : 200, head ? -1 : length);
                if (!head) {
                    OutputStream out = exchange.getResponseBody();
                    // When cut, only the first half is written, e.g. 150000 of a full 300000-byte
                    // range, so the client gets less than the declared length.
                    int sent = cut ? length / 2 : length;
                    out.write(DATA, start, sent);
                    out.flush();
                    served.addAndGet(sent);
                    if (cut) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ignored) {
                        }
                        throw new IOException("cut"); // the server then closes the connection
                    }
                }
            }
            exchange.close();
        });
        // A cached pool lets several ranged GETs be answered at once instead of one after another.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server without waiting for exchanges still open.
        http.stop(0);
    }

    private String httpUrl(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    private Uri insert(String url) {
        ContentValues values = new ContentValues();
        values.put("uri", url);
        return resolver.insert(DownloadStatus.CONTENT_URI, values);
    }

    /**
     * Polls every 100 ms for up to 300 tries, about 30 s, returning the first terminal status and
     * failing the test if none comes.
     */
    private int awaitEnd(Uri row) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Cursor cursor = resolver.query(row, new String[]{"status"}, null, null, null);
            cursor.moveToFirst();
            int status = cursor.getInt(0);
            cursor.close();
            if (DownloadStatus.isTerminal(status)) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("download did not end");
    }

    private byte[] downloaded(Uri row) throws Exception {
        // Called only after a successful status, when _data holds the path of the finished file.
        Cursor cursor = resolver.query(row, new String[]{"_data"}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void httpDownloadIsResumedAfterAnInterruption() throws Exception {
        // First phase: every GET is cut short, so the download must end in a failed status.
        cut = true;
        Uri row = insert(httpUrl("/f.bin"));
        assertTrue(DownloadStatus.isFailed(awaitEnd(row)));

        cut = false;
        // Baseline of bytes served so far; the resumed run must add fewer than the whole file.
        long before = served.get();
        ContentValues values = new ContentValues();
        // Writing status 190 back to the row makes the engine run the download again, as the wait
        // for success below shows.
        values.put("status", 190);
        resolver.update(row, values, null, null);
        assertTrue(DownloadStatus.isSuccessful(awaitEnd(row)));
        assertArrayEquals(DATA, downloaded(row));
        // Fewer than 300000 new bytes shows that the kept bytes were not fetched again; a restart
        // from offset 0 would serve the whole file.
        assertTrue(served.get() - before < DATA.length);
    }

    @Test
    public void missingFileEndsInFailure() throws Exception {
        // The handler answers 404 for every path but /f.bin.
        assertTrue(DownloadStatus.isFailed(awaitEnd(insert(httpUrl("/missing.bin")))));
    }

    @Test
    public void anFtpTaskWithNoRangeLeftWaitsForNoTransferReply() throws Exception {
        // An array so the anonymous FTPClient below can set the flag from inside.
        boolean[] waited = {false};
        // The listener is a proxy that answers every call with null, so the task's callbacks have
        // no effect on the test.
        FtpDownloadThread task = new FtpDownloadThread(RuntimeEnvironment.getApplication(), (DownloadTaskListener) Proxy
                .newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DownloadTaskListener.class}, (p, m, a) -> null), 0);
        task.ftp = new FTPClient() { // connected; no transfer is ever opened, so no reply would come
            @Override
            public boolean isConnected() {
                return true;
            }

            @Override
            public boolean completePendingCommand() {
                waited[0] = true;
                return true;
            }
        };
        // The task runs on its own thread; the URL and the two messages, 3 and then 8, are handed
        // to it after it starts, and the test then gives it 10 s to finish.
        task.start();
        task.setUrl("ftp://127.0.0.1/f.bin");
        task.sendMessage(3, null, null);
        task.sendMessage(8, null, null);
        task.join(10000);
        // completePendingCommand is the call that would wait for the transfer reply, so reaching
        // it at all fails the test.
        assertFalse(waited[0]);
    }
}
