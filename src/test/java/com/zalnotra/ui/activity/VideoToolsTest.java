/*
 * Checks the lottery wheel, the teacher's full-screen video, and dragging and pinching a student's
 * tile in the one-to-many classroom of room 1001. Most tests use teacherWithStudentOnStage, which
 * clears a leftover ClassBegin, adds Bo and puts him on stage. The drag tests feed synthetic touch
 * events to the tile through touch and drag, then check its position and the published
 * videoDraghandle or VideoChangeSize data. got is handed to each extra client and searched by key
 * with Classroom.last. @After deletes ClassBegin when a class is running and this client's role is
 * 0.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talmeno.manage.WhiteBoradManager;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.zalnotra.ui.view.LotteryVideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The video tools of the one-to-many classroom: the lottery wheel, the full-screen video, dragging a tile. */
@RunWith(RobolectricTestRunner.class)
public class VideoToolsTest {
    private final List<Object[]> got = new ArrayList<>();

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        if (RoomSession.isClassBegin && TKRoomManager.getInstance().getMySelf().role == 0) {
            // the room would keep the class begun for the tests after
            TKRoomManager.getInstance().delMsg("ClassBegin", "ClassBegin", "__all", "{}");
            Classroom.waitFor(() -> !RoomSession.isClassBegin);
        }
        Classroom.close();
    }

    /**
     * student is an out-parameter: the new client is stored in student[0] for the caller.
     */
    private static OneToManyActivity teacherWithStudentOnStage(TKRoomManagerImpl[] student, List<Object[]> got) {
        OneToManyActivity room = (OneToManyActivity) Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        if (RoomSession.isClassBegin) {
            // the room keeps the ClassBegin an earlier test left
            TKRoomManager.getInstance().delMsg("ClassBegin", "ClassBegin", "__all", "{}");
            Classroom.waitFor(() -> !RoomSession.isClassBegin);
        }
        student[0] = Classroom.other("1001", Classroom.STUDENT, "Bo", got);
        student[0].changeUserProperty(student[0].getMySelf().peerId, "__all", "publishstate", 3);
        Classroom.waitFor(() -> room.stuVideoItems.size() == 1);
        return room;
    }

    @Test
    public void theWheelShownToTheRoomSpinsToTheMovedStudentTheTeacherDrew() throws Exception {
        TKRoomManagerImpl[] bo = new TKRoomManagerImpl[1];
        OneToManyActivity room = teacherWithStudentOnStage(bo, got);
        VideoItemToMany tile = room.stuVideoItems.get(0);
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        TKRoomManagerImpl host = Classroom.other("1001", Classroom.TEACHER, "Ms Host", got);
        // A second teacher first moves Bo's tile onto the board, so the student to be drawn is one
        // whose tile is in the Move state.
        host.pubMsg("videoDraghandle", "videoDraghandle", "__allExceptSender",
                "{\"otherVideoStyle\":{\"" + tile.peerid + "\":{\"isDrag\":true,\"percentLeft\":0.1,\"percentTop\":0.1}}}", true, "ClassBegin", null);
        Classroom.waitFor(() -> tile.videoState == VideoItemToMany.VideoState.Move);
        // An empty videoDisk message opens the wheel; since it has no peerid, the wait below looks
        // for one.
        host.pubMsg("videoDisk", "videoDisk", "__all", "{}", true, "ClassBegin", null);
        Classroom.waitFor(() -> room.lottery != null && room.lottery.getVisibility() == View.VISIBLE);
        LotteryVideoView lottery = room.lottery;
        View start = lottery.findViewById(R.id.iv_tools_start);
        assertEquals(View.VISIBLE, start.getVisibility());

        start.performClick();
        // While the wheel spins, the start control takes no clicks and the close control is
        // hidden.
        assertFalse(start.isClickable());
        assertEquals(View.GONE, lottery.findViewById(R.id.iv_tools_close).getVisibility());
        // The newest pub:videoDisk entry must carry a peerid, which skips the empty message
        // published above.
        Classroom.waitFor(() -> Classroom.last(got, "pub:videoDisk") != null
                && new JSONObject(String.valueOf(Classroom.last(got, "pub:videoDisk"))).has("peerid"));
        JSONObject data = new JSONObject(String.valueOf(Classroom.last(got, "pub:videoDisk")));
        // Bo is the only student on stage, so the draw must land on his peer id.
        assertEquals(tile.peerid, data.getString("peerid"));
        assertTrue(data.getBoolean("isStart"));
        Classroom.waitFor(() -> lottery.findViewById(R.id.iv_tools_table).getRotation() > 0);
        // Advancing the main looper by 4 seconds lets the spin animation run on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue("five turns and more", lottery.findViewById(R.id.iv_tools_table).getRotation() > 1700);
        Classroom.waitFor(start::isClickable);
        assertEquals(View.VISIBLE, lottery.findViewById(R.id.iv_tools_close).getVisibility());

        lottery.findViewById(R.id.iv_tools_close).performClick();
        Classroom.waitFor(() -> Classroom.last(got, "del:videoDisk") != null && lottery.getVisibility() == View.GONE);
    }

    @Test
    public void aStudentWatchesTheWheelWithoutItsButtons() {
        OneToManyActivity room = (OneToManyActivity) Classroom.enter("1001", "Ann", Classroom.STUDENT);
        TKRoomManagerImpl teacher = Classroom.other("1001", Classroom.TEACHER, "Mr Lee", got);
        // The teacher publishes a draw that has already started, so the student's wheel appears
        // and spins without a click.
        teacher.pubMsg("videoDisk", "videoDisk", "__all", "{\"peerid\":\"tkAngle_3\",\"isStart\":true}", true, null, null);
        Classroom.waitFor(() -> room.lottery != null && room.lottery.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, room.lottery.findViewById(R.id.iv_tools_start).getVisibility());
        // Students get the circle overlay instead of the start control.
        assertEquals(View.VISIBLE, room.lottery.findViewById(R.id.iv_tools_stu_circle).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(room.lottery.findViewById(R.id.iv_tools_table).getRotation() >= 1800);
        teacher.delMsg("videoDisk", "videoDisk", "__all", "{}");
        Classroom.waitFor(() -> room.lottery.getVisibility() == View.GONE);
    }

    @Test
    public void aFullScreenWhiteboardShowsTheTeachersVideoInTheCorner() {
        OneToManyActivity room = (OneToManyActivity) Classroom.enter("1001", "Ann", Classroom.STUDENT);
        TKRoomManagerImpl teacher = Classroom.other("1001", Classroom.TEACHER, "Mr Lee", got);
        HashMap<String, Object> onStage = new HashMap<>();
        onStage.put("publishstate", 3);
        onStage.put("hasvideo", true);
        // Both properties go in one change, so the teacher's tile state reaches the student
        // together.
        teacher.changeUserProperty(teacher.getMySelf().peerId, "__all", onStage);
        View item = room.findViewById(R.id.rel_fullscreen_videoitem);
        teacher.pubMsg("FullScreen", "FullScreen", "__all", "{\"fullScreenType\":\"courseware_file\"}", true, null, null);
        // Waits for the full-screen flag and for the teacher's publish state to reach the
        // student's client.
        Classroom.waitFor(() -> RoomSession.fullScreen && TKRoomManager.getInstance().getUser(teacher.getMySelf().peerId).getPublishState() == 3);
        assertEquals(View.VISIBLE, item.getVisibility());
        assertEquals(View.VISIBLE, item.findViewById(R.id.fullscreen_sf_video).getVisibility());

        teacher.changeUserProperty(teacher.getMySelf().peerId, "__all", "isInBackGround", true);
        // Marking the teacher as in the background shows the re_suf_background layer over his
        // full-screen video.
        Classroom.waitFor(() -> item.findViewById(R.id.re_suf_background).getVisibility() == View.VISIBLE);

        teacher.delMsg("FullScreen", "FullScreen", "__all", "{}");
        Classroom.waitFor(() -> item.getVisibility() == View.GONE);
        // fullScreenToLc shows and hides the corner item directly; its visibility is checked
        // without waiting.
        WhiteBoradManager.getInstance().fullScreenToLc(true, false);
        assertEquals(View.VISIBLE, item.getVisibility());
        WhiteBoradManager.getInstance().fullScreenToLc(false, false);
        assertEquals(View.GONE, item.getVisibility());
    }

    /** Fingers at points of the screen (x, y for each), as the tile receives them. */
    private static void touch(VideoItemToMany tile, int action, float... xy) {
        long now = SystemClock.uptimeMillis();
        // Pointers come as x, y pairs, so n is half the array length and a trailing odd value is
        // ignored; pointer ids run from 0 to n - 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // The fixed arguments set metaState, buttonState, deviceId, edgeFlags, source and flags to
        // 0 and both precisions to 1.
        MotionEvent event = MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        int[] tileAt = new int[2];
        tile.parent.getLocationOnScreen(tileAt);
        // Coordinates are given on screen, but the tile's parent view takes them relative to
        // itself: with the tile at (100, 50), a finger at (160, 80) arrives as (60, 30).
        event.offsetLocation(-tileAt[0], -tileAt[1]);
        tile.parent.dispatchTouchEvent(event);
        event.recycle();
        Classroom.frames(2);
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Screen coordinates of the view's centre, in the form touch expects.
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** A long press on the tile's centre, then the finger goes dx right and dy down and lifts there (returned). */
    private static float[] drag(VideoItemToMany tile, float dx, float dy) {
        float[] c = centre(tile.parent);
        touch(tile, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // Holding the finger down for 500 ms of looper time lets the tile's long-press handling
        // fire before the finger moves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(tile, MotionEvent.ACTION_MOVE, c[0] + dx / 2, c[1] + dy / 2);
        touch(tile, MotionEvent.ACTION_MOVE, c[0] + dx, c[1] + dy);
        touch(tile, MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy);
        return new float[]{c[0] + dx, c[1] + dy};
    }

    /** The tile lies inside the whiteboard under the finger that dropped it, where the others are told it is. */
    private void assertOnTheBoard(OneToManyActivity room, VideoItemToMany tile, float[] dropped) throws Exception {
        // Waits until a videoDraghandle entry is in got before positions are compared.
        Classroom.waitFor(() -> Classroom.last(got, "pub:videoDraghandle") != null);
        int[] at = new int[2];
        tile.parent.getLocationOnScreen(at);
        assertTrue("under the finger", dropped[0] >= at[0] && dropped[0] <= at[0] + tile.parent.getWidth()
                && dropped[1] >= at[1] && dropped[1] <= at[1] + tile.parent.getHeight());
        View wb = room.findViewById(R.id.rel_wb_container);
        View t = tile.parent;
        assertTrue("on the whiteboard", t.getWidth() > 0 && t.getLeft() >= wb.getLeft() && t.getRight() <= wb.getRight()
                && t.getTop() >= wb.getTop() && t.getBottom() <= wb.getBottom());
        JSONObject style = new JSONObject(String.valueOf(Classroom.last(got, "pub:videoDraghandle")))
                .getJSONObject("otherVideoStyle").getJSONObject(tile.peerid);
        assertTrue(style.getBoolean("isDrag"));
        // percentLeft is the tile's offset over the free width: a 200 px tile placed 400 px into a
        // 1000 px container gives 400 / 800 = 0.5; percentTop does the same with heights.
        assertEquals((double) (t.getLeft() - wb.getLeft()) / (wb.getWidth() - t.getWidth()), style.getDouble("percentLeft"), 0.01);
        assertEquals((double) (t.getTop() - wb.getTop()) / (wb.getHeight() - t.getHeight()), style.getDouble("percentTop"), 0.01);
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void theTeacherDragsAStudentsTileOntoTheWhiteboardForEveryone() throws Exception {
        TKRoomManagerImpl[] bo = new TKRoomManagerImpl[1];
        OneToManyActivity room = teacherWithStudentOnStage(bo, got);
        VideoItemToMany tile = room.stuVideoItems.get(0);
        drag(tile, 200, 40);
        assertEquals("tiles stay put before class", VideoItemToMany.VideoState.defult, tile.videoState);
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        assertTrue("a pad: the videos in a row above the whiteboard",
                room.ll_video_area.getBottom() <= room.findViewById(R.id.rel_wb_container).getTop());
        // 260 px down carries the tile from the row onto the board below it.
        float[] dropped = drag(tile, 100, 260);
        assertEquals(VideoItemToMany.VideoState.Move, tile.videoState);
        assertOnTheBoard(room, tile, dropped);
    }

    @Test
    @Config(qualifiers = "w731dp-h411dp-land")
    public void onAPhoneTheTeacherDragsATileBesideTheBoardOntoItZoomsItAndDragsItBack() throws Exception {
        TKRoomManagerImpl[] bo = new TKRoomManagerImpl[1];
        OneToManyActivity room = teacherWithStudentOnStage(bo, got);
        VideoItemToMany tile = room.stuVideoItems.get(0);
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        View wb = room.findViewById(R.id.rel_wb_container);
        assertTrue("a phone: the videos in a column left of the whiteboard", room.ll_video_area.getRight() <= wb.getLeft());
        // 340 px right carries the tile from the column onto the board.
        float[] dropped = drag(tile, 340, -100);
        assertEquals(VideoItemToMany.VideoState.Move, tile.videoState);
        assertOnTheBoard(room, tile, dropped);

        int height = tile.parent.getHeight();
        float[] c = centre(tile.parent);
        // The pinch starts with fingers 20 px left and 30 px right of the centre, 50 px apart.
        touch(tile, MotionEvent.ACTION_DOWN, c[0] - 20, c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The shift binds tighter than |, so this is ACTION_POINTER_DOWN for pointer index 1.
        touch(tile, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c[0] - 20, c[1], c[0] + 30, c[1]);
        // Moving the first finger to 40 px left widens the gap from 50 to 70 px, a factor of 70 /
        // 50 = 1.4, which the height check below expects.
        touch(tile, MotionEvent.ACTION_MOVE, c[0] - 40, c[1], c[0] + 30, c[1]);
        touch(tile, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c[0] - 40, c[1], c[0] + 30, c[1]);
        touch(tile, MotionEvent.ACTION_UP, c[0] - 40, c[1]);
        Classroom.waitFor(() -> Classroom.last(got, "pub:VideoChangeSize") != null);
        assertEquals(1.4 * height, tile.parent.getHeight(), 2);
        // The published scale is the new height over room.printHeight, within 0.01.
        assertEquals(tile.parent.getHeight() / room.printHeight, new JSONObject(String.valueOf(Classroom.last(got, "pub:VideoChangeSize")))
                .getJSONObject("ScaleVideoData").getJSONObject(tile.peerid).getDouble("scale"), 0.01);

        // Clearing got makes the next wait see only the videoDraghandle sent by the drag back.
        got.clear();
        // Dragging 400 px left takes the tile off the board, which is expected to publish isDrag
        // false and restore the default state.
        drag(tile, -400, 0);
        Classroom.waitFor(() -> Classroom.last(got, "pub:videoDraghandle") != null);
        assertEquals(VideoItemToMany.VideoState.defult, tile.videoState);
        assertFalse(new JSONObject(String.valueOf(Classroom.last(got, "pub:videoDraghandle")))
                .getJSONObject("otherVideoStyle").getJSONObject(tile.peerid).getBoolean("isDrag"));
        Classroom.waitFor(() -> tile.parent.getParent() != room.students);
    }
}
