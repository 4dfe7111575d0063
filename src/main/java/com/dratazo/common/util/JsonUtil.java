/*
 * Thin static wrappers that build a new Gson instance on every call to convert objects to JSON and
 * back by Class or by generic Type, plus a String map to JSON converter.
 */
package com.dratazo.common.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONObject;

public class JsonUtil {

    public static String toJson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }

    public static Object fromJson(Class clazz, String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, clazz);
    }

    public static Object fromJson(Type type, String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }

    /**
     * Uses org.json, not Gson, so the output is a flat JSON object whose values are all strings.
     */
    public static String mapToJson(Map<String, String> map) {
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject.toString();
    }
}
