/*
 * Reads and writes values in one private preferences file, tk_share_data, through generic boolean
 * and string accessors and named wrappers for the room sign-in flag and the web form version.
 * Writes use apply, so they take effect in memory at once and reach disk in the background.
 */
package com.zalnotra.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {
    private static final String FILE_NAME = "tk_share_data";
    private static final String KEY_SIGN_IN = "liveRoomSignIn";
    private static final String KEY_WEB_FORM_VERSION = "liveRoomWebFormVersion";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    /**
     * Stored under the private key KEY_SIGN_IN; a later read has to use the same key name.
     */
    public static void saveLiveRoomSignInInfo(Context context, boolean signedIn) {
        putBoolean(context, KEY_SIGN_IN, signedIn);
    }

    public static String getLiveRoomWebFormVersion(Context context) {
        // Gives "" rather than null when nothing was saved, so callers need no null check.
        return getString(context, KEY_WEB_FORM_VERSION, "");
    }

    public static void saveLiveRoomWebFormVersion(Context context, String version) {
        putString(context, KEY_WEB_FORM_VERSION, version);
    }
}
