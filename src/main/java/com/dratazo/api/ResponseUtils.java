/*
 * Reads an HTTP response whose body may be an ApiResponse envelope, falling back when the response
 * is null or the body is some other type. A status of 0 is success, and getStatus falls back to 1,
 * so a missing envelope reads as non-success.
 */
package com.dratazo.api;

import com.dratazo.common.net.HttpClient;
import com.dratazo.model.ApiResponse;

public class ResponseUtils {
    public static boolean isSuccess(HttpClient.HttpResponse response) {
        return response != null && response.body instanceof ApiResponse ? ((ApiResponse) response.body).status == 0 : false;
    }

    public static String getMessage(HttpClient.HttpResponse response) {
        return response != null && response.body instanceof ApiResponse ? ((ApiResponse) response.body).msg : null;
    }

    public static Object getData(HttpClient.HttpResponse response) {
        if (response == null) {
            return 0;
        }
        return (response.body instanceof ApiResponse ? ((ApiResponse<?>) response.body).data : null);
    }

    /**
     * The code comes from the response itself, not from the envelope, so it is there even when the
     * body is not an ApiResponse.
     */
    public static int getCode(HttpClient.HttpResponse response) {
        return response == null ? 0 : response.code;
    }

    public static int getStatus(HttpClient.HttpResponse response) {
        return response != null && response.body instanceof ApiResponse ? ((ApiResponse<?>) response.body).status : 1;
    }
}
