package com.dratazo.common.net;

import android.text.TextUtils;

import com.d.a.o;
import com.d.a.t;
import com.d.a.u;
import com.d.a.v;
import com.d.a.x;
import com.d.a.y;
import com.d.a.z;
import com.dratazo.model.ImageRequest;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class OkHttpRequestClient extends HttpClient2 {

    @Override
    public HttpResponse2 execute(HttpRequest request) {
        // A new client is built for each request, with 45 s and 30 s timeouts.
        v httpClient = new v();
        httpClient.a(45000L, TimeUnit.MILLISECONDS);
        httpClient.b(30000L, TimeUnit.MILLISECONDS);
        httpClient.c(30000L,TimeUnit.MILLISECONDS);

        HttpResponse2 response = new HttpResponse2();
        try {
            x.a_2 b = new x.a_2();
            // Headers are added before the method and body are set on the builder.
            for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
                b.b(e.getKey(), e.getValue());
            }
            b.a(request.getUrl());
            HttpRequest.HttpMethod method = request.getMethod();
            if(method == HttpRequest.HttpMethod.GET) {
                b.a();
            } else if(method == HttpRequest.HttpMethod.PUT) {
                b.b(buildRequestBody(request));
            } else if(method == HttpRequest.HttpMethod.POST) {
                b.a(buildRequestBody(request));
            }
            z okHttpResponse = httpClient.a(b.b()).a();
            if(response != null) {
                response.code = okHttpResponse.c();
                Callback callback = request.getCallback();
                if (callback != null) {
                    callback.onResponse(okHttpResponse.g().d(), response);
                } else {
                    response.body = okHttpResponse.g().toString();
                }
                response.message = okHttpResponse.d();
            }
        } catch (Exception e) {
            if(response != null) {
                response.exception = e;
            }
        }
        return response;
    }

    /**
     * Precedence: files as multipart together with form params, then form params alone, then the
     * JSON body, then an empty body.
     */
    private y buildRequestBody(HttpRequest request) {
        y body = null;
        Set<Map.Entry<String, ImageRequest>> files = request.getFiles().entrySet();
        if(!files.isEmpty()) {
            u builder = new u().a(u.e);
            Set<Map.Entry<String,String>> params = request.getFormParams().entrySet();
            if (!params.isEmpty()) {
                for (Map.Entry<String, String> entry : params) {
                    builder.a(entry.getKey(), entry.getValue());
                }
            }

            for (Map.Entry<String, ImageRequest> entry : files) {
                // source is read as a file path, and the part's filename is taken from its last
                // path segment.
                File file = new File(entry.getValue().source);
                builder.a(entry.getKey(), file.getName(), y.a(entry.getValue().mediaType, file));
            }
            body = builder.a();
        } else {
            Set<Map.Entry<String,String>> params = request.getFormParams().entrySet();
            if(!params.isEmpty()) {
                o builder = new o();
                for(Map.Entry<String, String> entry : params) {
                    builder.a(entry.getKey(), entry.getValue());
                }
                body = builder.a();
            } else {
                String json = request.getBody();
                if(!TextUtils.isEmpty(json)) {
                    body = y.a(t.a("application/json; charset=utf-8"), json);
                } else {
                    // PUT and POST get an empty body rather than null.
                    body = y.a(null, "");
                }
            }
        }
        return body;
    }
}
