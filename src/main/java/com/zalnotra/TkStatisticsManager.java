/*
 * Records classroom usage events and forwards each one to the statistics API that TKPluginsManager
 * provides. One lazily created instance owns a single HashMap, and every onEvent method reuses it.
 * Each method clears the map, puts its parameters into it, and sends it under a fixed event name.
 * Because the map is reused, it only ever holds the pairs of the most recent event.
 */
package com.zalnotra;

import android.content.Context;

import com.obnovex.functiondomain.TKPluginsManager;

import java.util.HashMap;

/**
 * 本类用于记录教室内各功能点击次数
 */
public class TkStatisticsManager {
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile TkStatisticsManager mInstance = null;
    private Context mContext;
    private HashMap map;

    /**
     * Once mInstance is set, any further construction throws. This keeps the single instance
     * unique even if the private constructor is reached some other way.
     */
    private TkStatisticsManager() {
        if (mInstance != null) {
            throw new RuntimeException("instance is exist!");
        }
    }

    /**
     * The lock is taken only while mInstance is still null, and the null check is repeated inside
     * it. Two threads that race past the first check therefore still create only one instance.
     */
    public static TkStatisticsManager getInstance() {
        if (mInstance == null) {
            synchronized (TkStatisticsManager.class) {
                if (mInstance == null) {
                    mInstance = new TkStatisticsManager();
                }
            }
        }
        return mInstance;
    }

    public void onEventLoginDeviceAndRole(String user_identity) {
        if (map == null) {
            map = new HashMap();
        }
        // The clear is required because the map is shared across calls; without it, keys from an
        // earlier event would be sent again with this one.
        map.clear();
        map.put("device_type", "Android");
        map.put("user_identity", user_identity);
        TKPluginsManager.getInstance().getStatisticsApi().onEventObject("login_page_select_role", map);
    }

    public void onEventVideoLayout(String video_layout_type) {
        if (map == null) {
            map = new HashMap();
        }
        map.clear();
        map.put("video_layout_type", video_layout_type);
        TKPluginsManager.getInstance().getStatisticsApi().onEventObject("video_layout", map);

    }

    public void onEventUserListClick(String user_icon_name, String user_id) {
        if (map == null) {
            map = new HashMap();
        }
        map.clear();
        // The icon name is used as the key and the user id as the value. The event therefore
        // carries one pair whose key changes with the icon that was clicked.
        map.put(user_icon_name, user_id);
        TKPluginsManager.getInstance().getStatisticsApi().onEventObject("user_list_icon_click", map);

    }

    public void onEventVideoListClick(String video_icon_name, String user_id) {
        if (map == null) {
            map = new HashMap();
        }
        map.clear();
        map.put(video_icon_name, user_id);
        TKPluginsManager.getInstance().getStatisticsApi().onEventObject("video_list_icon_click", map);

    }

    public void onEventAllControlClick(String all_icon_name, String user_id) {
        if (map == null) {
            map = new HashMap();
        }
        map.clear();
        map.put(all_icon_name, user_id);
        TKPluginsManager.getInstance().getStatisticsApi().onEventObject("all_control", map);

    }

    /**
     * 翻译
     */
    public void onEventChatPageTranslateClick(String user_icon_name, String tag) {
        if (map == null) {
            map = new HashMap();
        }
        map.clear();
        map.put(user_icon_name, tag);
        TKPluginsManager.getInstance().getStatisticsApi().onEventObject("chat_page_translate", map);
    }

}
