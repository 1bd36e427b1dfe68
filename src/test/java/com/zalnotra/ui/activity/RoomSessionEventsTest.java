/*
 * Checks how the teacher's RoomSession reacts to other clients. In room 1001 the member list
 * follows a second client joining and leaving, and a property change reaches NotificationCenter
 * observers of event 7. In room 1003 an evicted student's classroom finishes with a notice. The
 * observer and the second client are removed in finally so they do not outlive the test.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talmeno.utils.NotificationCenter;
import com.velmeren.room.RoomUser;
import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoomSessionEventsTest {

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        Classroom.close();
    }

    @Test
    public void memberListFollowsJoinAndLeaveAndPropertyChangesReachEventSeven() {
        Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        final List<Object[]> propertyEvents = new ArrayList<>();
        NotificationCenter.NotificationCenterDelegate listener = (id, args) -> propertyEvents.add(args);
        NotificationCenter.getInstance().addObserver(listener, 7);
        TKRoomManagerImpl student = SecondClient.create();
        try {
            student.joinRoom("1001", Classroom.STUDENT, "Bo", new HashMap<String, Object>(), null);
            // The teacher's memberList holds only the other client, so a size of 1 means the
            // student is listed; her join state is also checked before her id is read.
            Classroom.waitFor(() -> RoomSession.memberList.size() == 1 && student.checkState() == TKRoomManagerImpl.STATE_JOINED);
            String studentId = student.getMySelf().peerId;
            assertEquals(studentId, RoomSession.memberList.get(0).peerId);

            student.changeUserProperty(studentId, "__all", "raisehand", true);
            Classroom.waitFor(() -> !propertyEvents.isEmpty());
            // Event 7 arguments as the test expects them: the changed user, a map of the changed
            // properties, and at index 2 an id that here equals the student's, since she both sent
            // and received the change.
            Object[] args = propertyEvents.get(0);
            assertEquals(studentId, ((RoomUser) args[0]).peerId);
            assertEquals(true, ((Map<?, ?>) args[1]).get("raisehand"));
            assertEquals(studentId, args[2]);

            student.leaveRoom(false);
            Classroom.waitFor(() -> RoomSession.memberList.isEmpty());
            // The teacher stays in the room after the student leaves.
            assertTrue(RoomSession.isInRoom);
        } finally {
            NotificationCenter.getInstance().removeObserver(listener);
            student.destroy();
        }
    }

    @Test
    public void anEvictedStudentLeavesTheRoomAndHerClassroomClosesWithANotice() {
        TKClassRoomActivity room = Classroom.enter("1003", "Ann", Classroom.STUDENT);
        // The teacher's client is created through Classroom.other with a list that is never read.
        TKRoomManagerImpl teacher = Classroom.other("1003", Classroom.TEACHER, "Mr Lee", new ArrayList<Object[]>());
        teacher.evictUser(TKRoomManager.getInstance().getMySelf().peerId, 1);
        Classroom.waitFor(room::isFinishing);
        assertFalse(RoomSession.isInRoom);
        // The expected text is read from the string resource, so the check follows whatever
        // R.string.tk_core_kicked_out holds.
        assertEquals(room.getString(R.string.tk_core_kicked_out), ShadowToast.getTextOfLatestToast());
    }
}
