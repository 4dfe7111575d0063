/*
 * Contract for opening a URL as an InputStream, with headers, a timeout, a status code and abort
 * from another thread. TransportException marks an aborted open, apart from ordinary IOException.
 */
package com.obrorio.android.download;

import java.io.IOException;
import java.io.InputStream;

public interface Transport {
    public void abort();

    public void setTimeout(long millis);

    public void removeHeader(String key);

    public void addHeader(String key, String value);

    public int getStatusCode();

    public InputStream open(String url)
            throws TransportException, IOException;

    public final class TransportException extends Exception {
        TransportException(IOException e) {
            super(e);
        }

        public TransportException(String msg) {
            super(msg);
        }
    }
}
