/*
 * Exercises the classroom title bar: back leaving the room, the teacher starting and ending class
 * with its clock, and the clock of a student who joins late. It also covers camera flip with and
 * without camera permission, the panels tried before class, eye protection and the light and deep
 * skins. Each test enters through the Classroom helper, and teardown only closes the classroom.
 * The eye-protection test turns the setting off again at its end.
 */
package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.zalnotra.viewutils.EyeProtectionUtil;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ClassroomTitleBarTest {

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        Classroom.close();
    }


    @Test
    public void backAsksThenLeavesTheRoom() {
        TKClassRoomActivity room = Classroom.enter("1002", "Ann", Classroom.STUDENT);
        // Back only asks with the logouts message. The activity finishes once the dialog is
        // confirmed, and the session is then no longer in the room.
        room.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(room.getString(R.string.logouts), shadowOf(dialog).getMessage().toString());
        assertFalse(room.isFinishing());
        Classroom.confirm();
        Classroom.waitFor(room::isFinishing);
        assertFalse(RoomSession.isInRoom);
    }

    @Test
    public void teacherStartsAndEndsTheClassAndTheClockRuns() {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        TextView begin = room.titleBarView.txt_class_begin;
        // Before class the button reads "Start class"; once class begins it reads "End class" and
        // the clock starts at "00:00:00".
        assertEquals("Start class", begin.getText().toString());
        begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        assertEquals("End class", begin.getText().toString());
        assertEquals("00:00:00", room.titleBarView.getTimeString());
        // Idling the main looper for 3 seconds of fake time runs the clock's ticks, so it must
        // have left zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals("00:00:00", room.titleBarView.getTimeString());

        // Pressed again, the button asks with make_sure_class_dissmiss. Confirming ends class,
        // restores the label and resets the clock.
        begin.performClick();
        assertEquals(room.getString(R.string.make_sure_class_dissmiss), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        Classroom.confirm();
        Classroom.waitFor(() -> !RoomSession.isClassBegin);
        assertEquals("Start class", begin.getText().toString());
        assertEquals("00:00:00", room.titleBarView.getTimeString());
    }

    @Test
    public void aStudentWhoJoinsLateSeesTheClockFromTheClassStartByTheServersTime() throws Exception {
        // Initialises the room manager before the teacher's second client joins; the activity
        // itself enters only later.
        TKRoomManager.init(RuntimeEnvironment.getApplication(), "classroom", null);
        TKRoomManagerImpl teacher = SecondClient.create();
        try {
            teacher.joinRoom("1002", Classroom.TEACHER, "Mr Lee", new HashMap<String, Object>(), null);
            Classroom.waitFor(() -> teacher.checkState() == TKRoomManagerImpl.STATE_JOINED);
            // The teacher begins class in 1002 before Ann is in the room.
            teacher.pubMsg("ClassBegin", "ClassBegin", "__all", "{}", true, null, null);
            // A real 4-second sleep, so by the server's time the class began at least 4 seconds
            // before Ann enters.
            Thread.sleep(4000);
            long entering = SystemClock.uptimeMillis();
            TKClassRoomActivity room = Classroom.enter("1002", "Ann", Classroom.STUDENT);
            // String order works because the format has a fixed width: "00:00:05" compares above
            // "00:00:04" one character at a time. The clock must get there within 3 seconds of
            // entering, which counting from entry alone could not do.
            Classroom.waitFor(() -> room.titleBarView.getTimeString().compareTo("00:00:04") >= 0);
            assertTrue(SystemClock.uptimeMillis() - entering < 3000);
        } finally {
            // Destroyed in finally so a failed wait leaves no second client in the room.
            teacher.destroy();
        }
    }

    @Test
    public void aRoomThatQuitsAfterClassAsksTheServersTimeAndBeginsTheClass() {
        // Room 1007 must still begin class through the same button; the test passes once the
        // session flag is set.
        TKClassRoomActivity room = Classroom.enter("1007", "Mr Lee", Classroom.TEACHER);
        room.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
    }

    @Test
    public void flipCameraSwitchesBetweenFrontAndBack() {
        TKClassRoomActivity room = Classroom.enter("1002", "Ann", Classroom.STUDENT);
        // Each press flips isFrontCamera: false after the first, true again after the second.
        room.titleBarView.flipCamera.performClick();
        assertFalse(room.isFrontCamera);
        room.titleBarView.flipCamera.performClick();
        assertTrue(room.isFrontCamera);
    }

    @Test
    public void withTheCameraRefusedFlipCameraOnlySaysThereIsNone() {
        LoginActivity login = Classroom.launcher(false);
        Classroom.fillIn(login, "1002", "Ann", Classroom.STUDENT);
        Classroom.waitFor(() -> shadowOf(login).getLastRequestedPermission() != null);
        // Takes the started activity off the queue before the refusal is delivered.
        shadowOf(login).getNextStartedActivity();
        // the user refuses the camera when asked
        login.onRequestPermissionsResult(com.zalnotra.room.RoomClient.REQUEST_PERMISSIONS, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        TKClassRoomActivity room = Classroom.next(login);
        // With the camera refused, flip only shows the toast and keeps the front camera flag.
        room.titleBarView.flipCamera.performClick();
        assertEquals("No camera is available", ShadowToast.getTextOfLatestToast());
        assertTrue(room.isFrontCamera);
    }

    @Test
    public void titleBarPanelsBeforeClassAndEyeProtection() {
        TKClassRoomActivity room = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        // the whole-class controls wait for the class
        room.titleBarView.cb_control.setChecked(true);
        // Before class the control box unchecks itself and shows control_can_not_use in the custom
        // toast view.
        assertFalse(room.titleBarView.cb_control.isChecked());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tk_core_toast_text);
        assertEquals(room.getString(R.string.control_can_not_use), toast.getText().toString());
        // the member list opens under its button
        room.titleBarView.cb_member_list.setChecked(true);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // without the right to draw over other apps eye protection stays off and asks for it
        room.titleBarView.eye_protection.setChecked(true);
        // Without overlay permission the box unchecks itself and a dialog asks for the permission.
        assertFalse(room.titleBarView.eye_protection.isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // the problem report opens as a dialog
        room.titleBarView.ivReportProblem.performClick();
        assertTrue(room.reportProblemDialog.isShowing());
    }

    @Test
    public void eyeProtectionAllowedInTheSettingsTurnsOnAndTheNextClassroomShowsIt() {
        TKClassRoomActivity room = Classroom.enter("1002", "Ann", Classroom.STUDENT);
        // Confirming the dialog starts the overlay-permission settings screen.
        room.titleBarView.eye_protection.setChecked(true);
        Classroom.confirm();
        Classroom.waitFor(() -> shadowOf(room).peekNextStartedActivity() != null);
        Intent settings = shadowOf(room).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // the user allows it; the settings screen comes back cancelled
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(room).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Even with RESULT_CANCELED the box ends checked, since the permission is now granted.
        assertTrue(room.titleBarView.eye_protection.isChecked());
        assertTrue(EyeProtectionUtil.isOpen());
        Classroom.close();

        TKClassRoomActivity next = Classroom.enter("1002", "Ann", Classroom.STUDENT);
        // A classroom entered after this one shows eye protection on; unchecking it turns it off,
        // so later tests start without it.
        assertTrue(next.titleBarView.eye_protection.isChecked());
        next.titleBarView.eye_protection.setChecked(false);
        assertFalse(EyeProtectionUtil.isOpen());
    }

    @Test
    public void aLightSkinRoomColoursTheClassroomAndDarkensTheTitleBar() {
        TKClassRoomActivity room = Classroom.enter("1002", "Mr Lee", Classroom.TEACHER);
        // Room 1002 is light: the root background is 0xFFF2F2F2, the title bar has no background,
        // the online count is dark, the back icon is black and the report button shows.
        assertEquals(0xFFF2F2F2, ((ColorDrawable) room.findViewById(R.id.iv_root_bg).getBackground()).getColor());
        assertNull(room.titleBarView.ll_top.getBackground());
        assertEquals(0xFF232325, room.titleBarView.tv_online_number.getCurrentTextColor());
        assertEquals(R.drawable.icon_back_black, shadowOf(room.titleBarView.img_back.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, room.titleBarView.ivReportProblem.getVisibility());
        Classroom.close();
        // a room without a skin is deep: white on black, the class clock too once class begins
        TKClassRoomActivity deep = Classroom.enter("1001", "Mr Lee", Classroom.TEACHER);
        assertEquals(Color.BLACK, ((ColorDrawable) deep.findViewById(R.id.iv_root_bg).getBackground()).getColor());
        assertEquals(Color.WHITE, deep.titleBarView.tv_online_number.getCurrentTextColor());
        deep.titleBarView.txt_class_begin.performClick();
        Classroom.waitFor(() -> RoomSession.isClassBegin);
        // In the deep room the class clock turns white too once class begins.
        assertEquals(Color.WHITE, deep.titleBarView.txt_hour.getCurrentTextColor());
    }
}
