package com.zalnotra.tools;

import com.obnovex.functiondomain.Share.TkShareApiImp;
import com.obnovex.functiondomain.TKPluginsManager;
import com.zalnotra.entity.CheckRoomBean;
import com.zalnotra.room.RoomClient;

/** App-wide feature switches. */
public class FunctionSetManage {
    private static FunctionSetManage instance;
    /**
     * Nothing in this class assigns it, so the getter always returns "classroom".
     */
    private String carshEnterprise = "classroom";

    public static synchronized FunctionSetManage getInstance() {
        if (instance == null) {
            instance = new FunctionSetManage();
        }
        return instance;
    }

    /** Sharing is on once the launcher has started the share plug-in and the room has share data. */
    public boolean isOpenUmengShare() {
        CheckRoomBean room = RoomClient.getInstance().getCheckRoomBean();
        // All three must hold. With no room, or a room without share data, sharing stays off even
        // when the share plug-in is running.
        return TKPluginsManager.getInstance().getShareApi() instanceof TkShareApiImp && room != null && room.getShare() != null;
    }

    public String getCarshEnterprise() {
        return carshEnterprise;
    }
}
