/*
 * Drives the whiteboard's tool bar and page bar under Robolectric. The activity is the teacher of
 * room 1001, and a second client sits in the same room as the student Ann. Each test starts with
 * the class already begun, taps controls through the Classroom helper and checks two things: local
 * state (WhiteBoradConfig, GlobalToolsType, view visibility and enabled flags) and what the room
 * saw. What the room saw is read back from the messages the second client recorded into the got
 * list. Teardown ends a class that is still begun, so the next setup starts from before class.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmeno.common.GlobalToolsType;
import com.talmeno.common.ToolsType;
import com.talmeno.manage.WhiteBoradConfig;
import com.talmeno.manage.WhiteBoradManager;
import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.zalnotra.ui.view.PagesViewTemp;
import com.zalnotra.ui.view.ToolsView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.tkwebrtc.SurfaceViewRenderer;

import java.util.ArrayList;
import java.util.List;

/** The whiteboard's tool bar and page bar, as the teacher of room 1001 uses them in class. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ClassroomBoardTest {
    /**
     * Filled by the second client with what it receives; published messages are looked up under
     * "pub:" plus the message name, and tests clear it before an action so an older message of the
     * same name cannot satisfy a later check.
     */
    private final List<Object[]> got = new ArrayList<>();
    private TKClassRoomActivity room;
    /**
     * The student's client; its copy of the teacher's user shows which property changes reached
     * the others.
     */
    private TKRoomManagerImpl student;
    private ToolsView tools;
    private PagesViewTemp pages;

    /**
     * One server serves every test of the class; each test enters and closes its own classroom.
     */
    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @Before
    public void inClass() {
        // The teacher enters first and the student joins the same room after, so both are present
        // before class begins.
        room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        student = Classroom.other("1001", Classroom.STUDENT, "Ann", got);
        // Tools and page controls are exercised with class begun, so setup presses the title bar's
        // begin button and waits until the session flag turns true.
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        tools = room.toolsView;
        pages = room.pagesViewTemp;
        // Lets two frames pass so the bars are laid out before the first tap.
        Classroom.frames(2);
    }

    @After
    public void close() {
        // Skipped when a test already ended the class; the wait keeps the next setup from seeing a
        // begun flag left over from this test.
        if (RoomSession.isClassBegin) {
            // Deleted from the student's client, since the room keeps its ClassBegin message
            // otherwise.
            student.delMsg("ClassBegin", "ClassBegin", "__all", "{}");
            Classroom.waitFor(() -> !RoomSession.isClassBegin);
        }
        Classroom.close();
    }

    /**
     * Waits for the latest recorded message of the given name and parses it as JSON; a parse
     * failure is rethrown as an AssertionError so the test fails instead of declaring a checked
     * exception.
     */
    private JSONObject lastPub(String name) {
        Classroom.waitFor(() -> Classroom.last(got, "pub:" + name) != null);
        try {
            // String.valueOf turns the stored entry into text before parsing, so any stored type
            // can be read.
            return new JSONObject(String.valueOf(Classroom.last(got, "pub:" + name)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pickingToolsSetsTheBoardAndTellsTheRoom() {
        assertEquals(View.VISIBLE, tools.getVisibility());
        // The finger tool is hidden for the teacher even though the bar itself shows.
        assertEquals(View.GONE, tools.iv_finger.getVisibility());
        // Picking the pen sets both the board config and the global tool type, publishes
        // whiteboardMarkTool with selectMouse false and opens the pen's popup.
        Classroom.tap(tools, tools.iv_pen);
        assertEquals(ToolsType.pen, WhiteBoradConfig.getsInstance().getToolsType());
        assertEquals(ToolsType.pen, GlobalToolsType.global_type);
        // The default true makes a missing selectMouse fail the check instead of passing it.
        assertFalse(lastPub("whiteboardMarkTool").optBoolean("selectMouse", true));
        PopupWindow penPop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(penPop.isShowing());
        // a colour picked in the pen popup becomes everyone's view of my pen colour
        ((ViewGroup) penPop.getContentView().findViewById(R.id.color_selector)).getChildAt(4).performClick();
        assertEquals(Color.parseColor("#3F7CF4"), GlobalToolsType.global_pencolor);
        // The board container's first child here is a TextView whose text names the tool and
        // colour, so after the pick it must contain "pen #3F7CF4 ".
        TextView board = (TextView) ((ViewGroup) room.findViewById(R.id.wb_container)).getChildAt(0);
        assertTrue(board.getText().toString(), board.getText().toString().contains("pen #3F7CF4 "));
        String me = TKRoomManager.getInstance().getMySelf().peerId;
        // The colour also travels as the teacher's primaryColor property, which is checked on the
        // student's copy of the teacher.
        Classroom.waitFor(() -> "#3F7CF4".equals(student.getUser(me).properties.get("primaryColor")));

        // Cleared so the next whiteboardMarkTool read comes from the default tool, not from the
        // pen.
        got.clear();
        Classroom.tap(tools, tools.iv_default);
        assertEquals(ToolsType.defaule, WhiteBoradConfig.getsInstance().getToolsType());
        assertTrue(lastPub("whiteboardMarkTool").optBoolean("selectMouse"));
        Classroom.tap(tools, tools.iv_eraser);
        assertEquals(ToolsType.eraser, GlobalToolsType.global_type);
        // The eraser opens its own popup, as the pen did.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void toolBarCollapsesExpandsAndDragsInsideTheBoard() {
        // With the pen picked, the top arrow collapses the bar to the current tool: the font
        // button and the arrow hide, and tapping the pen expands it again. The 40 frames let the
        // animation finish.
        Classroom.tap(tools, tools.iv_pen);
        Classroom.tap(tools, tools.iv_top_arrow);
        Classroom.frames(40);
        assertEquals(View.VISIBLE, tools.iv_pen.getVisibility());
        assertEquals(View.GONE, tools.iv_font.getVisibility());
        assertEquals(View.GONE, tools.iv_top_arrow.getVisibility());
        Classroom.tap(tools, tools.iv_pen);
        Classroom.frames(40);
        assertEquals(View.VISIBLE, tools.iv_font.getVisibility());
        assertEquals(View.VISIBLE, tools.iv_top_arrow.getVisibility());

        // The drag moves the bar through leftMargin in its RelativeLayout params, so a drag from x
        // 100 to 140 must leave the margin 40 past the old left edge.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tools.getLayoutParams();
        int left = tools.getLeft();
        Classroom.drag(tools, 100, 100, 140, 100);
        assertEquals(left + 40, lp.leftMargin);
        // A drag far past the top-left corner is held inside the board; the check only requires
        // that the margin is not 0.
        Classroom.drag(tools, 100, 100, -5000, -5000);
        assertNotEquals(0, lp.leftMargin);
    }

    @Test
    public void nextOnTheBlankBoardAddsAPageForEveryone() {
        // The blank board counts as one page before anything is shown.
        assertEquals("1 / 1", pages.tv_nums.getText().toString());
        // Next on the blank board's last page adds a page. The published ShowPage has fileid "0",
        // currpage 2 and pagenum 2, and the counter then reads "2 / 2".
        Classroom.tap(pages, pages.iv_right);
        JSONObject filedata = lastPub("ShowPage").optJSONObject("filedata");
        assertEquals("0", filedata.optString("fileid"));
        assertEquals(2, filedata.optInt("currpage"));
        assertEquals(2, filedata.optInt("pagenum"));
        Classroom.waitFor(() -> "2 / 2".equals(pages.tv_nums.getText().toString()));
    }

    /** A 3-page document shown on page 1. */
    private void showDocument() {
        // Published from the teacher's own client: file 7, 3 pages, on page 1. After it is shown,
        // the recorded copy is awaited and got is cleared so later checks see only new ShowPage
        // messages.
        TKRoomManager.getInstance().pubMsg("ShowPage", "DocumentFilePage_ShowPage", "__all",
                "{\"filedata\":{\"fileid\":\"7\",\"filename\":\"Lesson\",\"filetype\":\"pdf\",\"currpage\":1,\"pagenum\":3}}",
                true, null, null);
        shownPage(1);
        lastPub("ShowPage");
        got.clear();
    }

    private void shownPage(int page) {
        // Three conditions must hold together: a current document, on the given page, with the
        // counter reading "page / 3". Only the 3-page document from showDocument can satisfy the
        // counter check.
        Classroom.waitFor(() -> WhiteBoradManager.getInstance().getCurrentFileDoc() != null
                && WhiteBoradManager.getInstance().getCurrentFileDoc().getCurrentPage() == page
                && (page + " / 3").equals(pages.tv_nums.getText().toString()));
        Classroom.frames(2);
    }

    @Test
    public void arrowsAndThePagePickerTurnThePageForEveryone() {
        showDocument();
        // On page 1 the back arrow is disabled.
        assertFalse(pages.iv_left.isEnabled());
        Classroom.tap(pages, pages.iv_right);
        assertEquals(2, lastPub("ShowPage").optJSONObject("filedata").optInt("currpage"));
        shownPage(2);
        assertTrue(pages.iv_left.isEnabled());
        got.clear();
        Classroom.tap(pages, pages.iv_left);
        assertEquals(1, lastPub("ShowPage").optJSONObject("filedata").optInt("currpage"));
        shownPage(1);

        got.clear();
        // Tapping the counter opens a picker with one row per page; clicking position 2 picks page
        // 3, closes the picker and publishes ShowPage with currpage 3.
        Classroom.tap(pages, pages.tv_nums);
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        ListView list = picker.getContentView().findViewById(R.id.lv_page_nums);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertFalse(picker.isShowing());
        assertEquals(3, lastPub("ShowPage").optJSONObject("filedata").optInt("currpage"));
        shownPage(3);
        // On the last page the forward arrow is disabled.
        assertFalse(pages.iv_right.isEnabled());
    }

    @Test
    public void zoomStopsAtItsLimitsAndFullScreenGoesOnTheBoardOnly() {
        showDocument();
        // Zoom-out is disabled at the starting scale. One zoom-in gives 1.5 and three more reach
        // 3, at 0.5 a step; at 3 zoom-in is disabled, and one zoom-out brings it back to 2.5.
        assertFalse(pages.iv_small.isEnabled());
        Classroom.tap(pages, pages.iv_large);
        assertEquals(1.5f, WhiteBoradConfig.getsInstance().getScale(), 0f);
        assertTrue(pages.iv_small.isEnabled());
        for (int i = 0; i < 3; i++) {
            Classroom.tap(pages, pages.iv_large);
        }
        assertEquals(3f, WhiteBoradConfig.getsInstance().getScale(), 0f);
        assertFalse(pages.iv_large.isEnabled());
        Classroom.tap(pages, pages.iv_small);
        assertEquals(2.5f, WhiteBoradConfig.getsInstance().getScale(), 0f);
        assertTrue(pages.iv_large.isEnabled());

        // the board tells the page bar it went full screen, so the same button leaves it
        Classroom.tap(pages, pages.iv_full);
        assertTrue(WhiteBoradManager.getInstance().isFullScreen());
        // Full screen here belongs to the board: the manager's flag turns on while
        // RoomSession.fullScreen stays false.
        assertFalse(RoomSession.fullScreen);
        Classroom.tap(pages, pages.iv_full);
        assertFalse(WhiteBoradManager.getInstance().isFullScreen());
    }

    @Test
    public void fullScreenShowsAPlayingStudentInTheCornerAndHisTilePlaysOnAfter() {
        String ann = student.getMySelf().peerId;
        // With hasvideo true and publishstate 3 set from Ann's own client, the teacher's side
        // plays her video, as SecondClient.playsVideo reports.
        student.changeUserProperty(ann, "__all", "hasvideo", true);
        student.changeUserProperty(ann, "__all", "publishstate", 3);
        Classroom.waitFor(() -> SecondClient.playsVideo(ann));
        Classroom.tap(pages, pages.iv_full);
        SurfaceViewRenderer corner = room.findViewById(R.id.fullscreen_sf_video);
        // In board full screen her video shows in the corner renderer.
        assertEquals(View.VISIBLE, corner.getVisibility());
        Classroom.tap(pages, pages.iv_full);
        // After full screen is left, her tile still follows her state: publishstate 0 stops
        // playback and 3 starts it again.
        student.changeUserProperty(ann, "__all", "publishstate", 0);
        Classroom.waitFor(() -> !SecondClient.playsVideo(ann));
        student.changeUserProperty(ann, "__all", "publishstate", 3);
        Classroom.waitFor(() -> SecondClient.playsVideo(ann));
    }

    @Test
    public void teacherReadsTheNotesOfAPageThatHasThem() {
        showDocument();
        // The notes button stays hidden for file 7.
        assertEquals(View.GONE, pages.iv_remark.getVisibility());
        // Switching to file 103 makes the notes button show. Its popup's content is a TextView
        // with the page note, and a second tap on the button closes it.
        TKRoomManager.getInstance().pubMsg("ShowPage", "DocumentFilePage_ShowPage", "__all",
                "{\"filedata\":{\"fileid\":\"103\",\"filename\":\"Shapes\",\"filetype\":\"pdf\",\"currpage\":1,\"pagenum\":2}}",
                true, null, null);
        Classroom.waitFor(() -> pages.iv_remark.getVisibility() == View.VISIBLE);
        Classroom.frames(2);
        Classroom.tap(pages, pages.iv_remark);
        PopupWindow notes = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("Name each shape", ((TextView) notes.getContentView()).getText().toString());
        Classroom.tap(pages, pages.iv_remark);
        assertFalse(notes.isShowing());
    }
}
