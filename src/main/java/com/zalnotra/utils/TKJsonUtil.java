package com.zalnotra.utils;

import com.google.gson.Gson;

public class TKJsonUtil {
    /**
     * One shared instance; Gson is thread-safe once built.
     */
    private static final Gson gson = new Gson();

    public static String objectToJson(Object object) {
        return gson.toJson(object);
    }

    /** Throws JsonParseException (a RuntimeException) on malformed JSON, as callers expect. */
    public static <T> T jsonToBean(String json, Class<T> clazz) {
        // Gson returns null for null input.
        return gson.fromJson(json, clazz);
    }
}
