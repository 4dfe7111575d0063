/*
 * Turns an HTTP response payload, given as a String or as a byte array decoded as UTF-8, into an
 * object parsed by JsonUtil and stores it in the response's body field, using the class when one
 * is set and otherwise the generic Type given to the constructor.
 */
package com.dratazo.common.convert;

import com.dratazo.common.net.HttpClient;
import com.dratazo.common.util.JsonUtil;

import java.lang.reflect.Type;
import java.nio.charset.Charset;

public class GsonConverter implements HttpClient.Callback {

    private Class clazz;
    private Type type;

    public GsonConverter(Type type) {
        this.type = type;
    }

    @Override
    public void onResponse(Object message, HttpClient.HttpResponse response) {
        String contentString = null;
        if(message instanceof String) {
            contentString = (String) message;
        } else if(message instanceof byte[]) {
            contentString = new String((byte[]) message, Charset.forName("UTF-8"));
        }
        // A payload of any other type leaves contentString null, so body is left untouched; a
        // parse error is printed and also leaves body as it was.
        try {
            if(contentString != null) {
                if (clazz != null) {
                    response.body = JsonUtil.fromJson(clazz, contentString);
                } else if(type != null) {
                    response.body = JsonUtil.fromJson(type, contentString);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
