/*
 * Converts objects to and from JSON through one shared Gson instance, which Gson supports across
 * threads.
 */
package com.fenbemex.goodmoney.util;

import com.google.gson.Gson;

/**
 * JSON 转换
 */
public class GsonUtils {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
