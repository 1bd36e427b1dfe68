/*
 * Checks entering a classroom: which activity class each room opens, the user and room data set on
 * entry, and the layout on a phone-sized screen. It also checks the log lines and analytics events
 * entry produces, and that an unknown room is refused. Rooms 1002, 1001 and 1003 open the
 * one-to-one, one-to-many and large-class activities; room 9999 leaves the login screen up with an
 * error toast.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.zalnotra.R;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.room.RoomClient;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.room.RoomVariable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import solvevia.elvishew.xlog.printer.RemotePrinter;

@RunWith(RobolectricTestRunner.class)
public class EnterClassroomTest {

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        Classroom.close();
    }

    @Test
    @Config(qualifiers = "w731dp-h411dp-land")
    public void oneToOneShowsTeacherAndStudentSeats() {
        // A student in the one-to-one room has role 2 and video, and the own tile carries the
        // nickname.
        TKClassRoomActivity room = Classroom.enter("1002", "Ann", Classroom.STUDENT);
        assertTrue(room instanceof OneToOneActivity);
        assertTrue(RoomSession.isInRoom);
        assertEquals("English one-to-one", RoomInfo.getInstance().getRoomName());
        assertEquals("1002", RoomVariable.serial);
        assertEquals("Ann", TKRoomManager.getInstance().getMySelf().nickName);
        assertEquals(2, TKRoomManager.getInstance().getMySelf().role);
        assertTrue(TKRoomManager.getInstance().getMySelf().hasVideo);
        assertEquals("Ann", room.videoItems.get(TKRoomManager.getInstance().getMySelf().peerId).txt_name.getText().toString());
        // a student can't start the class; the tools wait for the class
        assertEquals(View.GONE, room.titleBarView.txt_class_begin.getVisibility());
        // The nickname is saved under userName in the RoomNuberAndNick preferences.
        assertEquals("Ann", room.getSharedPreferences("RoomNuberAndNick", Context.MODE_PRIVATE).getString("userName", ""));
        Classroom.frames(2);
        // On a 731 by 411 dp landscape screen the board must be taller than half the video column,
        // the tile must be laid out, and the column's right edge must not pass the board's left
        // edge.
        View wb = room.findViewById(R.id.rel_wb_container);
        View tile = room.videoItems.get(TKRoomManager.getInstance().getMySelf().peerId).parent;
        assertTrue("a phone: the board keeps its area, the videos in a column left of it",
                wb.getHeight() > room.ll_video_area.getHeight() / 2 && tile.getHeight() > 0 && room.ll_video_area.getRight() <= wb.getLeft());
    }

    @Test
    public void theRoomsLogLinesGoThroughTheRemotePrinterToTheLogProducer() throws Exception {
        // the printer keeps the files of the first app it printed for; this test's app gets a new one
        Field printer = RemotePrinter.class.getDeclaredField("Instance");
        // The static Instance field is cleared by reflection, so the printer is created again and
        // writes log.dat under this app's files directory.
        printer.setAccessible(true);
        printer.set(null, null);
        Classroom.enter("1002", "Ann", Classroom.STUDENT);
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log.dat");
        // (?s) lets the outer .* cross lines, while [^\n]* keeps the 1002 serial and the
        // mediaEngin initialize log on the same line.
        Classroom.waitFor(() -> cache.exists() && new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8)
                .matches("(?s).*\"serial\":\"1002\"[^\n]*\"log\":\"mediaEngin initialize\".*"));
    }

    @Test
    public void oneToManyTeacherSeesOnlyTheTeacherSeatBeforeAnyoneIsUp() {
        // The event count is taken before entering, so the event at that index is the first one
        // that entering adds.
        int events = MobclickAgent.getEvents().size();
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        // the join with a role is counted
        MobclickAgent.Event joined = MobclickAgent.getEvents().get(events);
        assertEquals("login_page_select_role", joined.id);
        assertEquals("Teacher", joined.values.get("user_identity"));
        assertTrue(room instanceof OneToManyActivity);
        assertEquals(0, TKRoomManager.getInstance().getMySelf().role);
        // Before anyone is on stage the teacher has only the own seat. The share link and the
        // synced editing version come from the room check.
        assertEquals(1, room.videoItems.size());
        assertEquals(View.VISIBLE, room.titleBarView.txt_class_begin.getVisibility());
        assertEquals("http://localhost/share/1001", room.shareBean.getShare_link());
        assertEquals("1.0.0.6", RoomClient.getInstance().getCheckRoomBean().getSynceditingversion());
    }

    @Test
    @Config(qualifiers = "w731dp-h411dp-land")
    public void largeClassOpensTheLargeClassroom() {
        TKClassRoomActivity room = Classroom.enter("1003", "Bo", Classroom.STUDENT);
        assertTrue(room instanceof LargeClassRoomActivity);
        // no teacher here yet, and the audience shows no video of its own
        assertTrue(room.videoItems.isEmpty());
        assertNull(room.shareBean);
        Classroom.frames(2);
        // the live view and its chat take the classroom's width
        assertEquals(room.findViewById(R.id.rel_parent).getWidth(), ((LargeClassRoomActivity) room).liveView.getWidth());
        // a teacher who comes later gets her tile
        String teacher = Classroom.other("1003", Classroom.TEACHER, "Mr Lee", new ArrayList<Object[]>()).getMySelf().peerId;
        Classroom.waitFor(() -> room.videoItems.containsKey(teacher));
    }

    @Test
    public void wrongRoomNumberSaysSoAndStaysOnTheStart() {
        // Room 9999 gets the error 4004 toast; no activity starts, the session is not in a room
        // and the login screen stays open.
        LoginActivity login = Classroom.launcher(true);
        Classroom.fillIn(login, "9999", "Ann", Classroom.STUDENT);
        Classroom.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This room cannot be entered (error 4004)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(RoomSession.isInRoom);
        assertFalse(login.isFinishing());
    }
}
