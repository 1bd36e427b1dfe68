/*
 * End-to-end tests of the room client against a ClassroomServer started once for the class. Each
 * test uses two clients in one process: the teacher through the TKRoomManager singleton and the
 * student as a separate TKRoomManagerImpl, each with a Recorder proxy as its observer. Tests call
 * the client API, and waitFor then idles the main looper until the expected callbacks have been
 * recorded, whose arguments are checked by position. tearDown leaves any joined room and waits for
 * onRoomLeaved, destroys both clients and resets the signal port. It then fails the test if any
 * observer call arrived off the main thread.
 */
package com.velmeren.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.velmeren.media.TKMediaEngine;
import com.velmeren.media.TKPeerConnection;
import com.velmeren.room.entity.TK_RECORD_STATE;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.SurfaceViewRenderer;
import org.tkwebrtc.VideoRenderer;
import org.tkwebrtc.VideoTrack;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import classroomserver.ClassroomServer;
import solvevia.elvishew.xlog.LogLevel;
import solvevia.elvishew.xlog.XLog;

@RunWith(RobolectricTestRunner.class)
public class TKRoomManagerImplTest {

    /** Records every observer call by name, and whether any came off the main thread. */
    static class Recorder implements InvocationHandler {
        /**
         * names and args are parallel lists: entry i of each is one call, in the order the calls
         * arrived.
         */
        final List<String> names = new ArrayList<>();
        final List<Object[]> args = new ArrayList<>();
        boolean offMain;

        @Override
        public Object invoke(Object proxy, Method method, Object[] a) {
            // Sticky: once any call comes off the main looper, offMain stays true. A thread with
            // no looper also counts as off-main.
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            names.add(method.getName());
            args.add(a);
            return null;
        }

        /**
         * Returns the argument arrays of every call with that method name, oldest first; the list
         * is empty when there were none.
         */
        List<Object[]> calls(String name) {
            List<Object[]> found = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                if (names.get(i).equals(name)) {
                    found.add(args.get(i));
                }
            }
            return found;
        }

        TKRoomManagerObserver observer() {
            // A dynamic proxy lets this one handler receive every TKRoomManagerObserver method.
            return (TKRoomManagerObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{TKRoomManagerObserver.class}, this);
        }
    }

    private final Recorder teacherCalls = new Recorder();
    private final Recorder studentCalls = new Recorder();
    private TKRoomManager teacher;
    private TKRoomManagerImpl student;
    private static ClassroomServer server;

    /** A server of this class's own on a free port, so other runs on the machine can't join its rooms. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Rooms are read from ClassroomServer.ROOMS_FILE, and signalPort() later tells the clients
        // where to connect.
        server = new ClassroomServer(new File(ClassroomServer.ROOMS_FILE), 0);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void setUp() {
        HashMap<String, Object> options = new HashMap<>();
        options.put(TKRoomManager.tkHost, "localhost");
        // Points the clients at this class's server; init runs before the singleton is fetched as
        // the teacher.
        options.put(TKRoomManager.tkPort, server.signalPort());
        TKRoomManager.init(RuntimeEnvironment.getApplication(), "test", options);
        teacher = TKRoomManager.getInstance();
        teacher.registerRoomObserver(teacherCalls.observer());
        // Built directly, so it is a second client that does not share the singleton's state.
        student = new TKRoomManagerImpl();
        student.registerRoomObserver(studentCalls.observer());
    }

    @After
    public void tearDown() {
        try {
            for (final Recorder calls : new Recorder[]{teacherCalls, studentCalls}) {
                // The teacher's state is read from the singleton impl, which is the object
                // TKRoomManager.getInstance() returned.
                TKRoomManagerImpl client = calls == teacherCalls ? TKRoomManagerImpl.getInstance() : student;
                // A leave is waited for only when the client is joined and leaveRoom returns 0,
                // the same success value leavingTellsTheOthers expects.
                if (client.checkState() == TKRoomManagerImpl.STATE_JOINED && client.leaveRoom(false) == 0) {
                    waitFor(() -> !calls.calls("onRoomLeaved").isEmpty());
                }
            }
        } finally {
            teacher.destroy();
            student.destroy();
            // The signal port is static: point it back at the default for the tests that follow.
            HashMap<String, Object> options = new HashMap<>();
            options.put(TKRoomManager.tkPort, TKRoomManagerImpl.DEFAULT_SIGNAL_PORT);
            TKRoomManager.init(RuntimeEnvironment.getApplication(), "test", options);
        }
        // Checked after cleanup, so callbacks fired while leaving are covered as well.
        assertFalse(teacherCalls.offMain || studentCalls.offMain);
    }

    /**
     * Polls for up to 10 s, testing the condition right after each idle so a callback that was
     * just posted is seen. An exception from the condition becomes an AssertionError.
     */
    private static void waitFor(Callable<Boolean> condition) {
        try {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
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

    /**
     * The teacher joins first as role 0 and the student then joins as role 2.
     */
    private void joinBoth(String serial) {
        teacher.joinRoom(serial, 0, "Teacher", new HashMap<String, Object>(), null);
        waitFor(() -> !teacherCalls.calls("onRoomJoined").isEmpty());
        student.joinRoom(serial, 2, "Student", new HashMap<String, Object>(), null);
        // Waits for both sides: the student's own join and the teacher learning of the student.
        waitFor(() -> !studentCalls.calls("onRoomJoined").isEmpty() && !teacherCalls.calls("onUserJoined").isEmpty());
    }

    @Test
    public void messageAndPropertyChangeReachTheOtherClient() {
        joinBoth("1001");
        assertEquals("1001", student.getRoomProperties().optString("serial"));
        RoomUser teacherSeen = student.getUser(teacher.getMySelf().peerId);
        assertEquals("Teacher", teacherSeen.nickName);
        assertEquals(0, teacherSeen.role);

        // "__allExceptSender" sends the message to the student only; the check at the end confirms
        // the teacher never got it back.
        teacher.pubMsg("ShowPage", "DocumentFilePage_ShowPage", "__allExceptSender", "{\"page\":2}", false, null, null);
        waitFor(() -> pubMsg(studentCalls, "DocumentFilePage_ShowPage") != null);
        Object[] msg = pubMsg(studentCalls, "DocumentFilePage_ShowPage");
        // onRemotePubMsg arguments by position: 0 is the message id, 1 the name, 3 the data and 5
        // the sender's peerId.
        assertEquals("ShowPage", msg[1]);
        assertEquals("{\"page\":2}", msg[3]);
        assertEquals(teacher.getMySelf().peerId, msg[5]);

        String studentId = student.getMySelf().peerId;
        // A change to another user's property reaches that user's own state and also the teacher's
        // copy of the user.
        teacher.changeUserProperty(studentId, "__all", "publishstate", 3);
        waitFor(() -> !studentCalls.calls("onUserPropertyChanged").isEmpty()
                && !teacherCalls.calls("onUserPropertyChanged").isEmpty());
        assertEquals(3, student.getMySelf().getPublishState());
        assertEquals(3, teacher.getUser(studentId).publishState);
        // Argument 2 of onUserPropertyChanged is the peerId of the user who made the change.
        assertEquals(teacher.getMySelf().peerId, studentCalls.calls("onUserPropertyChanged").get(0)[2]);
        assertNull(pubMsg(teacherCalls, "DocumentFilePage_ShowPage"));
    }

    private static Object[] pubMsg(Recorder calls, String id) {
        for (Object[] msg : calls.calls("onRemotePubMsg")) {
            if (id.equals(msg[0])) {
                return msg;
            }
        }
        return null;
    }

    @Test
    public void leavingTellsTheOthers() {
        joinBoth("1001");
        String teacherId = teacher.getMySelf().peerId;
        assertEquals(0, teacher.leaveRoom());
        waitFor(() -> !teacherCalls.calls("onRoomLeaved").isEmpty() && !studentCalls.calls("onUserLeft").isEmpty());
        // The first argument of onUserLeft is the RoomUser who left.
        assertEquals(teacherId, ((RoomUser) studentCalls.calls("onUserLeft").get(0)[0]).peerId);
        // The student now lists only itself, and the teacher, having left, lists nobody.
        assertEquals(1, student.getUsers().size());
        assertTrue(teacher.getUsers().isEmpty());
    }

    @Test
    public void expectedStateGuardsThePropertyChange() {
        joinBoth("1001");
        String studentId = student.getMySelf().peerId;
        HashMap<String, Object> expect = new HashMap<>();
        expect.put("raisehand", true);
        // The map sets an expected state: candraw applies only if the student's raisehand is
        // already true. It isn't yet, so this call changes nothing.
        teacher.changeUserProperty(studentId, "__all", "candraw", true, expect);
        teacher.changeUserProperty(studentId, "__all", "raisehand", true);
        // Only the raisehand change produced a callback, so the guarded candraw change was
        // refused.
        waitFor(() -> studentCalls.calls("onUserPropertyChanged").size() == 1);
        assertFalse(student.getMySelf().canDraw);
        // The same guarded change goes through now that raisehand is true.
        teacher.changeUserProperty(studentId, "__all", "candraw", true, expect);
        waitFor(() -> student.getMySelf().canDraw);
        assertEquals(2, studentCalls.calls("onUserPropertyChanged").size());

        // Removing the property both clears canDraw and drops the key from properties.
        teacher.removeUserProperty(studentId, "__all", new String[]{"candraw"});
        waitFor(() -> studentCalls.calls("onUserPropertyChanged").size() == 3);
        assertFalse(student.getMySelf().canDraw);
        assertFalse(student.getMySelf().properties.containsKey("candraw"));
    }

    @Test
    public void lateJoinerGetsSavedMessagesButNotDeletedOnes() {
        teacher.joinRoom("1002", 0, "Teacher", new HashMap<String, Object>(), null);
        waitFor(() -> !teacherCalls.calls("onRoomJoined").isEmpty());
        // The fifth argument true keeps a message in the room's saved list, as inList in the
        // history check shows.
        teacher.pubMsg("LateLesson", "LateLesson", "__all", "{}", true, null, null);
        // LatePage names LateLesson in its sixth argument, and it disappears together with
        // LateLesson when that is deleted.
        teacher.pubMsg("LatePage", "LatePage", "__all", "{\"page\":1}", true, "LateLesson", null);
        teacher.pubMsg("LateNote", "LateNote", "__all", "{\"n\":1}", true, null, null);
        // Same id again, so the late joiner sees only this second data.
        teacher.pubMsg("LateNote", "LateNote", "__all", "{\"n\":2}", true, null, null);
        // Saving is off for LateTip, so a late joiner never receives it.
        teacher.pubMsg("LateTip", "LateTip", "__all", "{}", false, null, null);
        teacher.delMsg("LateLesson", "LateLesson", "__all", "{}");
        // The delete coming back to the teacher shows the server has applied it before the student
        // joins.
        waitFor(() -> !teacherCalls.calls("onRemoteDelMsg").isEmpty());

        student.joinRoom("1002", 2, "Student", new HashMap<String, Object>(), null);
        waitFor(() -> !studentCalls.calls("onRoomJoined").isEmpty());
        List<String> history = new ArrayList<>();
        for (Object[] msg : studentCalls.calls("onRemotePubMsg")) {
            if (((String) msg[0]).startsWith("Late")) {
                history.add(msg[0] + "=" + msg[3] + ",inList=" + msg[4]);
            }
        }
        // Only the second LateNote remains: the delete removed LateLesson and LatePage, the repeat
        // replaced n=1, and LateTip was never saved. Argument 4 is true for messages from the
        // saved list.
        assertEquals("[LateNote={\"n\":2},inList=true]", history.toString());
        assertEquals(1, studentCalls.calls("onUserJoined").size());
        // The teacher who is already in the room is reported once, with true as the second
        // argument.
        assertEquals(true, studentCalls.calls("onUserJoined").get(0)[1]);
    }

    @Test
    public void evictedUserIsTold() {
        joinBoth("1001");
        RoomUser evicted = teacher.getUser(student.getMySelf().peerId);
        // The reason passed here, 1, is echoed in the JSON the student receives with onKickedout.
        teacher.evictUser(evicted.peerId, 1);
        waitFor(() -> !studentCalls.calls("onKickedout").isEmpty() && !teacherCalls.calls("onUserLeft").isEmpty());
        assertEquals(1, ((JSONObject) studentCalls.calls("onKickedout").get(0)[0]).optInt("reason"));
        // The teacher's onUserLeft gives a RoomUser equal to the one it looked up.
        assertEquals(evicted, teacherCalls.calls("onUserLeft").get(0)[0]);
        assertNull(teacher.getUser(evicted.peerId));
        // After an eviction the student is idle, so tearDown skips leaving for it.
        assertEquals(TKRoomManagerImpl.STATE_IDLE, student.checkState());
    }

    @Test
    public void directMessageReachesOnlyItsTarget() throws Exception {
        joinBoth("1001");
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("type", 0);
        // The target peerId restricts delivery, and the extra map's fields show up in the received
        // JSON next to msg.
        teacher.sendMessage("hello", student.getMySelf().peerId, extra);
        waitFor(() -> !studentCalls.calls("onMessageReceived").isEmpty());
        Object[] received = studentCalls.calls("onMessageReceived").get(0);
        assertEquals(teacher.getMySelf().peerId, ((RoomUser) received[0]).peerId);
        assertEquals("hello", ((JSONObject) received[1]).getString("msg"));
        assertEquals(0, ((JSONObject) received[1]).getInt("type"));
        // The sender never receives its own direct message.
        assertTrue(teacherCalls.calls("onMessageReceived").isEmpty());
    }

    @Test
    public void userListsCountsAndStreamStatus() throws Exception {
        joinBoth("1003");
        // One count filtered by role 2 and one unfiltered. The callbacks are collected into a map
        // keyed by their first argument, and the values must be 1 and 2, the student alone and
        // both users.
        teacher.getRoomUserNum(new int[]{2}, "0");
        teacher.getRoomUserNum(null, "0");
        teacher.getRoomUsers(new int[]{0, 1}, 0, 10, null, null);
        waitFor(() -> teacherCalls.calls("onGetRoomUserNumBack").size() == 2 && !teacherCalls.calls("onGetRoomUsersBack").isEmpty());
        Map<Object, Object> counts = new HashMap<>();
        for (Object[] back : teacherCalls.calls("onGetRoomUserNumBack")) {
            counts.put(back[0], back[1]);
        }
        assertEquals(2, counts.size());
        assertTrue(counts.containsValue(1) && counts.containsValue(2));
        @SuppressWarnings("unchecked")
        List<RoomUser> teachers = (List<RoomUser>) teacherCalls.calls("onGetRoomUsersBack").get(0)[1];
        // Only the teacher matches the role filter {0, 1}.
        assertEquals(1, teachers.size());
        assertEquals("Teacher", teachers.get(0).nickName);
        assertEquals(2, teacher.getUsers().size());

        String studentId = student.getMySelf().peerId;
        teacher.changeUserProperty(studentId, "__all", "publishstate", 2);
        teacher.getStreamStatus(new String[]{studentId});
        waitFor(() -> !teacherCalls.calls("onGetStreamStatus").isEmpty());
        JSONObject status = (JSONObject) teacherCalls.calls("onGetStreamStatus").get(0)[1];
        // The status JSON is keyed by peerId and shows the publishstate set just before.
        assertEquals(2, status.getJSONObject(studentId).getInt("publishstate"));
    }

    /** The video track a client's engine renders for a stream, once a renderer is attached to it. */
    private static VideoTrack renderedTrack(TKRoomManagerImpl client, String id) {
        TKPeerConnection connection = client.engine == null ? null : client.engine.getConnection(id);
        if (connection == null || connection.getMediaStream() == null || connection.getMediaStream().videoTracks.isEmpty()) {
            return null;
        }
        VideoTrack track = connection.getMediaStream().videoTracks.get(0);
        return track.getRenderers().size() == 1 ? track : null;
    }

    private static boolean called(Recorder calls, String name, Object... args) {
        for (Object[] call : calls.calls(name)) {
            // Matches when the call's leading arguments equal args; any trailing arguments are
            // ignored.
            if (java.util.Arrays.asList(call).subList(0, args.length).equals(java.util.Arrays.asList(args))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void ownPublishStatePublishesAndTheTeacherPlaysTheStream() {
        joinBoth("1001");
        String studentId = student.getMySelf().peerId;
        final List<Object[]> frames = new ArrayList<>();
        teacher.registerMediaFrameObserver((TKMediaFrameObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TKMediaFrameObserver.class}, (proxy, method, a) -> {
                    if (method.getName().equals("onRenderVideoFrame")) {
                        // Locked because the callback adds to the list while the test thread reads
                        // it.
                        synchronized (frames) {
                            frames.add(a);
                        }
                    }
                    return false;
                }));
        // A publishstate of 3 makes the student publish, and the teacher then sees video and audio
        // status 1 for it.
        teacher.changeUserProperty(studentId, "__all", "publishstate", 3);
        waitFor(() -> called(teacherCalls, "onUserVideoStatus", studentId, 1) && called(teacherCalls, "onUserAudioStatus", studentId, 1));

        SurfaceViewRenderer view = new SurfaceViewRenderer(RuntimeEnvironment.getApplication());
        assertEquals(0, teacher.playVideo(studentId, view, RendererCommon.ScalingType.SCALE_ASPECT_FIT));
        TKRoomManagerImpl teacherImpl = TKRoomManagerImpl.getInstance();
        waitFor(() -> renderedTrack(teacherImpl, studentId) != null);
        // Pushes one blank 320x240 I420 frame straight into the track: strides 320, 160, 160, a
        // luma buffer of 76800 bytes and two chroma buffers of 80*240 = 19200 bytes each, which is
        // 160x120.
        renderedTrack(teacherImpl, studentId).renderFrame(new VideoRenderer.I420Frame(320, 240, 0, new int[]{320, 160, 160},
                new ByteBuffer[]{ByteBuffer.allocate(320 * 240), ByteBuffer.allocate(80 * 240), ByteBuffer.allocate(80 * 240)}));
        // onFirstVideoFrame reports the frame's width and height, the view takes width 320, and
        // the frame observer got the student's id as argument 1.
        waitFor(() -> called(teacherCalls, "onFirstVideoFrame", studentId, 320, 240));
        assertEquals(320, view.getFrameWidth());
        synchronized (frames) {
            assertEquals(studentId, frames.get(0)[1]);
        }
        // The publishing student also receives stats and network-quality reports.
        waitFor(() -> !studentCalls.calls("onRtcStatsReport").isEmpty() && !studentCalls.calls("onNetworkQuality").isEmpty());

        teacher.changeUserProperty(studentId, "__all", "publishstate", 0);
        waitFor(() -> called(teacherCalls, "onUserVideoStatus", studentId, 0) && called(teacherCalls, "onUserAudioStatus", studentId, 0));
        // Exactly two video status calls: 1 when publishing starts and 0 when it stops.
        assertEquals(2, teacherCalls.calls("onUserVideoStatus").size());
    }

    @Test
    public void sharedMediaIsAnnouncedPlayedPausedAndStopped() {
        joinBoth("1001");
        String teacherId = teacher.getMySelf().peerId;
        HashMap<String, Object> attrs = new HashMap<>();
        attrs.put("filename", "song.mp4");
        teacher.startShareMedia("http://localhost/song-1.mp4", true, "__all", attrs);
        waitFor(() -> !studentCalls.calls("onShareMediaState").isEmpty() && !teacherCalls.calls("onShareMediaState").isEmpty());
        Object[] shared = studentCalls.calls("onShareMediaState").get(0);
        assertEquals(teacherId, shared[0]);
        // Argument 1 of onShareMediaState is 1 when sharing starts and 0 when it stops, as the
        // check after stopShareMedia shows.
        assertEquals(1, shared[1]);
        // The announced attributes carry the given filename, plus video set to true.
        assertEquals("song.mp4", ((Map<?, ?>) shared[2]).get("filename"));
        assertEquals(true, ((Map<?, ?>) shared[2]).get("video"));

        assertEquals(0, student.playMedia(teacherId, new SurfaceViewRenderer(RuntimeEnvironment.getApplication())));
        // The shared media stream is keyed by the sharer's peerId followed by ":media".
        waitFor(() -> renderedTrack(student, teacherId + ":media") != null);
        teacher.playMedia(false);
        waitFor(() -> !studentCalls.calls("onUpdateAttributeStream").isEmpty());
        // playMedia(false) pauses the media: the student gets onUpdateAttributeStream with pause
        // set to true in argument 3.
        assertEquals(true, ((Map<?, ?>) studentCalls.calls("onUpdateAttributeStream").get(0)[3]).get("pause"));

        assertTrue(teacher.stopShareMedia());
        // Stopping also removes the student's connection for the media stream.
        waitFor(() -> studentCalls.calls("onShareMediaState").size() == 2 && student.engine.getConnection(teacherId + ":media") == null);
        assertEquals(0, studentCalls.calls("onShareMediaState").get(1)[1]);
        // A second stop returns false because nothing is being shared.
        assertFalse(teacher.stopShareMedia());
    }

    @Test
    public void serverRecordingStateReachesEveryoneAndLocalRecordingNeedsTheMixer() {
        joinBoth("1001");
        assertEquals(0, teacher.startServerRecord(1, 15, 500, 0, 0));
        waitFor(() -> !studentCalls.calls("onRoomServerRecordStateChange").isEmpty());
        Object[] started = studentCalls.calls("onRoomServerRecordStateChange").get(0);
        assertEquals(TK_RECORD_STATE.TK_RECORD_STATE_STARTED, started[0]);
        assertEquals(teacher.getMySelf().peerId, started[1]);
        // The second argument given to startServerRecord comes back to listeners as mixFramerate.
        assertEquals(15, ((Map<?, ?>) started[2]).get("mixFramerate"));
        assertEquals(0, teacher.stopServerRecord());
        waitFor(() -> teacherCalls.calls("onRoomServerRecordStateChange").size() == 2);
        assertEquals(TK_RECORD_STATE.TK_RECORD_STATE_STOPPED, teacherCalls.calls("onRoomServerRecordStateChange").get(1)[0]);

        // Starting a local audio recording here returns ERR_NO_MEDIA.
        assertEquals(TKRoomManagerImpl.ERR_NO_MEDIA, teacher.startAudioRecording(new File(RuntimeEnvironment.getApplication().getCacheDir(), "class.mp3").getPath()));
    }

    @Test
    public void uploadedLogLinesFromTheSetLevelReachTheServer() throws Exception {
        // Logs are uploaded to the shared server from startShared, not to this class's own server.
        ClassroomServer shared = ClassroomServer.startShared();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        try {
            // With an INFO threshold, the DEBUG line is dropped and the WARN line is uploaded with
            // level "WARN" in its JSON.
            TKRoomManager.setLoggerInfo(Log.INFO, "test");
            teacher.uploadLogWithLevel(Log.DEBUG, "too low to upload");
            teacher.uploadLogWithLevel(Log.WARN, "camera lost");
            waitFor(() -> shared.logs.toString().contains("camera lost"));
            assertFalse(shared.logs.toString().contains("too low"));
            assertEquals("WARN", new JSONObject(shared.logs.get(shared.logs.size() - 1)).getString("level"));
        } finally {
            // Resets XLog to all levels and clears the shared log list, since that server outlives
            // this test.
            XLog.init(LogLevel.ALL);
            shared.logs.clear();
        }
    }

    @Test
    public void wrongRoomFails() {
        // joinRoom returns 0 even for an unknown room. The failure arrives later through onError
        // as ROOM_NOT_FOUND, and the client goes back to idle without any onRoomJoined.
        assertEquals(0, teacher.joinRoom("9999", 2, "Nobody", new HashMap<String, Object>(), null));
        waitFor(() -> !teacherCalls.calls("onError").isEmpty());
        assertEquals(ClassroomServer.ROOM_NOT_FOUND, teacherCalls.calls("onError").get(0)[0]);
        assertEquals(TKRoomManagerImpl.STATE_IDLE, teacher.checkState());
        assertTrue(teacherCalls.calls("onRoomJoined").isEmpty());
    }
}
