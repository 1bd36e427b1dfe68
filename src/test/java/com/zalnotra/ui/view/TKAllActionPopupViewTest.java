package com.zalnotra.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TKAllActionPopupViewTest {
    private ClassRoomFixture room;
    private CheckBox control;
    private String studentId;

    /** The teacher of room 1001 in class, a student on the platform with camera and microphone. */
    @Before
    public void setUp() throws Exception {
        room = new ClassRoomFixture("1001", 0, new JSONObject());
        room.beginClass();
        studentId = room.student.getMySelf().peerId;
        TKRoomManager.getInstance().changeUserProperty(studentId, "__all", "publishstate", 3);
        studentState(3);
        control = new CheckBox(room.activity);
        room.root.addView(control);
    }

    @After
    public void tearDown() {
        room.leave();
    }

    private void studentState(int state) {
        ClassRoomFixture.waitFor(() -> room.student.getMySelf().getPublishState() == state
                && TKRoomManager.getInstance().getUser(studentId).getPublishState() == state);
    }

    private void choose(int id) {
        room.studentPubs.clear();
        TKAllActionPopupView popup = new TKAllActionPopupView(room.activity);
        popup.show(control);
        ClassRoomFixture.idle();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        ClassRoomFixture.idle();
    }

    @Test
    public void wholeClassControlsGoOutAsRoomMessages() {
        choose(R.id.iv_aa_microphone_off);
        assertFalse(room.lastPub("allMute").optBoolean("allMute", true));
        studentState(2);
        choose(R.id.iv_aa_microphone_open);
        assertTrue(room.lastPub("allMute").optBoolean("allMute"));
        studentState(3);

        choose(R.id.iv_aa_fanye);
        assertTrue(room.lastPub("allTurnPage").optBoolean("allTurnPage"));

        choose(R.id.iv_aa_brush_open);
        assertEquals("openGraffiti", room.lastPub("AllGraffitiPermissions").optString("type"));
        ClassRoomFixture.waitFor(() -> room.student.getMySelf().canDraw);
        room.lastPub("ShowPage");
        choose(R.id.iv_aa_brush_off);
        assertEquals("closeGraffiti", room.lastPub("AllGraffitiPermissions").optString("type"));
        ClassRoomFixture.waitFor(() -> !room.student.getMySelf().canDraw);
    }

    @Test
    public void withNobodyOnThePlatformTheItemsOnlyClose() {
        TKRoomManager.getInstance().changeUserProperty(studentId, "__all", "publishstate", 0);
        studentState(0);
        TKAllActionPopupView popup = new TKAllActionPopupView(room.activity);
        popup.show(control);
        ClassRoomFixture.idle();
        room.studentPubs.clear();
        popup.getContentView().findViewById(R.id.iv_aa_microphone_off).performClick();
        assertFalse(popup.isShowing());
        assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.ll_aa_microphone_container).getVisibility());
        choose(R.id.iv_aa_brush_open);
        ClassRoomFixture.frames(20);
        assertEquals(null, ClassRoomFixture.find(room.studentPubs, "allMute"));
        assertEquals(null, ClassRoomFixture.find(room.studentPubs, "AllGraffitiPermissions"));
    }
}
