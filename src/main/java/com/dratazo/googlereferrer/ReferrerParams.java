/*
 * Splits a referrer query string into key/value pairs and exposes the utm_source and invite_id
 * values; parse is the only way the map gets filled.
 */
package com.dratazo.googlereferrer;

import java.util.HashMap;

public class ReferrerParams {
    public static  String utmSourceKey = "utm_source";
    public static String inviteIdKey = "invite_id";
    private String query;
    private HashMap<String, String> params = new HashMap<>();

    /**
     * Query must be non-null; pieces such as "a=b=c" or "a=" do not split into exactly two parts
     * and are skipped, and a repeated key keeps its last value.
     */
    public static ReferrerParams parse(String query) {
        ReferrerParams referrerParams = new ReferrerParams();
        referrerParams.query = query;
        String[] array = query.split("&");
        if (array != null && array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                String param = array[i];
                String[] keyValue = param.split("=");
                if (keyValue != null && keyValue.length == 2) {
                    referrerParams.params.put(keyValue[0], keyValue[1]);
                }
            }
        }
        return referrerParams;
    }

    public String getUtmSource() {
        return params.get(utmSourceKey);
    }

    public String getInviteId() {
        return params.get(inviteIdKey);
    }
}
