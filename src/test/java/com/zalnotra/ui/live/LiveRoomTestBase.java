package com.zalnotra.ui.live;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.velmeren.room.TKRoomManagerObserver;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import classroomserver.ClassroomServer;

/** The app's client (TKRoomManager + RoomSession) in a plain activity, and a second client in the same room. */
public abstract class LiveRoomTestBase {
    protected String room = "1003";
    protected final List<Object[]> otherPubMsgs = new ArrayList<>();
    protected final List<Object[]> otherChats = new ArrayList<>();
    protected TKRoomManagerImpl other;
    protected ActivityController<? extends FragmentActivity> controller;
    protected FragmentActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        ClassroomServer.startShared();
    }

    protected static void waitFor(Callable<Boolean> condition) {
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

    /** Joins the app's client with this role, then a teacher (role 0) as the other client. */
    protected void joinRoom(int role, Class<? extends FragmentActivity> host) throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put(TKRoomManager.tkHost, "localhost");
        options.put(TKRoomManager.tkPort, ClassroomServer.SIGNAL_PORT);
        TKRoomManager.init(RuntimeEnvironment.getApplication(), "test", options);
        TKRoomManager.getInstance().registerRoomObserver(RoomSession.getInstance());
        RoomInfo.getInstance().setRoomInfo(new JSONObject().put("serial", room).put("companyid", "1"));
        TKRoomManager.getInstance().joinRoom(room, role, "Me", new HashMap<String, Object>(), null);
        waitFor(() -> RoomSession.isInRoom);
        other = SecondClient.create();
        other.registerRoomObserver((TKRoomManagerObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TKRoomManagerObserver.class}, (proxy, method, a) -> {
                    if (method.getName().equals("onRemotePubMsg")) {
                        otherPubMsgs.add(a);
                    } else if (method.getName().equals("onMessageReceived")) {
                        otherChats.add(a);
                    }
                    return null;
                }));
        other.joinRoom(room, 0, "Teacher", new HashMap<String, Object>(), null);
        waitFor(() -> other.checkState() == TKRoomManagerImpl.STATE_JOINED
                && TKRoomManager.getInstance().getUsers().size() > 1);
        controller = Robolectric.buildActivity(host).setup();
        activity = controller.get();
    }

    protected static android.widget.PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    protected Object[] otherGot(String name) {
        for (Object[] msg : otherPubMsgs) {
            if (name.equals(msg[1])) {
                return msg;
            }
        }
        return null;
    }

    @After
    public void leave() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (other != null) {
            other.leaveRoom(false);
            other.destroy();
        }
        TKRoomManager.getInstance().leaveRoom();
        waitFor(() -> !RoomSession.isInRoom);
        TKRoomManager.getInstance().destroy();
    }
}
