/*
 * Performs one HTTP GET with Apache HttpClient and returns the body as a stream, with request
 * headers, a connect timeout and abort from another thread. open() builds the request under the
 * object's lock, so abort() finds either no request yet, and the flag makes open() refuse, or a
 * request it can abort. An I/O failure after an abort is rethrown as TransportException so
 * Downloader can tell cancellation from network errors. The status code and response headers are
 * kept only after a successful open.
 */
package com.obrorio.android.download;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpTransport implements Transport {
    /**
     * Raw map of header name to value, copied onto the request each time open() runs. Changes made
     * after an open affect only later opens.
     */
    private Map requestHeaders = new HashMap();
    private Long timeoutMillis;
    private Logger logger = Logger.getInstance()
            .forObject(this);

    private Header[] responseHeaders;
    private Integer statusCode;
    private HttpGet request;
    /**
     * Set by abort() and checked in open() both before building the request and after an I/O
     * failure. It is never reset, so an aborted transport refuses every later open.
     */
    private AtomicBoolean aborted = new AtomicBoolean(false);

    @Override
    public final synchronized void abort() {
        logger.debug("abort");
        aborted.set(true);

        // request stays null until open() builds it. In that case only the flag is set, and open()
        // throws when it reaches its check.
        if (request != null) {
            logger.debug("abort the request");
            request.abort();
        }
    }

    @Override
    public final void setTimeout(long millis) {
        // A value of 0 or less leaves the client's default connect timeout, because open() skips
        // it. Downloader passes 1000 * -1 = -1000 when no timeout is configured.
        timeoutMillis = Long.valueOf(millis);
        logger.debug("setHttpTimeout");
        logger.logValue("timeout", Long.valueOf(millis));
    }

    @Override
    public final void removeHeader(String key) {
        requestHeaders.remove(key);
        logger.logValue("delete header", key);
    }

    @Override
    public final void addHeader(String key, String value) {
        requestHeaders.put(key, value);
        logger.debug("addRequestHeader");
        logger.logValue(key, value);
    }

    @Override
    public final int getStatusCode() {
        // Throws until open() has received a response.
        if (statusCode == null) {
            throw new IllegalStateException("must be called after get");
        }

        return statusCode.intValue();
    }

    @Override
    public final InputStream open(String url) throws TransportException, IOException {
        logger.debug("get");
        logger.debug("url: " + url);

        synchronized (this) {
            if (aborted.get()) {
                throw new TransportException("aborted");
            }

            request = new HttpGet(url);

            // set headers
            Iterator it = requestHeaders.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                request.addHeader((String)e.getKey(), (String)e.getValue());
            }

        }
        // The request is executed outside the lock so abort() can run while execute blocks;
        // aborting the request then makes execute fail with an IOException.
        DefaultHttpClient defClient = new DefaultHttpClient();

        // Only the connection timeout is set, so reading the body has no limit from this class.
        if (timeoutMillis != null && timeoutMillis.longValue() > 0) {
            HttpParams params = defClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, timeoutMillis.intValue());
        }

        InputStream bodyStream = null;
        try {
            HttpResponse response = defClient.execute(request);

            // extract headers
            HttpEntity respEntity = response.getEntity();
            // The wrapper is returned instead of the raw content so that closing it also finishes
            // the entity.
            bodyStream = new ResponseStream(respEntity.getContent(), response);
            responseHeaders = response.getAllHeaders();
            // Recorded only on success; after a failed open getStatusCode() still throws.
            statusCode = Integer.valueOf(response.getStatusLine().getStatusCode());

            return bodyStream;
        } catch (IOException ioe) {
            // termination
            if (bodyStream != null) {
                IoUtils.closeQuietly(bodyStream);
            }

            // The aborted flag, not the exception type, decides whether the failure counts as
            // cancellation.
            if (aborted.get()) {
                logger.debug("aborted, close the stream");
                throw new TransportException(ioe);
            }

            // regular exception
            throw ioe;
        }

    }

    /**
     * InputStream that delegates every read, skip, mark and reset to the entity content and ties
     * close to the HttpResponse it came from.
     */
    static final class ResponseStream
            extends InputStream {
        private final InputStream stream;
        private final HttpResponse response;

        public ResponseStream(InputStream in, HttpResponse resp) {
            this.stream = in;
            this.response = resp;
        }

        @Override
        public final int available()
                throws IOException {
            return this.stream.available();
        }

        @Override
        public final void close()
                throws IOException {
            // The inner stream is closed first, and the entity is consumed even if that close
            // fails. Errors from consuming are swallowed, so close() reports only the inner
            // stream's failure.
            try {
                this.stream.close();
            } finally {
                try {
                    if (this.response.getEntity() != null) {
                        this.response.getEntity().consumeContent();
                    }
                } catch (IOException e) {
                }
            }
        }

        @Override
        public final void mark(int readLimit) {
            this.stream.mark(readLimit);
        }

        @Override
        public final boolean markSupported() {
            return this.stream.markSupported();
        }

        @Override
        public final int read()
                throws IOException {
            return this.stream.read();
        }

        @Override
        public final int read(byte[] b)
                throws IOException {
            return this.stream.read(b);
        }

        @Override
        public final int read(byte[] b, int off, int len)
                throws IOException {
            return this.stream.read(b, off, len);
        }

        @Override
        public final synchronized void reset()
                throws IOException {
            this.stream.reset();
        }

        @Override
        public final long skip(long n)
                throws IOException {
            return this.stream.skip(n);
        }
    }
}
