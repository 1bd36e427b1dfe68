package com.zalnotra.ui.dialogFragment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talmeno.manage.WBSession;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.room.RoomVariable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.Callable;

import classroomserver.ClassroomServer;

/** A room joined on the stand-in server the way the classroom joins it (what RoomClient sets up). */
public final class DialogRoom {
    private DialogRoom() {
    }

    public static void join(String serial, int role, String nickname) throws Exception {
        ClassroomServer.startShared();
        HashMap<String, Object> options = new HashMap<>();
        options.put(TKRoomManager.tkHost, "localhost");
        options.put(TKRoomManager.tkPort, ClassroomServer.SIGNAL_PORT);
        TKRoomManager.init(RuntimeEnvironment.getApplication(), "test", options);
        TKRoomManager.getInstance().registerRoomObserver(RoomSession.getInstance());
        RoomVariable.host = "localhost";
        RoomVariable.port = ClassroomServer.HTTP_PORT;
        RoomVariable.serial = serial;
        RoomInfo.getInstance().setRoomInfo(new JSONObject().put("serial", serial).put("companyid", "1")
                .put("roomname", "Room " + serial).put("roomtype", 3).put("starttime", 1700000000L));
        TKRoomManager.getInstance().joinRoom(serial, role, nickname, new HashMap<String, Object>(), null);
        waitFor(() -> RoomSession.isInRoom);
        WBSession.getInstance().onJoinRoom("localhost", ClassroomServer.HTTP_PORT, serial);
    }

    public static void leave() {
        if (RoomSession.isInRoom && TKRoomManager.getInstance().leaveRoom() == 0) {
            waitFor(() -> !RoomSession.isInRoom);
        }
        WBSession.getInstance().onRelease();
        TKRoomManager.getInstance().destroy();
    }

    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }
}
