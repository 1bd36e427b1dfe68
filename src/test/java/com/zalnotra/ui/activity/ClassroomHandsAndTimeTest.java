/*
 * Checks the raise-hand button from the teacher's side and the student's side, the class-time
 * reminders and the layout chooser. There is no shared setup: each test enters room 1001 with the
 * role it needs, and join adds a second client with the other role. Teardown makes that client
 * leave and destroys it, then closes the classroom. Tests that begin a class end it themselves
 * through endClass, since the ClassBegin message outlives the people in the room.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talmeno.utils.Tools;
import com.umeng.analytics.MobclickAgent;
import com.velmeren.room.RoomUser;
import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.zalnotra.R;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomOperation;
import com.zalnotra.room.RoomSession;
import com.zalnotra.toolcase.RaseHandTipPopWindow;
import com.zalnotra.viewutils.TeacherRaseHandPopWindowUtil;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

/** The title bar's raise-hand button, the class-time notices and the layout chooser of the classroom. */
@RunWith(RobolectricTestRunner.class)
public class ClassroomHandsAndTimeTest {
    /**
     * Made by join and still null when a test never joins, which teardown checks before leaving.
     */
    private TKRoomManagerImpl other;

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        if (other != null) {
            other.leaveRoom(false);
            other.destroy();
        }
        Classroom.close();
    }

    /**
     * The test waits until the client is joined and the activity's own manager already knows its
     * user, so that property changes made next concern a known user.
     */
    private void join(int role, String nickname) {
        other = SecondClient.create();
        other.joinRoom("1001", role, nickname, new HashMap<String, Object>(), null);
        Classroom.waitFor(() -> other.checkState() == TKRoomManagerImpl.STATE_JOINED
                && TKRoomManager.getInstance().getUser(other.getMySelf().peerId) != null);
    }

    /** The room keeps its ClassBegin message after everyone leaves: ends a class an earlier test left begun. */
    private static void endClass() {
        // Deleted from the activity's own client; waiting on the flag keeps later steps from
        // running while the class still counts as begun.
        TKRoomManager.getInstance().delMsg("ClassBegin", "ClassBegin", "__all", "{}");
        Classroom.waitFor(() -> !RoomSession.isClassBegin);
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void teacherSeesTheRaisedHandAndPutsTheStudentOnStageFromTheList() {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        join(Classroom.STUDENT, "Ann");
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);

        // The teacher's hand button opens the list popup, which has no rows before anyone raises a
        // hand.
        room.titleBarView.rl_hand_up.performClick();
        assertTrue(TeacherRaseHandPopWindowUtil.getInstance().isShowing());
        View list = TeacherRaseHandPopWindowUtil.getInstance().TeacherRaseHandPopWindowUtil.getContentView();
        RecyclerView rows = list.findViewById(R.id.teacher_rase_hand_pop_rv);
        assertEquals(0, rows.getAdapter().getItemCount());

        // Raising the hand from the student's client adds one row, and the header counts "1/1".
        other.changeUserProperty(other.getMySelf().peerId, "__all", "raisehand", true);
        Classroom.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertTrue(((TextView) list.findViewById(R.id.teacher_rase_hand_pop_tv)).getText().toString().contains("1/1"));
        // The RecyclerView has no child rows until it is measured and laid out, so it gets an
        // exact 800 by 800 size before the first row's stage button is clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 800, 800);
        rows.getChildAt(0).findViewById(R.id.teacher_rase_hand_adapter_up).performClick();
        // Putting the student on stage sets her publishstate to 3 and lowers her raisehand
        // property.
        Classroom.waitFor(() -> other.getMySelf().getPublishState() == 3);
        assertFalse(Tools.isTure(other.getMySelf().properties.get("raisehand")));
        endClass();
    }

    @Test
    public void studentRaisesHisHandAndTheTipGoesWhenTheTeacherPutsItDown() {
        TKClassRoomActivity room = Classroom.enter("1001", "Ann", Classroom.STUDENT);
        join(Classroom.TEACHER, "Mr Lee");
        String ann = TKRoomManager.getInstance().getMySelf().peerId;

        // The student's hand button sets raisehand, which the teacher's client sees, and shows the
        // tip popup; the teacher's list popup does not open for a student.
        room.titleBarView.rl_hand_up.performClick();
        Classroom.waitFor(() -> Tools.isTure(other.getUser(ann).properties.get("raisehand")));
        assertTrue(RaseHandTipPopWindow.getInstance().raseHandTipPopWindow.isShowing());
        assertFalse(TeacherRaseHandPopWindowUtil.getInstance().isShowing());

        // When the teacher lowers the hand from its client, the tip popup's field becomes null,
        // not just hidden, and the student's own raisehand is false.
        other.changeUserProperty(ann, "__all", "raisehand", false);
        Classroom.waitFor(() -> RaseHandTipPopWindow.getInstance().raseHandTipPopWindow == null);
        RoomUser me = TKRoomManager.getInstance().getMySelf();
        assertFalse(Tools.isTure(me.properties.get("raisehand")));
    }

    @Test
    public void teacherIsOfferedToBeginAtTheStartTimeAndToldTheRoomsLastSeconds() throws Exception {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        // Ends any class left begun, so the start-time reminder has a class to offer.
        endClass();
        // Start time is in epoch seconds, 6 seconds ahead. The reminder with the begin row appears
        // and dims the window to alpha 0.5; confirming begins class and restores alpha 1.
        RoomInfo.getInstance().starttime = System.currentTimeMillis() / 1000 + 6;
        Classroom.waitFor(() -> latestPopup() != null && latestPopup().getContentView().findViewById(R.id.llyt_begin_class) != null
                && latestPopup().isShowing());
        View reminder = latestPopup().getContentView();
        assertEquals(View.VISIBLE, reminder.findViewById(R.id.llyt_begin_class).getVisibility());
        assertEquals(0.5f, room.getWindow().getAttributes().alpha, 0.01);
        reminder.findViewById(R.id.tv_confirm_class).performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        assertEquals(1f, room.getWindow().getAttributes().alpha, 0.01);

        // endtime is set 30 seconds past RoomOperation.serviceTime, so the finish tip counts down
        // and must read a number from 20 to 29 once it updates.
        TKRoomManager.getInstance().getRoomProperties().put("endtime", RoomOperation.serviceTime + 30);
        Classroom.waitFor(() -> latestPopup().getContentView().findViewById(R.id.class_finsh_tip) != null);
        TextView tip = latestPopup().getContentView().findViewById(R.id.class_finsh_tip);
        Classroom.waitFor(() -> tip.getText().toString().matches("The class ends in 2\\d seconds"));
        assertTrue(latestPopup().isShowing());
        endClass();
    }

    @Test
    public void chosenLayoutStaysWithTheClassroomAndIsTickedNextTime() {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        // Checking the tool-case box opens its popup, and the layout item opens a list whose
        // checked row starts at 0. Picking position 2 sets mLayoutState to 3 and logs a
        // video_layout event of type "Videos only".
        room.titleBarView.cb_tool_case.setChecked(true);
        latestPopup().getContentView().findViewById(R.id.tv_tools_layout).performClick();
        ListView layouts = latestPopup().getContentView().findViewById(R.id.lv_layout_choose);
        assertEquals(0, layouts.getCheckedItemPosition());
        layouts.performItemClick(null, 2, 2);
        assertEquals(3, room.mLayoutState);
        List<MobclickAgent.Event> events = MobclickAgent.getEvents();
        assertEquals("video_layout", events.get(events.size() - 1).id);
        assertEquals("Videos only", events.get(events.size() - 1).values.get("video_layout_type"));

        // The box can be disabled for a while after use. Once it is enabled again, a fresh chooser
        // has position 2 checked, so the choice outlives the popup.
        Classroom.waitFor(() -> room.titleBarView.cb_tool_case.isEnabled());
        room.titleBarView.cb_tool_case.setChecked(true);
        latestPopup().getContentView().findViewById(R.id.tv_tools_layout).performClick();
        ListView again = latestPopup().getContentView().findViewById(R.id.lv_layout_choose);
        assertEquals(2, again.getCheckedItemPosition());
    }
}
