/*
 * Stores values of several types in the private preferences file tk_share_helper, separate from
 * tk_share_data, while reads exist only for booleans, beside a key check and a full wipe. Every
 * write is applied in the background with apply.
 */
package com.zalnotra.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Typed key/value store; put picks the editor method by the value's type. */
public class SharePreferencesHelper {
    private static final String FILE_NAME = "tk_share_helper";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    /**
     * If the key holds a value of another type, such as a string written by put, SharedPreferences
     * throws ClassCastException instead of returning defValue.
     */
    public static boolean get(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static boolean contains(Context context, String key) {
        return sp(context).contains(key);
    }

    public static void clear(Context context) {
        // Wipes every key in tk_share_helper only.
        sp(context).edit().clear().apply();
    }
}
