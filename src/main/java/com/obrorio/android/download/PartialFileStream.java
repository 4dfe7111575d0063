/*
 * Wraps another Transport so that downloads are cached on disk as ".partial" files in one
 * directory and can be resumed after an interrupted read. open first purges stale cache files,
 * then either resumes the partial for the URL or starts a new one. Both paths end in
 * appendToPartial, which copies the network stream into the file, moves it to a ".completed" name
 * and returns a stream that deletes that file on close. A resume asks the source for the bytes
 * from 100 before the local end onward and compares sampled overlap bytes before appending.
 * Header, timeout, status and abort calls go to the source.
 */
package com.obrorio.android.download;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public final class PartialFileStream implements Transport {

    /**
     * The network transport; its headers are shared state, so resumePartial sets Range and
     * startPartial removes it before each open.
     */
    private Transport source;
    private PartialFileManager partials;
    private Logger log = Logger.getInstance().forObject(this);
    /**
     * Set by abort and read in appendToPartial under the same monitor, so an IO failure after
     * abort is reported as TransportException.
     */
    private boolean aborted;

    /**
     * @param source the transport to use for network operations when partial file is not
     *               available
     * @param directory local storage to be used for storing downloaded partial files
     */
    public PartialFileStream(Transport source, File directory) {
        this.source = source;
        this.partials = new PartialFileManager(directory);
    }

    /**
     * The caller hands over in, and it is closed here on every path; the data is copied to the end
     * of file in 65535-byte chunks until read returns -1.
     */
    private InputStream appendToPartial(File file, InputStream in) throws TransportException, IOException {

        log.debug("appendPartial");
        log.value("partial", file.getAbsolutePath());

        // Append mode keeps the bytes already in a resumed partial; for a new partial the file is
        // empty.
        FileOutputStream out = new FileOutputStream(file, true);

        File saved = null;
        IOException ex = null;
        boolean completed = false;

        try {
            byte[] buffer = new byte[65535];

            while (true) {
                int count;
                try {
                    count = in.read(buffer);
                } catch (IOException e) {
                    // a failed read keeps the partial file so it can be resumed
                    completed = true;
                    // Rethrown so that the outer catch below can map it to TransportException when
                    // the download was aborted.
                    throw new IOException(e);
                }
                if (count == -1) break;

                out.write(buffer, 0, count);
            }
            // completePartial creates an empty file named from the text before the first dot plus
            // ".completed" (e.g. "abc.partial" gives "abc.completed"), and renameTo then moves the
            // downloaded bytes onto that name.
            saved = partials.completePartial(file);
            file.renameTo(saved);
            log.value("completed", saved.getAbsolutePath());
            completed = true;

            final InputStream result = new PartialFileInputStream(saved, log);
            // Clearing saved once the stream exists means the finally block cannot delete the file
            // the caller is about to read.
            saved = null;
            return result;
        } catch (IOException e) {
            ex = e;
            synchronized (this) {
                if (aborted) {
                    log.debug("aborted, stop downloading NOW");
                    throw new TransportException(ex);
                } else {
                    throw ex;
                }
            }
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
            log.value("thecase", completed);
            // completed is still false when writing or finishing failed, so both the partial and
            // any completed file are removed and a damaged cache entry is not resumed later.
            if (!completed) {
                if (file != null) file.delete();
                if (saved != null) saved.delete();
            }
        }
    }

    /**
     * Requests data from 100 bytes before the local end so the overlap can be compared; e.g. a
     * 5000-byte partial sends "Range: bytes=4900-" and expects the first 100 bytes received to
     * match local bytes 4900 to 4999.
     */
    private InputStream resumePartial(File partial, String url) throws TransportException, IOException
    {
        log.debug("resumePartial");
        log.debug("url: " + url);

        InputStream result, in;
        in = null;

        final long pl = partial.length();
        log.value("pl", pl);
        FileInputStream pin = null;

        try {
            // Under 100 bytes there is no full overlap to compare, so the partial is discarded and
            // a fresh download starts.
            if (pl < 100) {
                partial.delete();
                result = startPartial(url);
                return result;
            }

            source.addHeader("Range", "bytes=" + (pl - 100) + "-");
            in = result = source.open(url);

            // Status 200 means the Range header was ignored and the body is the whole file; that
            // stream is returned as is, without caching.
            if (source.getStatusCode() == 200) {
                log.debug("partials not supported");
                // the source sends the whole file, hand its stream to the caller
                in = null;
            } else {
                byte[] remoteTail = new byte[100];
                int got = 0, n;
                // Loops because one read may return fewer bytes than asked; it stops at 100 bytes
                // or at end of stream.
                while (got < 100 && (n = result.read(remoteTail, got, 100 - got)) > 0) {
                    got += n;
                }

                // in still points at the range response here, so the finally block closes it while
                // startPartial opens a new stream.
                if (got < 100) {
                    log.debug("cannot read tail");
                    result = startPartial(url);
                } else {
                    pin = new FileInputStream(partial);
                    // Positions the reader at the start of the local overlap; the read below must
                    // return exactly 100 bytes.
                    pin.skip(pl - 100);
                    byte[] partialTail = new byte[100];
                    if (pin.read(partialTail) != 100) {
                        log.debug("cannot read tail from partial");
                        partial.delete();
                        result = startPartial(url);
                    } else {
                        // Only bytes 0, 50 and 99 of the overlap are compared, a sampled check
                        // rather than a full equality test.
                        if (remoteTail[0] != partialTail[0]
                            || remoteTail[50] != partialTail[50]
                            || remoteTail[99] != partialTail[99])
                        {
                            log.debug("tails doesn't match");
                            partial.delete();
                            result = startPartial(url);
                        } else {
                            // appendToPartial closes the source stream itself
                            in = null;
                            // With the 100 overlap bytes already consumed from result, the rest of
                            // that stream continues right after the local end, so appending it
                            // yields the whole file.
                            result = appendToPartial(partial, result);
                        }
                    }
                }
            }
            return result;
        } finally {
            // Closes the local reader and the range response on each path that did not hand the
            // response to the caller or to appendToPartial.
            if (pin != null) IoUtils.closeQuietly(pin);
            if (in != null) IoUtils.closeQuietly(in);
        }
    }

    /**
     * Creates an empty partial for the URL, replacing any existing one, and drops a Range header
     * left from a resume attempt so the whole file is requested.
     */
    private InputStream startPartial(String url) throws TransportException, IOException
    {
        log.debug("initPartial");
        log.debug("url: " + url);
        File partial = partials.createPartial(url);
        source.removeHeader("Range");
        final InputStream in = source.open(url);
        return appendToPartial(partial, in);
    }

    /**
     * Maps URLs to cache files in one directory: "<toFileName(url)>.partial" while downloading,
     * and the text before the first dot plus ".completed" once finished.
     */
    final static class PartialFileManager {

        PartialFileManager(File directory) {
            this.directory = directory;
        }

        final File completePartial(File partial) throws IOException {
            // Only the part before the first dot is kept, so a dot inside the name made by
            // toFileName shortens the completed name.
            String[] parts = partial.getName().split("\\.");
            File completed = new File(directory, parts[0] + ".completed");
            if (completed.exists()) {
                completed.delete();
            }
            completed.createNewFile();
            return completed;
        }

        final File createPartial(String url) throws IOException {
            File partial = new File(directory, IoUtils.toFileName(url) + ".partial");
            if (partial.exists()) {
                partial.delete();
            }
            partial.createNewFile();
            return partial;
        }

        /**
         * Ages are judged by last-modified time; e.g. a completed file last modified two hours ago
         * has a delta of 7200000 ms, over the 3600000 limit, and is deleted. Files matching
         * neither suffix are left alone.
         */
        final void invalidateStale() {
            log.debug("invalidatePartials");
            String[] files = directory.list();
            final long now = new Date().getTime();

            // File.list returns null when the directory is missing or cannot be read; nothing is
            // purged then.
            if (files != null) {
                for (String name : files) {
                    File f = new File(directory, name);
                    long lastModified = f.lastModified();

                    log.value("f", f.getAbsolutePath());
                    log.value("delta", now - lastModified);

                    if (name.endsWith("partial")
                        && ((now - lastModified) > partialMaxAge))
                    {
                        log.debug("invalidated");
                        f.delete();
                    } else if (name.endsWith("completed")
                        && ((now - lastModified) > completedMaxAge))
                    {
                        log.debug("invalidated");
                        f.delete();
                    }
                }
            }
        }

        final File findPartial(String url) {
            File partial = new File(directory, IoUtils.toFileName(url) + ".partial");
            if (!partial.exists()) {
                return null;
            } else {
                return partial;
            }
        }

        private final File directory;
        /**
         * Compared against millisecond deltas: 60 hours for partials and one hour for completed files.
         */
        private long partialMaxAge = 60 * 60 * 60 * 1000L;
        private long completedMaxAge = 60 * 60 * 1000L;
        private Logger log = Logger.getInstance().forObject(this);
    }

    /**
     * A file stream that deletes its file on close, so a completed download can be read once.
     */
    public final static class PartialFileInputStream extends FileInputStream {

        public PartialFileInputStream(File file, Logger logger) throws FileNotFoundException {
            super(file);
            this.file = file;
            log = logger;
        }

        @Override
        public final void close() throws IOException {
            try {
                super.close();
            } finally {
                if (file != null) {
                    log.debug("invalidate");
                    file.delete();
                    // Cleared so a second close does not try to delete the file again.
                    file = null;
                }
            }
        }

        private File file;
        private Logger log;
    }

    @Override
    public final synchronized void abort() {
        log.debug("abort");
        aborted = true;
        source.abort();
    }

    @Override
    public final void setTimeout(long t) {
        source.setTimeout(t);
    }

    @Override
    public final void removeHeader(String name) {
        source.removeHeader(name);
    }

    @Override
    public final void addHeader(String name, String value) {
        source.addHeader(name, value);
    }

    @Override
    public final int getStatusCode() {
        return source.getStatusCode();
    }

    @Override
    public final InputStream open(String url) throws TransportException, IOException {
        log.debug("get");
        log.debug("url: " + url);

        // Stale entries are purged first, so an old partial is never resumed.
        partials.invalidateStale();
        InputStream result;

        final File partial = partials.findPartial(url);

        if (partial != null) {
            result = resumePartial(partial, url);
        } else {
            result = startPartial(url);
        }

        return result;
    }
}
