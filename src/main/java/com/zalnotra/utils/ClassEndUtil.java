/*
 * Reads the room property "endtime", which optLong turns into 0 when it is absent, and subtracts
 * the given time from it. The result is negative once that time has passed.
 */
package com.zalnotra.utils;

import com.velmeren.room.TKRoomManager;

public class ClassEndUtil {

    /**
     * 获取下课时间
     */
    public static long getClassEndTime() {
        return TKRoomManager.getInstance().getRoomProperties().optLong("endtime");
    }

    /**
     * 计算距离下课时间
     */
    public static long distanceClassEndTime(long currenttime) {
        long endtime = TKRoomManager.getInstance().getRoomProperties().optLong("endtime");
        return endtime - currenttime;
    }

}
