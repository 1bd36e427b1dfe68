/*
 * Stand-in for the Umeng common SDK's UMConfigure (com.umeng.commonsdk): keeps the app key, channel and
 * device type the analytics were set up with.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    private static boolean logEnabled;
    private static String appKey;
    private static String channel;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void preInit(Context context, String key, String channelName) {
        appKey = key;
        channel = channelName;
        if (logEnabled) {
            Log.d("UMConfigure", "preInit " + key + " " + channelName);
        }
    }

    /**
     * Push secret ignored here; Umeng uses it for push.
     */
    public static void init(Context context, String key, String channelName, int deviceType, String pushSecret) {
        appKey = key;
        channel = channelName;
        if (logEnabled) {
            Log.d("UMConfigure", "init " + key + " " + channelName + " device " + deviceType);
        }
    }
}
