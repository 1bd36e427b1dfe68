/*
 * Robolectric tests for the teacher's member list in a large class, checked against a second, real
 * student client on a shared test server. Each test enters room 1003 as the teacher, joins Bo
 * through SecondClient, and waits until the teacher's RoomSession.memberList holds him. The list
 * is opened by clicking the title-bar member checkbox and idling the main looper. Each click in
 * the teacher's UI is checked on the student's own state, which changes only after the server
 * relays it, so every check polls with Classroom.waitFor instead of asserting at once.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.room.RoomUser;
import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.velmeren.room.TKRoomManagerObserver;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.zalnotra.ui.dialogFragment.LiveUserListDialog;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** The large class's member list, opened from the title bar by the teacher, acting on a student's client. */
@RunWith(RobolectricTestRunner.class)
public class LiveUserListTest {
    private TKRoomManagerImpl student;
    /**
     * Set from the observer callback and read by the waitFor poll.
     */
    private final AtomicBoolean kicked = new AtomicBoolean();

    @BeforeClass
    public static void server() {
        // Started once for the whole class, before any test enters a room.
        Classroom.startServer();
    }

    @After
    public void close() {
        // Tests that never opened the list, or already dismissed it, leave nothing to dismiss.
        // dismissAllowingStateLoss does not fail if the activity's state has already been saved.
        if (LiveUserListDialog.getInstance().isAdded()) {
            LiveUserListDialog.getInstance().dismissAllowingStateLoss();
        }
        // The student leaves the room before its client is destroyed, and both happen before the
        // classroom closes.
        student.leaveRoom(false);
        student.destroy();
        Classroom.close();
    }

    private TKClassRoomActivity teacherWithBo() {
        TKClassRoomActivity room = Classroom.enter("1003", "Mr Lee", Classroom.TEACHER);
        student = SecondClient.create();
        // The dynamic proxy implements every observer callback. Only onKickedout is acted on, and
        // all other calls return null.
        student.registerRoomObserver((TKRoomManagerObserver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TKRoomManagerObserver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onKickedout")) {
                        kicked.set(true);
                    }
                    return null;
                }));
        student.joinRoom("1003", Classroom.STUDENT, "Bo", new HashMap<String, Object>(), null);
        // A count of exactly one means Bo is the only entry, so the teacher is not counted in the
        // list.
        Classroom.waitFor(() -> RoomSession.memberList.size() == 1);
        return room;
    }

    private static RecyclerView openList(TKClassRoomActivity room) {
        room.titleBarView.cb_member_list.performClick();
        // Idling runs the pending dialog transaction, so getView is not null on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = LiveUserListDialog.getInstance().getView().findViewById(R.id.tk_rv_user_list);
        // Rows are bound after layout, so the test waits for the first child rather than reading
        // it straight away.
        Classroom.waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    private static void closeList() {
        LiveUserListDialog.getInstance().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads Bo's own copy of his properties, so a value shows only after the server has delivered
     * it to the student.
     */
    private Object bo(String key) {
        return student.getMySelf().properties.get(key);
    }

    @Test
    public void titleBarOpensTheLargeClassMemberList() {
        TKClassRoomActivity room = teacherWithBo();
        RecyclerView list = openList(room);
        // Room 1003 opens as a LargeClassRoomActivity, which is the class under test here.
        assertTrue(room instanceof LargeClassRoomActivity);
        assertEquals(1, list.getChildCount());
        assertEquals("Bo", ((TextView) list.getChildAt(0).findViewById(R.id.tv_student_name)).getText().toString());
        // Opening the list leaves the checkbox unchecked and enabled. A second click then keeps
        // the dialog showing instead of toggling it shut.
        assertFalse(room.titleBarView.cb_member_list.isChecked());
        assertTrue(room.titleBarView.cb_member_list.isEnabled());
        room.titleBarView.cb_member_list.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LiveUserListDialog.getInstance().getDialog().isShowing());
    }

    @Test
    public void teacherMutesStagesGivesThePenAndEvictsAStudent() {
        TKClassRoomActivity room = teacherWithBo();
        // Begins the class first, since the asserted effects of the row actions below are checked
        // only after it has begun.
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);

        View row = openList(room).getChildAt(0);
        // Before any action on the row, its more button is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.iv_student_more).getVisibility());
        row.findViewById(R.id.iv_no_speak).performClick();
        row.findViewById(R.id.img_up_sd).performClick();
        Classroom.waitFor(() -> Boolean.TRUE.equals(bo("disablechat")) && student.getMySelf().getPublishState() == 3);

        // Closing and reopening rebinds the row from current state before the next click.
        closeList();
        row = openList(room).getChildAt(0);
        row.findViewById(R.id.img_draw).performClick();
        Classroom.waitFor(() -> Boolean.TRUE.equals(bo("candraw")));
        row.findViewById(R.id.iv_student_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The more panel is read from the dialog's window decor view, not from the RecyclerView
        // row.
        View more = LiveUserListDialog.getInstance().getDialog().getWindow().getDecorView();
        assertEquals("Bo", ((TextView) more.findViewById(R.id.tk_cl_layout1).findViewById(R.id.tv_student_name)).getText().toString());
        more.findViewById(R.id.tk_tv_video).performClick();
        more.findViewById(R.id.tk_iv_speak).performClick();
        Classroom.waitFor(() -> Boolean.FALSE.equals(bo("disablechat")) && student.getMySelf().getPublishState() == 1);

        // Waits until the teacher's own record of Bo matches as well, so the next click acts on
        // the updated state.
        Classroom.waitFor(() -> TKRoomManager.getInstance().getUser(student.getMySelf().peerId).getPublishState() == 1);
        closeList();
        row = openList(room).getChildAt(0);
        row.findViewById(R.id.img_audio).performClick(); // platform full (maxvideo 1), Bo already on it
        Classroom.waitFor(() -> student.getMySelf().getPublishState() == 4);

        closeList();
        row = openList(room).getChildAt(0);
        row.findViewById(R.id.img_up_sd).performClick();
        // Unstaging also clears Bo's candraw property, which the pen button set earlier.
        Classroom.waitFor(() -> student.getMySelf().getPublishState() == 0 && Boolean.FALSE.equals(bo("candraw")));

        row.findViewById(R.id.iv_out_room).performClick();
        // Eviction asks for confirmation first. Success shows on both sides: the student's
        // onKickedout fires and the teacher's list empties.
        Classroom.confirm();
        Classroom.waitFor(kicked::get);
        Classroom.waitFor(() -> RoomSession.memberList.isEmpty());
    }
}
