/*
 * Robolectric tests of moving between group room "1005" and large class "1001" against
 * ClassroomServer, started once for the class. studentIn joins a raw WebSocket client to a room
 * and collects the "BigClassroom" data it receives. press taps a title-bar button and confirms its
 * dialog, and teacherSends posts the form the teacher's button sends. One test checks what
 * students hear from the teacher's buttons; the other has a student follow those messages through
 * TransparentActivity and back.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zalnotra.R;
import com.zalnotra.room.RoomVariable;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import classroomserver.ClassroomServer;

@RunWith(RobolectricTestRunner.class)
public class BigClassTest {
    /**
     * Clients opened by studentIn stay connected across room switches within a test and are closed
     * only in close().
     */
    private final List<WebSocketClient> others = new ArrayList<>();

    /** Another student's client in a room, keeping the "BigClassroom" data it is sent. */
    private List<JSONObject> studentIn(final String serial) throws Exception {
        // Synchronized, since onMessage runs on the socket's thread while the test reads the list
        // on the main thread.
        final List<JSONObject> heard = Collections.synchronizedList(new ArrayList<JSONObject>());
        WebSocketClient client = new WebSocketClient(new URI("ws://localhost:" + ClassroomServer.SIGNAL_PORT + "/")) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // Joins as role 2, the same value as Classroom.STUDENT, with id "other-" plus the
                // serial.
                send("{\"type\":\"join\",\"serial\":\"" + serial + "\",\"user\":{\"id\":\"other-" + serial
                        + "\",\"properties\":{\"role\":2,\"nickname\":\"Kim\"}}}");
            }

            @Override
            public void onMessage(String text) {
                JSONObject m;
                try {
                    m = new JSONObject(text);
                } catch (JSONException e) {
                    return;
                }
                JSONObject msg = m.optJSONObject("msg");
                // The "joined" reply is kept only so studentIn can wait for the join; it is
                // cleared before the list is returned.
                if ("joined".equals(m.optString("type"))) {
                    heard.add(m);
                } else if (msg != null && "BigClassroom".equals(msg.optString("name"))) {
                    heard.add(msg.optJSONObject("data"));
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        others.add(client);
        client.connectBlocking();
        // The wait-then-clear means callers see only messages sent after the join.
        Classroom.waitFor(() -> !heard.isEmpty());
        heard.clear();
        return heard;
    }

    private static void press(TextView button) {
        // The button must be visible, so a hidden button fails here instead of silently clicking.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The tap raises a confirm dialog, and only its OK button sends.
        Classroom.confirm();
    }

    /** What the teacher's button asks of the server, sent the same way. */
    private static void teacherSends(String form) throws Exception {
        // Posts to the same endpoint the teacher's button uses, as a form body.
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + ClassroomServer.HTTP_PORT + "/ClientAPI/sendBigClassroomMsg").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A status other than 200 fails the test before any screen is checked.
        assertEquals(200, http.getResponseCode());
    }

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        for (WebSocketClient client : others) {
            client.close();
        }
        // Ends the room session and destroys opened screens, so the next test starts without a
        // joined room.
        Classroom.close();
    }

    @Test
    public void teacherSendsAGroupToTheLargeClassAssemblesAndDismisses() throws Exception {
        TKClassRoomActivity group = Classroom.enter("1005", "Mr Lee", Classroom.TEACHER);
        // In a group room the list button is hidden.
        assertEquals(View.GONE, group.titleBarView.txt_list.getVisibility());
        List<JSONObject> inGroup = studentIn("1005");
        press(group.titleBarView.txt_go_big_class);
        Classroom.waitFor(() -> !inGroup.isEmpty());
        assertEquals(1, inGroup.get(0).optInt("type"));
        // The go-big message names the large class, type 1 with serial "1001".
        assertEquals("1001", inGroup.get(0).optString("serial"));
        // The group room is left before entering the large class, since the room manager is
        // shared.
        Classroom.close();

        TKClassRoomActivity large = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        // In the large class the go-big button is hidden instead.
        assertEquals(View.GONE, large.titleBarView.txt_go_big_class.getVisibility());
        // The group student from the first half is still connected, so it hears the list message
        // sent from the large class.
        inGroup.clear();
        press(large.titleBarView.txt_list);
        Classroom.waitFor(() -> !inGroup.isEmpty());
        assertEquals(1, inGroup.get(0).optInt("type"));
        List<JSONObject> inLarge = studentIn("1001");
        // Disbanding sends type 0, heard by students in the large class.
        press(large.titleBarView.txt_disband);
        Classroom.waitFor(() -> !inLarge.isEmpty());
        assertEquals(0, inLarge.get(0).optInt("type"));
    }

    @Test
    public void studentFollowsTheClassToTheLargeClassAndBack() throws Exception {
        TKClassRoomActivity group = Classroom.enter("1005", "Ann", Classroom.STUDENT);
        // The brackets are percent-encoded, so this sends appointSerial[0]=1005 and
        // appointSerial[1]=1001.
        teacherSends("msgType=1&isAppoint=1&appointSerial%5B0%5D=1005&appointSerial%5B1%5D=1001");
        TransparentActivity toLarge = Classroom.next(group);
        assertEquals(group.getString(R.string.jumping_to_large_class), ((TextView) toLarge.findViewById(R.id.tv_load)).getText().toString());
        // The group classroom finishes once the jump screen opens.
        assertTrue(group.isFinishing());
        TKClassRoomActivity large = Classroom.next(toLarge);
        assertEquals("1001", RoomVariable.serial);
        // The large class opens as OneToManyActivity and sets RoomVariable.serial to "1001".
        assertTrue(large instanceof OneToManyActivity);
        assertTrue(toLarge.isFinishing());

        // This message names only "1001", yet the student returns to its former group "1005".
        teacherSends("msgType=0&serial=1001");
        TransparentActivity toGroup = Classroom.next(large);
        assertEquals(group.getString(R.string.jumping_to_small_class), ((TextView) toGroup.findViewById(R.id.tv_load)).getText().toString());
        Classroom.next(toGroup);
        assertEquals("1005", RoomVariable.serial);
    }
}
