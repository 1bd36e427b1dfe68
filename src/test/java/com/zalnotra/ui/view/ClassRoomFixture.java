package com.zalnotra.ui.view;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.talmeno.manage.WBSession;
import com.talmeno.utils.NotificationCenter;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.velmeren.room.TKRoomManagerObserver;
import com.zalnotra.R;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import classroomserver.ClassroomServer;

/**
 * A classroom as the views see it: this client joined through TKRoomManager with RoomSession and
 * WBSession following the room, a second client (a student) recording what reaches it.
 */
class ClassRoomFixture {
    final List<Object[]> studentPubs = new ArrayList<>();
    final List<Object[]> studentDels = new ArrayList<>();
    final List<Object[]> studentProps = new ArrayList<>();
    TKRoomManagerImpl student;
    Activity activity;
    RelativeLayout root;

    ClassRoomFixture(String serial, int myRole, JSONObject config) throws Exception {
        try {
            ClassroomServer.startShared();
        } catch (java.net.BindException e) {
            // started by an earlier test class of this run, whose sandbox the guard does not see
        }
        RoomSession.getInstance().resetRoomSession();
        WBSession.getInstance().onRelease();
        RoomControler.setConfig(config);
        // what the room check tells of the room (rooms.json): room 1001 is a one-to-many room
        RoomInfo.getInstance().setRoomInfo(new JSONObject().put("serial", serial).put("roomtype", 3));
        HashMap<String, Object> options = new HashMap<>();
        options.put(TKRoomManager.tkHost, "localhost");
        options.put(TKRoomManager.tkPort, ClassroomServer.SIGNAL_PORT);
        TKRoomManager.init(RuntimeEnvironment.getApplication(), "test", options);
        TKRoomManager.getInstance().registerRoomObserver(RoomSession.getInstance());
        NotificationCenter.getInstance().addObserver(WBSession.getInstance(), 103);
        student = com.velmeren.room.TestClients.newClient();
        student.registerRoomObserver((TKRoomManagerObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TKRoomManagerObserver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRemotePubMsg")) {
                        studentPubs.add(args);
                    } else if (method.getName().equals("onRemoteDelMsg")) {
                        studentDels.add(args);
                    } else if (method.getName().equals("onUserPropertyChanged")) {
                        studentProps.add(args);
                    }
                    return null;
                }));
        TKRoomManager.getInstance().joinRoom(serial, myRole, "Me", new HashMap<String, Object>(), null);
        waitFor(() -> RoomSession.isInRoom);
        student.joinRoom(serial, 2, "Student", new HashMap<String, Object>(), null);
        waitFor(() -> student.checkState() == TKRoomManagerImpl.STATE_JOINED
                && TKRoomManager.getInstance().getUser(student.getMySelf().peerId) != null);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        root = new RelativeLayout(activity);
        activity.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void beginClass() {
        TKRoomManager.getInstance().pubMsg("ClassBegin", "ClassBegin", "__all", "{}", true, null, null);
        waitFor(() -> RoomSession.isClassBegin && WBSession.isClassBegin);
    }

    /** The data of the last message of that name the student got, once it has come. */
    JSONObject lastPub(final String name) {
        waitFor(() -> find(studentPubs, name) != null);
        Object data = find(studentPubs, name)[3];
        try {
            return new JSONObject(String.valueOf(data));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object[] find(List<Object[]> calls, String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (name.equals(calls.get(i)[1])) {
                return calls.get(i);
            }
        }
        return null;
    }

    void leave() {
        if (student.checkState() == TKRoomManagerImpl.STATE_JOINED) {
            student.leaveRoom(false);
        }
        TKRoomManager.getInstance().leaveRoom();
        waitFor(() -> !RoomSession.isInRoom);
        TKRoomManager.getInstance().destroy();
        student.destroy();
        WBSession.getInstance().onRelease();
        NotificationCenter.getInstance().removeObserver(WBSession.getInstance());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                idle();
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

    /** A tap on a child of a view that handles touches itself (ToolsView, PagesViewTemp). */
    static void tap(View handler, View target) {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        drag(handler, x, y, x, y);
    }

    static void drag(View handler, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        handler.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (toX != x || toY != y) {
            handler.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, toY, 0));
            frames(2);
        }
        handler.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, toY, 0));
        frames(2);
    }

    /** Lets layout passes and posted animation steps run, n frames of 10 ms. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }
}
