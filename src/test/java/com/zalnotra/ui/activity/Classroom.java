package com.zalnotra.ui.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.talmeno.manage.WBSession;
import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.velmeren.room.TKRoomManagerObserver;
import com.zalnotra.R;
import com.zalnotra.room.RoomOperation;
import com.zalnotra.room.RoomSession;
import com.zalnotra.ui.view.identity.IdentityPicker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import classroomserver.ClassroomServer;
import solvevia.elvishew.xlog.LogLevel;
import solvevia.elvishew.xlog.XLog;

/** Drives the program as a user does, against the stand-in server: the launcher, the join, the classroom. */
final class Classroom {
    /**
     * Role values passed to the identity wheel as its position.
     */
    static final int TEACHER = 0, STUDENT = 2;
    /**
     * Every activity a test opens, so close() can destroy them all.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    private static final List<TKRoomManagerImpl> others = new ArrayList<>();

    private Classroom() {
    }

    /** Starts the stand-in server, once its ports are free (another run on this machine may hold them). */
    static void startServer() {
        try {
            // Waits at most 900 × 200 ms (180 s) for the ports, and not at all when the property
            // is set.
            for (int i = 0; i < 900 && System.getProperty("classroomserver.running") == null && !portsFree(); i++) {
                Thread.sleep(200);
            }
            ClassroomServer.startShared();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean portsFree() {
        for (int port : new int[]{ClassroomServer.HTTP_PORT, ClassroomServer.LOG_PORT, ClassroomServer.SIGNAL_PORT}) {
            // Binding on loopback and closing at once only probes the port. A failed bind means
            // another process holds it.
            try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
                socket.setReuseAddress(true);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /** Idles the main looper, moving its clock with real time, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) {
        try {
            // Each round moves the looper clock 10 ms so delayed posts run, then sleeps 10 ms so
            // socket threads can progress. 3000 rounds give about 30 s of looper time. An
            // exception from the condition becomes an AssertionError.
            for (int i = 0; i < 3000; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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

    /** Taps OK on the confirm dialog in front, once it is shown. */
    static void confirm() {
        // The dialog is posted by the click, so the looper is idled before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The launcher on a device with an id, with the camera allowed or not (the microphone always is). */
    static LoginActivity launcher(boolean camera) {
        // A fixed ANDROID_ID gives the launcher a device id to read.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        if (camera) {
            app.grantPermissions(Manifest.permission.CAMERA);
        } else {
            app.denyPermissions(Manifest.permission.CAMERA);
        }
        return open(LoginActivity.class, null);
    }

    /** Types the room and nickname, picks the identity on the wheel, taps join. */
    static void fillIn(LoginActivity login, String room, String nickname, int role) {
        ((EditText) login.findViewById(R.id.et_room)).setText(room);
        ((EditText) login.findViewById(R.id.et_nickname)).setText(nickname);
        login.findViewById(R.id.tv_identity).performClick();
        // The identity sheet is the last popup shown, the one opened by the click on tv_identity.
        PopupWindow sheet = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = sheet.getContentView();
        ((IdentityPicker) content.findViewById(R.id.identity_picker)).setCurrentPosition(role, false);
        content.findViewById(R.id.tv_confirm).performClick();
        login.findViewById(R.id.tv_join).performClick();
    }

    /** The screen the activity opened next, once it is asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        // Peeking waits without consuming the intent. getNextStartedActivity then consumes it, so
        // a later call sees the following start.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The activity is built from the same intent, so it gets the extras the previous
            // screen set.
            return open((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static TKClassRoomActivity enter(String room, String nickname, int role) {
        LoginActivity login = launcher(true);
        fillIn(login, room, nickname, role);
        return next(login);
    }

    /** Another client in the room, once the classroom sees it; what it is sent lands in got as {"pub:name" or "del:name", data}. */
    static TKRoomManagerImpl other(String room, int role, String nickname, List<Object[]> got) {
        TKRoomManagerImpl client = SecondClient.create();
        others.add(client);
        // A dynamic proxy answers every observer method with null. Only pub and del messages are
        // recorded, with args[1] as the name and args[3] as the data.
        client.registerRoomObserver((TKRoomManagerObserver) Proxy.newProxyInstance(Classroom.class.getClassLoader(),
                new Class<?>[]{TKRoomManagerObserver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRemotePubMsg") || method.getName().equals("onRemoteDelMsg")) {
                        got.add(new Object[]{(method.getName().equals("onRemotePubMsg") ? "pub:" : "del:") + args[1], args[3]});
                    }
                    return null;
                }));
        HashMap<String, Object> props = new HashMap<>();
        props.put("tk_version", "3");
        props.put("tk_lowConsume", "1");
        client.joinRoom(room, role, nickname, props, null);
        // Joined on its own side is not enough. The classroom's room manager must also know this
        // peer before a test can act on it.
        waitFor(() -> client.checkState() == TKRoomManagerImpl.STATE_JOINED
                && TKRoomManager.getInstance().getUser(client.getMySelf().peerId) != null);
        return client;
    }

    /** The data of the last message of that key ("pub:videoDisk") in got, or null. */
    static Object last(List<Object[]> got, String key) {
        // Scanning from the end makes the newest message with that key win.
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i)[0].equals(key)) {
                return got.get(i)[1];
            }
        }
        return null;
    }

    /** A tap on a child of a view that handles touches itself (the tool bar, the page bar). */
    static void tap(View handler, View target) {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        // A tap is a drag that starts and ends at the same point, so no move event is sent.
        drag(handler, x, y, x, y);
    }

    static void drag(View handler, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // All events share one down time. Frames run after the move and the up so steps the
        // handler posts can play out.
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Closes every screen the test opened and lets go of the room. */
    static void close() {
        // Rooms, sessions and the whiteboard are process-wide singletons. They are all released so
        // the next test starts empty.
        for (TKRoomManagerImpl client : others) {
            client.leaveRoom(false);
            client.destroy();
        }
        others.clear();
        for (ActivityController<?> controller : opened) {
            // Screens finished during the test may already be destroyed and are skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        opened.clear();
        TKRoomManager.getInstance().destroy();
        RoomSession.getInstance().resetRoomSession();
        WBSession.getInstance().onRelease();
        // the class clock's server time ticks with the looper's clock, which the tests move ahead
        RoomOperation.serviceTime = 0;
        // Logging is set up again at the full level for the next test.
        XLog.init(LogLevel.ALL);
    }
}
