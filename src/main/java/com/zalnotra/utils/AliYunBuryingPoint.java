/*
 * Sends one click-tracking event to the Alibaba Cloud Log Service track endpoint. It builds a GET
 * query string from the item name, a timestamp, room data, user data and device data. The
 * request's result is ignored.
 */
package com.zalnotra.utils;

import android.net.Uri;
import android.os.Build;

import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.zalnotra.room.RoomInfo;
import com.velmeren.room.TKRoomManager;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 阿里云 埋点
 */
public class AliYunBuryingPoint {
    private static String action = "click";
    private static String companyId = "10076";
    /**
     * The static initializer reads the role once, when the class is first used, so later role
     * changes are not reflected in events.
     */
    private static String role = TKRoomManager.getInstance().getMySelf().role+"";
    private static final String APIVersion = "0.6.0";

    /**
     * @param item item 为静态参数名称
     */
    public static void BuryingPointEvent(String item) {
        // The user's name is URL-encoded, so a space, '&' or '=' in it does not break the query;
        // the other values are appended as they are.
        StringBuilder url = new StringBuilder("https://room-event.cn-beijing.log.aliyuncs.com/logstores/user-op/track?") ;
        url.append("APIVersion=");
        url.append(APIVersion)
                .append("&ts=" + getUTCTimeStr())
                .append("&serial=" + getCurrentSerial())
                .append("&companyid=" + companyId)
                .append("&userid=" + getUserId())
                .append("&action=" + action)
                .append("&item=" + item)
                .append("&name=" + getUserNickName())
                .append("&device_type=" + getSystemModelType())
                .append("&role=" + role)
                .append("&room_type=" + getRoomType())
                .append("&os=" + getPhoneSystemVersion()) ;

        // Both callbacks are empty, so success and failure are both discarded.
        HttpHelp.getInstance().onGet(url.toString(), new ResponseCallBack() {
            @Override
            public void success(int statusCode, JSONObject obj) {

            }

            @Override
            public void failure(int statusCode, Throwable error, JSONObject response) {

            }
        });
    }

    /**
     * getTimeInMillis returns epoch milliseconds, which do not depend on the time zone set on the
     * Calendar.
     */
    private static String getUTCTimeStr() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        long timeInMillis = calendar.getTimeInMillis() ;
        return String.valueOf(timeInMillis);
    }

    private static String getCurrentSerial() {
        return RoomInfo.getInstance().getSerial() ;
    }

    private static String getUserId() {
        return TKRoomManager.getInstance().getMySelf().peerId ;
    }

    private static String getUserNickName() {
        return Uri.encode(TKRoomManager.getInstance().getMySelf().nickName);
    }

    private static int getRoomType() {
        return RoomInfo.getInstance().getRoomType() ;
    }

    private static String getSystemModelType() {
        return Build.MODEL;
    }

    private static String getPhoneSystemVersion() {
        return Build.VERSION.RELEASE ;
    }
}
