/*
 * Debug logging through android.util.Log that passes the text "null" in place of a null message.
 */
package com.talmeno.utils;

import android.util.Log;

public class TKLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg == null ? "null" : msg);
    }
}
