package com.zalnotra.toolcase;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.velmeren.room.TKRoomManagerObserver;
import com.zalnotra.room.RoomSession;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import classroomserver.ClassroomServer;

/**
 * The app's client (TKRoomManager with RoomSession, a classroom activity for the popups) and a second
 * plain client in the same room of the stand-in server.
 */
public abstract class TwoClientRoom {
    protected Activity activity;
    protected FrameLayout root;
    protected TKRoomManagerImpl other;
    /** What the other client was sent: "pub:name" / "del:name" with the message data. */
    protected final List<Object[]> otherMsgs = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        ClassroomServer.startShared();
    }

    protected void join(String serial, int myRole, int otherRole) {
        HashMap<String, Object> options = new HashMap<>();
        options.put(TKRoomManager.tkHost, "localhost");
        options.put(TKRoomManager.tkPort, ClassroomServer.SIGNAL_PORT);
        TKRoomManager.init(RuntimeEnvironment.getApplication(), "test", options);
        TKRoomManager.getInstance().registerRoomObserver(RoomSession.getInstance());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        ToolCaseMgr.getInstance().setActivity(activity, root);
        TKRoomManager.getInstance().joinRoom(serial, myRole, myRole == 0 ? "Teacher" : "Student", new HashMap<String, Object>(), null);
        waitFor(() -> RoomSession.isInRoom);
        other = com.velmeren.room.SecondClient.create();
        other.registerRoomObserver((TKRoomManagerObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TKRoomManagerObserver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRemotePubMsg") || method.getName().equals("onRemoteDelMsg")) {
                        otherMsgs.add(new Object[]{(method.getName().equals("onRemotePubMsg") ? "pub:" : "del:") + args[1], args[3]});
                    }
                    return null;
                }));
        other.joinRoom(serial, otherRole, otherRole == 0 ? "Teacher" : "Student", new HashMap<String, Object>(), null);
        waitFor(() -> TKRoomManager.getInstance().getUser(other.getMySelf().peerId) != null);
    }

    protected RoomUser otherUser() {
        return other.getMySelf();
    }

    /** The data of the last message the other client got under that key ("pub:Question"), or null. */
    protected Object otherGot(String key) {
        for (int i = otherMsgs.size() - 1; i >= 0; i--) {
            if (otherMsgs.get(i)[0].equals(key)) {
                return otherMsgs.get(i)[1];
            }
        }
        return null;
    }

    @After
    public void leave() {
        if (other != null) {
            other.leaveRoom(false);
            other.destroy();
        }
        TKRoomManager.getInstance().leaveRoom();
        waitFor(() -> !RoomSession.isInRoom);
        TKRoomManager.getInstance().destroy();
    }

    /** Idles the main looper (moving its clock by 100 ms) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
