/*
 * Returns a new OkHttp-backed HttpClient on each call.
 */
package com.dratazo.common.net;

public class HttpClientFactory {

    public static HttpClient create() {
        return new OkHttpRequestClient();
    }

}
