package com.zalnotra.viewutils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.velmeren.room.TKRoomManagerObserver;
import com.zalnotra.room.RoomSession;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import classroomserver.ClassroomServer;

/** A teacher (this app's TKRoomManager, observed by RoomSession) and a student client in room 1001 of the stand-in server. */
public abstract class VideoRoomTestBase {
    protected TKRoomManager teacher;
    protected TKRoomManagerImpl student;
    /** Messages the student client received: {name, data}. */
    protected final List<Object[]> studentMsgs = new ArrayList<>();
    private boolean studentJoined, studentLeft;

    @BeforeClass
    public static void startServer() throws Exception {
        ClassroomServer.startShared();
    }

    @Before
    public void joinRoom() throws Exception {
        HashMap<String, Object> options = new HashMap<>();
        options.put(TKRoomManager.tkHost, "localhost");
        options.put(TKRoomManager.tkPort, ClassroomServer.SIGNAL_PORT);
        TKRoomManager.init(RuntimeEnvironment.getApplication(), "test", options);
        teacher = TKRoomManager.getInstance();
        teacher.registerRoomObserver(RoomSession.getInstance());
        Constructor<TKRoomManagerImpl> second = TKRoomManagerImpl.class.getDeclaredConstructor();
        second.setAccessible(true);
        student = second.newInstance();
        student.registerRoomObserver((TKRoomManagerObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TKRoomManagerObserver.class}, (proxy, method, a) -> {
                    if (method.getName().equals("onRoomJoined")) {
                        studentJoined = true;
                    } else if (method.getName().equals("onRoomLeaved")) {
                        studentLeft = true;
                    } else if (method.getName().equals("onRemotePubMsg")) {
                        studentMsgs.add(new Object[]{a[1], a[3]});
                    }
                    return null;
                }));
        teacher.joinRoom("1001", 0, "Teacher", new HashMap<String, Object>(), null);
        waitFor(() -> RoomSession.isInRoom);
        student.getMySelf().hasVideo = true;
        HashMap<String, Object> props = new HashMap<>();
        props.put("tk_version", "3");
        student.joinRoom("1001", 2, "Student", props, null);
        waitFor(() -> studentJoined && teacher.getUser(student.getMySelf().peerId) != null);
    }

    @After
    public void leaveRoom() {
        teacher.leaveRoom();
        student.leaveRoom(false);
        waitFor(() -> !RoomSession.isInRoom && studentLeft);
        teacher.destroy();
        student.destroy();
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

    protected Object[] studentMsg(String name) {
        for (Object[] m : studentMsgs) {
            if (name.equals(m[0])) {
                return m;
            }
        }
        return null;
    }
}
