package com.zalnotra.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.talmeno.common.GlobalToolsType;
import com.talmeno.common.ToolsType;
import com.talmeno.manage.WhiteBoradConfig;
import com.velmeren.room.RoomUser;
import com.zalnotra.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ToolsViewTest {
    private ClassRoomFixture room;
    private ToolsView tools;

    /** The teacher of room 1001 in class, with the tool bar shown on the whiteboard. */
    @Before
    public void setUp() throws Exception {
        room = new ClassRoomFixture("1001", 0, new JSONObject());
        room.beginClass();
        tools = new ToolsView(room.activity);
        tools.setOrientation(android.widget.LinearLayout.VERTICAL);
        room.root.addView(tools, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        tools.onFinishInflate();
        ClassRoomFixture.idle();
        tools.showTools(true);
        ClassRoomFixture.idle();
    }

    @After
    public void tearDown() {
        room.leave();
    }

    @Test
    public void pickingToolsSetsTheBoardAndTellsTheRoom() {
        assertEquals(View.VISIBLE, tools.getVisibility());
        assertEquals(View.GONE, tools.iv_finger.getVisibility());

        ClassRoomFixture.tap(tools, tools.iv_pen);
        assertEquals(ToolsType.pen, WhiteBoradConfig.getsInstance().getToolsType());
        assertEquals(ToolsType.pen, GlobalToolsType.global_type);
        assertFalse(room.lastPub("whiteboardMarkTool").optBoolean("selectMouse", true));
        PopupWindow penPop = shadowOf(room.activity.getApplication()).getLatestPopupWindow();
        assertTrue(penPop.isShowing());

        // a colour picked in the pen popup becomes everyone's view of my pen colour
        ViewGroup colours = penPop.getContentView().findViewById(R.id.color_selector);
        colours.getChildAt(4).performClick();
        assertEquals(Color.parseColor("#3F7CF4"), GlobalToolsType.global_pencolor);
        ClassRoomFixture.waitFor(() -> {
            RoomUser me = room.student.getUser(com.velmeren.room.TKRoomManager.getInstance().getMySelf().peerId);
            return "#3F7CF4".equals(me.properties.get("primaryColor"));
        });

        room.studentPubs.clear();
        ClassRoomFixture.tap(tools, tools.iv_default);
        assertEquals(ToolsType.defaule, WhiteBoradConfig.getsInstance().getToolsType());
        assertTrue(room.lastPub("whiteboardMarkTool").optBoolean("selectMouse"));

        ClassRoomFixture.tap(tools, tools.iv_eraser);
        assertEquals(ToolsType.eraser, GlobalToolsType.global_type);
        assertTrue(shadowOf(room.activity.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void toolBarCollapsesExpandsAndDrags() {
        ClassRoomFixture.tap(tools, tools.iv_pen);
        ClassRoomFixture.tap(tools, tools.iv_top_arrow);
        ClassRoomFixture.frames(40);
        // collapsed: only the current tool stays
        assertEquals(View.VISIBLE, tools.iv_pen.getVisibility());
        assertEquals(View.GONE, tools.iv_font.getVisibility());
        assertEquals(View.GONE, tools.iv_top_arrow.getVisibility());

        room.studentPubs.clear();
        ClassRoomFixture.tap(tools, tools.iv_pen);
        ClassRoomFixture.frames(40);
        assertEquals(View.VISIBLE, tools.iv_font.getVisibility());
        assertEquals(View.VISIBLE, tools.iv_top_arrow.getVisibility());

        // dragging moves the bar by the finger's travel, kept inside the whiteboard
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tools.getLayoutParams();
        int left = tools.getLeft();
        ClassRoomFixture.drag(tools, 100, 100, 60, 100);
        assertEquals(left - 40, lp.leftMargin);
        ClassRoomFixture.drag(tools, 100, 100, -5000, -5000);
        assertNotEquals(0, lp.leftMargin);
        assertEquals(lp.leftMargin, lp.topMargin);
    }
}
