/*
 * Checks the teacher side of the one-to-many classroom in room 1001, with extra student clients
 * from Classroom.other. It covers tile paging as students go on and off stage, audio, video
 * collection and reset, tiles of students who leave, and the camera profile for the room size. got
 * is handed to each extra client; its entries carry a key such as "del:VideoCollection" at index
 * 0, and Classroom.last reads the newest entry for a key. JUnit creates a new instance per test,
 * so got starts empty each time.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.RelativeLayout;

import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManagerImpl;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.zalnotra.ui.holder.VideoItemToMany;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import solvevia.elvishew.xlog.XLog;

/** The teacher's video area in the one-to-many classroom: pages of student tiles, video collection, reset all. */
@RunWith(RobolectricTestRunner.class)
public class VideoAreaTest {
    private final List<Object[]> got = new ArrayList<>();

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        Classroom.close();
    }

    private static void goOnStage(TKRoomManagerImpl student) {
        // The tests expect publishstate 3 on the student's own user to give that student a tile in
        // the teacher's video area.
        student.changeUserProperty(student.getMySelf().peerId, "__all", "publishstate", 3);
    }

    @Test
    public void theSeventhStudentOnStageOpensASecondPageToTurnTo() {
        OneToManyActivity room = (OneToManyActivity) Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        List<TKRoomManagerImpl> students = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            students.add(Classroom.other("1001", Classroom.STUDENT, "Student " + i, got));
            goOnStage(students.get(i));
            // n copies i + 1 because the lambda needs an effectively final value; waiting after
            // each student makes each tile exist before the next student joins.
            int n = i + 1;
            Classroom.waitFor(() -> room.stuVideoItems.size() == n);
        }
        VideoItemToMany last = room.stuVideoItems.get(6);
        // The seventh tile, index 6, is expected on page 1 at slot 0, the same as 6 / 6 and 6 % 6
        // with six tiles per page, and two pages give two dots.
        assertEquals(1, last.page);
        assertEquals(0, last.number);
        assertEquals(2, room.ll_dots.getChildCount());

        // Turns the pager to page 1 so the removal below happens while that page is the current
        // one.
        room.vp_video.setCurrentItem(1);
        Classroom.waitFor(() -> room.pager.getmCurrent() == 1);

        // Taking student 2 off stage shifts later tiles back: the last one moves to page 0, slot
        // 5, and with a single page no dots are shown.
        students.get(2).changeUserProperty(students.get(2).getMySelf().peerId, "__all", "publishstate", 0);
        Classroom.waitFor(() -> room.stuVideoItems.size() == 6);
        assertEquals(0, last.page);
        assertEquals(5, last.number);
        assertEquals(0, room.ll_dots.getChildCount());
    }

    @Test
    public void aStudentOnStageIsHeardUntilHisAudioIsTakenAway() {
        Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        TKRoomManagerImpl bo = Classroom.other("1001", Classroom.STUDENT, "Bo", got);
        String id = bo.getMySelf().peerId;
        goOnStage(bo);
        // Waits until SecondClient.playsAudio reports Bo's audio, then expects it to stop once his
        // publishstate becomes 2.
        Classroom.waitFor(() -> SecondClient.playsAudio(id));
        bo.changeUserProperty(id, "__all", "publishstate", 2);
        Classroom.waitFor(() -> !SecondClient.playsAudio(id));
    }

    @Test
    @Config(qualifiers = "w731dp-h411dp-land")
    public void teacherCollectsTheVideosForEveryoneAndResetAllPutsThemBack() throws Exception {
        OneToManyActivity room = (OneToManyActivity) Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        TKRoomManagerImpl bo = Classroom.other("1001", Classroom.STUDENT, "Bo", got);
        goOnStage(bo);
        Classroom.waitFor(() -> room.stuVideoItems.size() == 1 && RoomSession.publishState.size() > 0);
        VideoItemToMany tile = room.stuVideoItems.get(0);
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);

        View menu = openAllMembersMenu(room);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ll_video_collection).getVisibility());
        menu.findViewById(R.id.ll_video_collection_click).performClick();
        // Waits for both the published message and the tile's own state change, since either could
        // be seen first.
        Classroom.waitFor(() -> Classroom.last(got, "pub:VideoCollection") != null
                && tile.videoState == VideoItemToMany.VideoState.VideoCollection);
        JSONObject data = new JSONObject(String.valueOf(Classroom.last(got, "pub:VideoCollection")));
        assertTrue(data.getBoolean("isCollect"));
        // order holds one object keyed by peer id; Bo's entry is expected to be true.
        assertTrue(data.getJSONArray("order").getJSONObject(0).getBoolean(tile.peerid));
        RelativeLayout wb = room.findViewById(R.id.rel_wb_container);
        Classroom.frames(2);
        View t = tile.parent;
        assertTrue("gridded over the whiteboard", t.getWidth() > 0 && t.getHeight() > 0 && t.getLeft() >= wb.getLeft()
                && t.getRight() <= wb.getRight() && t.getTop() >= wb.getTop() && t.getBottom() <= wb.getBottom());
        assertEquals(Boolean.TRUE, room.msgVideoCollction.get(tile.peerid));

        openAllMembersMenu(room).findViewById(R.id.ll_aa_fuwei_container).performClick();
        // The reset counts as done once a del:VideoCollection entry is in got and the tile is back
        // in its default state.
        Classroom.waitFor(() -> ended() && tile.videoState == VideoItemToMany.VideoState.defult && tile.parent.getParent() != room.students);
        assertTrue(room.msgVideoCollction.isEmpty());
        assertEquals(0, tile.page);
    }

    @Test
    public void aStudentOnStageWhoLeavesTheRoomLosesHerTile() {
        OneToManyActivity room = (OneToManyActivity) Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        TKRoomManagerImpl ann = Classroom.other("1001", Classroom.STUDENT, "Ann", got);
        goOnStage(ann);
        Classroom.waitFor(() -> room.stuVideoItems.size() == 1);
        String annId = ann.getMySelf().peerId;
        ann.leaveRoom(false);
        Classroom.waitFor(() -> room.stuVideoItems.isEmpty() && !room.videoItems.containsKey(annId));
    }

    @Test
    public void theCameraProfileShrinksPastSixInTheRoomAndGrowsBackWhenOneLeaves() {
        Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        List<String> lines = new CopyOnWriteArrayList<>();
        // Captures each XLog message; the CopyOnWriteArrayList lets the printer append from
        // another thread while waitFor reads.
        XLog.addPrinter((level, tag, msg, file, line) -> lines.add(msg));
        List<TKRoomManagerImpl> students = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            students.add(Classroom.other("1001", Classroom.STUDENT, "Student " + i, got));
        }
        // The teacher plus six students make seven in the room, which is expected to log the
        // 160x120, 10 fps profile.
        Classroom.waitFor(() -> lines.contains("setVideoProfile width 160 height 120 maxFps 10"));
        // Clearing the list keeps an earlier 320x240 line from satisfying the next wait.
        lines.clear();
        students.get(0).leaveRoom(false);
        Classroom.waitFor(() -> lines.contains("setVideoProfile width 320 height 240 maxFps 15"));
    }

    @Test
    public void resetAllEndsACollectionThatNoLongerHoldsATile() {
        OneToManyActivity room = (OneToManyActivity) Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        TKRoomManagerImpl bo = Classroom.other("1001", Classroom.STUDENT, "Bo", got);
        goOnStage(bo);
        Classroom.waitFor(() -> room.stuVideoItems.size() == 1 && RoomSession.publishState.size() > 0);
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        // another teacher's screen took the only collected tile out again
        TKRoomManagerImpl host = Classroom.other("1001", Classroom.TEACHER, "Ms Host", got);
        String peerId = bo.getMySelf().peerId;
        // The host's message marks Bo's entry false with isCollect false, so the teacher's map
        // gets his id while no tile is collected.
        host.pubMsg("VideoCollection", "VideoCollection", "__allExceptAuditor",
                "{\"order\":[{\"" + peerId + "\":false}],\"isCollect\":false}", true, null, null);
        Classroom.waitFor(() -> room.msgVideoCollction.containsKey(peerId));
        long reset = System.currentTimeMillis();
        openAllMembersMenu(room).findViewById(R.id.ll_aa_fuwei_container).performClick();
        // The wait gives up after 5 seconds, so the assertTrue below decides the outcome.
        Classroom.waitFor(() -> ended() || System.currentTimeMillis() - reset > 5000);
        assertTrue(ended());
        assertTrue(room.msgVideoCollction.isEmpty());
    }

    private boolean ended() {
        // True once any entry in got carries the key del:VideoCollection.
        return got.stream().anyMatch(m -> m[0].equals("del:VideoCollection"));
    }

    private static View openAllMembersMenu(OneToManyActivity room) {
        // Checking cb_control opens allActionPopupView; its content is taken from the latest popup
        // window Robolectric recorded.
        room.titleBarView.cb_control.setChecked(true);
        Classroom.waitFor(() -> room.allActionPopupView.isShowing());
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }
}
