/*
 * Defines a transport-neutral request and response model: HttpRequest gathers the method, URL,
 * headers, form fields, query parameters, files and an optional callback, and a subclass turns it
 * into a network call through execute, which returns an HttpResponse. Query parameters are applied
 * only when the URL is read, so they can be added before or after setUrl. When a callback is set,
 * OkHttpRequestClient passes the body to it instead of storing it in HttpResponse.body.
 */
package com.dratazo.common.net;

import android.net.Uri;

import com.dratazo.model.ImageFile;

import java.util.HashMap;
import java.util.Map;

public abstract class HttpClient {

    /**
     * code and message describe the server's reply; when the call fails, exception is set instead,
     * so callers need to check it before the other fields.
     */
    public static class HttpResponse {
        public int code;
        public String message;
        public Object body;
        public Exception exception;
    }

    public static class HttpRequest {

        private HttpMethod method = HttpMethod.GET;

        private String url;

        private String body;

        private Map<String, String> headers = new HashMap<>();

        private Map<String, String> formParams = new HashMap<>();

        private Map<String, String> queryParams = new HashMap<>();

        private Map<String, ImageFile> files = new HashMap<>();

        private Callback callback;

        public static enum HttpMethod {
            GET, POST, PUT
        }

        public void setMethod(HttpMethod method) {
            this.method = method;
        }

        public HttpMethod getMethod() {
            return method;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return getUri().toString();
        }

        public Uri getUri() {
            Uri uri = Uri.parse(url);
            Uri.Builder builder = uri.buildUpon();
            if(!queryParams.isEmpty()) {
                for(Map.Entry<String, String> entry : queryParams.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            return builder.build();
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        /**
         * Returns the live map, so changes made by the caller change the request.
         */
        public Map<String, String> getHeaders() {
            return headers;
        }

        public void addFormParam(String key, String value) {
            formParams.put(key, value);
        }

        public Map<String, String> getFormParams() {
            return formParams;
        }

        public void addQueryParam(String name, String value) {
            queryParams.put(name, value);
        }

        /**
         * A key that is already present gets its file replaced by the new one.
         */
        public void addFiles(Map<String, ImageFile> files) {
            this.files.putAll(files);
        }

        public Map<String, ImageFile> getFiles() {
            return this.files;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        public Callback getCallback() {
            return this.callback;
        }

        public String getBody() {
            return body;
        }
    }

    /**
     * Receives the response body together with the response whose code is already set.
     */
    public static interface Callback {
        void onResponse(Object obj, HttpResponse response);
    }

    public abstract HttpResponse execute(HttpRequest request);

}
