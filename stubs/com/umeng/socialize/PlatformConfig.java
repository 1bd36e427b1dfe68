/*
 * Stand-in for the Umeng share SDK's PlatformConfig (com.umeng.socialize): keeps the WeChat app
 * credentials that shares are made with.
 */
package com.umeng.socialize;

public class PlatformConfig {
    private static String weixinId;
    private static String weixinSecret;

    public static void setWeixin(String id, String secret) {
        weixinId = id;
        weixinSecret = secret;
    }

    static boolean isWeixinSet() {
        return weixinId != null && weixinSecret != null;
    }
}
