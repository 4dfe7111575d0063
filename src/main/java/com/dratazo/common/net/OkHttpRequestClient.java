/*
 * Runs an HttpRequest synchronously with OkHttp and copies the result into HttpResponse. execute
 * copies the headers and the URL including query parameters, attaches a body for POST and PUT
 * chosen by buildRequestBody, and blocks until the reply arrives. Every exception, including
 * timeouts, is stored in the response rather than thrown, so the caller always gets a non-null
 * HttpResponse. On Android's main thread the network call throws, and that exception also ends up
 * in response.exception.
 */
package com.dratazo.common.net;

import android.text.TextUtils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.dratazo.model.ImageFile;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class OkHttpRequestClient extends HttpClient {

    @Override
    public HttpResponse execute(HttpRequest request) {
        // A fresh client per request, with a 45 s connect timeout and 30 s read and write
        // timeouts.
        OkHttpClient httpClient = new OkHttpClient();
        httpClient.setConnectTimeout(45000L, TimeUnit.MILLISECONDS);
        httpClient.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
        httpClient.setWriteTimeout(30000L,TimeUnit.MILLISECONDS);

        HttpResponse response = new HttpResponse();
        try {
            Request.Builder b = new Request.Builder();
            for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
                b.addHeader(e.getKey(), e.getValue());
            }
            b.url(request.getUrl());
            HttpRequest.HttpMethod method = request.getMethod();
            // GET sends no body; PUT and POST each get one from buildRequestBody.
            if(method == HttpRequest.HttpMethod.GET) {
                b.get();
            } else if(method == HttpRequest.HttpMethod.PUT) {
                b.put(buildRequestBody(request));
            } else if(method == HttpRequest.HttpMethod.POST) {
                b.post(buildRequestBody(request));
            }
            Response okHttpResponse = httpClient.newCall(b.build()).execute();
            if(response != null) {
                response.code = okHttpResponse.code();
                // With a callback, the body string goes to it and response.body stays null; the
                // callback runs before message is set, so response.message is still null inside
                // it.
                Callback callback = request.getCallback();
                if (callback != null) {
                    callback.onResponse(okHttpResponse.body().string(), response);
                } else {
                    response.body = okHttpResponse.body().string();
                }
                response.message = okHttpResponse.message();
            }
        } catch (Exception e) {
            if(response != null) {
                response.exception = e;
            }
        }
        return response;
    }

    /**
     * Picks the body format by priority: any files give a multipart form with the form fields
     * first and then the files; otherwise form fields give a URL-encoded form; otherwise a
     * non-empty JSON string; otherwise an empty body. For example, one form field and no files
     * gives a form-encoded body, and the JSON string is then ignored.
     */
    private RequestBody buildRequestBody(HttpRequest request) {
        RequestBody body = null;
        Set<Map.Entry<String, ImageFile>> files = request.getFiles().entrySet();
        if(!files.isEmpty()) {
            MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
            Set<Map.Entry<String,String>> params = request.getFormParams().entrySet();
            if (!params.isEmpty()) {
                for (Map.Entry<String, String> entry : params) {
                    builder.addFormDataPart(entry.getKey(), entry.getValue());
                }
            }

            for (Map.Entry<String, ImageFile> entry : files) {
                // source is used as a file path, and the part's file name is its last segment,
                // e.g. "/sdcard/a/pic.jpg" is sent as "pic.jpg".
                File file = new File(entry.getValue().source);
                builder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(entry.getValue().mediaType, file));
            }
            body = builder.build();
        } else {
            Set<Map.Entry<String,String>> params = request.getFormParams().entrySet();
            if(!params.isEmpty()) {
                FormEncodingBuilder builder = new FormEncodingBuilder();
                for(Map.Entry<String, String> entry : params) {
                    builder.add(entry.getKey(), entry.getValue());
                }
                body = builder.build();
            } else {
                String json = request.getBody();
                if(!TextUtils.isEmpty(json)) {
                    body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
                } else {
                    // OkHttp rejects POST and PUT without a body, so an empty body with no content
                    // type is sent instead.
                    body = RequestBody.create(null, "");
                }
            }
        }
        return body;
    }
}
