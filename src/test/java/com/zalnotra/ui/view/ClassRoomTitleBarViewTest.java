package com.zalnotra.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.interfaces.UploadPhotoPopupWindowClick;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomOperation;
import com.zalnotra.viewutils.UploadPhotoPopupWindowUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClassRoomTitleBarViewTest {
    private ClassRoomFixture room;
    private ClassRoomTitleBarView bar;
    private final List<String> events = new ArrayList<>();

    /** Joins as a student of room 1001, whose room settings allow uploading photos. */
    @Before
    public void setUp() throws Exception {
        room = new ClassRoomFixture("1001", 2, new JSONObject().put("isShowUploadImageCourse", true));
        bar = new ClassRoomTitleBarView(room.activity);
        room.root.addView(bar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        bar.onFinishInflate();
        bar.initOnClick(v -> events.add("click " + name(v)),
                (b, checked) -> events.add(name(b) + "=" + checked));
    }

    @After
    public void tearDown() {
        room.leave();
    }

    private String name(View v) {
        return v.getResources().getResourceEntryName(v.getId());
    }

    @Test
    public void actionsReachTheClassroomAndTheClockCounts() {
        bar.txt_class_begin.performClick();
        bar.llyt_back.performClick();
        bar.cb_control.performClick();
        bar.cb_member_list.performClick();
        assertEquals("[click txt_class_begin, click llyt_back, cb_control=true, cb_member_list=true]", events.toString());

        // photo menu: shown from the check box; taking a photo closes it and unchecks the box
        final List<String> picked = new ArrayList<>();
        UploadPhotoPopupWindowClick click = new UploadPhotoPopupWindowClick() {
            @Override
            public void cameraClickListener() {
                picked.add("camera");
            }

            @Override
            public void photosClickListener(int currentType) {
                picked.add("album " + currentType);
            }
        };
        bar.cb_choose_photo.setChecked(true);
        UploadPhotoPopupWindowUtils.getInstance().showPopupWindow(room.activity, bar.cb_choose_photo, click);
        android.widget.PopupWindow menu = org.robolectric.Shadows.shadowOf(room.activity.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.tv_take_photo).performClick();
        assertEquals("[camera]", picked.toString());
        assertFalse(menu.isShowing());
        assertFalse(bar.cb_choose_photo.isChecked());

        // the upload button follows the room setting until the teacher sets "canupload"
        bar.onImageUpload(true);
        assertEquals(View.VISIBLE, bar.cb_choose_photo.getVisibility());
        room.student.changeUserProperty(TKRoomManager.getInstance().getMySelf().peerId, "__all", "canupload", false);
        ClassRoomFixture.waitFor(() -> TKRoomManager.getInstance().getMySelf().properties.containsKey("canupload"));
        bar.onImageUpload(true);
        assertEquals(View.GONE, bar.cb_choose_photo.getVisibility());

        // countdown to class: just under 1 day 1 h 1 min 2 s before the start shows 01:01:01,
        // a second later 01:01:00
        RoomInfo.getInstance().starttime = 1000 + 90062;
        bar.onStartNoInClassTime(1000);
        ClassRoomFixture.idle();
        assertEquals("01:01:01", bar.getTimeString());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("01:01:00", bar.getTimeString());
        bar.onStopTime();
        // class time: 3725 s since the class began
        RoomOperation.localTime = 3725;
        bar.updateTime(false);
        assertEquals("01:02:05", bar.getTimeString());
        bar.updateTime(true);
        assertEquals("00:00:00", bar.getTimeString());
    }

    @Test
    public void eyeProtectionSwitchReportsItsState() {
        bar.eye_protection.performClick();
        bar.eye_protection.performClick();
        assertEquals("[eye_protection=true, eye_protection=false]", events.toString());
        assertTrue(bar.eye_protection instanceof CompoundButton);
    }
}
