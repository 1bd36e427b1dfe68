package com.zalnotra.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.talmeno.manage.WhiteBoradConfig;
import com.talmeno.manage.WhiteBoradManager;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PagesViewTempTest {
    private ClassRoomFixture room;
    private PagesViewTemp pages;
    private final List<String> calls = new ArrayList<>();

    /** The teacher of room 1001 in class, showing page 1 of a 3-page document. */
    @Before
    public void setUp() throws Exception {
        room = new ClassRoomFixture("1001", 0, new JSONObject());
        room.beginClass();
        pages = new PagesViewTemp(room.activity);
        room.root.addView(pages, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        pages.onFinishInflate();
        pages.setDefaultLayout();
        pages.setOnPageViewClickLisitener(new PagesViewTemp.onPageViewClickLisitener() {
            @Override
            public void showRemark() {
                calls.add("show");
            }

            @Override
            public void hideRemark() {
                calls.add("hide");
            }

            @Override
            public void onCourseScreenshots(View view) {
                calls.add("screenshot");
            }
        });
        TKRoomManager.getInstance().pubMsg("ShowPage", "DocumentFilePage_ShowPage", "__all",
                "{\"filedata\":{\"fileid\":\"7\",\"filename\":\"Lesson\",\"filetype\":\"pdf\",\"currpage\":1,\"pagenum\":3}}",
                true, null, null);
        shownPage(1);
        room.lastPub("ShowPage");
        room.studentPubs.clear();
    }

    @After
    public void tearDown() {
        room.leave();
    }

    private void shownPage(int page) {
        ClassRoomFixture.waitFor(() -> WhiteBoradManager.getInstance().getCurrentFileDoc().getCurrentPage() == page
                && (page + " / 3").equals(pages.tv_nums.getText().toString()));
        ClassRoomFixture.frames(2);
    }

    @Test
    public void arrowsTurnThePageForEveryone() {
        assertFalse(pages.iv_left.isEnabled());
        ClassRoomFixture.tap(pages, pages.iv_right);
        assertEquals(2, room.lastPub("ShowPage").optJSONObject("filedata").optInt("currpage"));
        shownPage(2);
        assertTrue(pages.iv_left.isEnabled());
        room.studentPubs.clear();
        ClassRoomFixture.tap(pages, pages.iv_left);
        assertEquals(1, room.lastPub("ShowPage").optJSONObject("filedata").optInt("currpage"));
        shownPage(1);
    }

    @Test
    public void pagePickerJumpsToThePickedPage() {
        ClassRoomFixture.tap(pages, pages.tv_nums);
        PopupWindow picker = shadowOf(room.activity.getApplication()).getLatestPopupWindow();
        assertTrue(picker.isShowing());
        ListView list = picker.getContentView().findViewById(R.id.lv_page_nums);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertFalse(picker.isShowing());
        assertEquals(3, room.lastPub("ShowPage").optJSONObject("filedata").optInt("currpage"));
        shownPage(3);
        assertFalse(pages.iv_right.isEnabled());
    }

    @Test
    public void zoomStopsAtItsLimits() {
        assertFalse(pages.iv_small.isEnabled());
        ClassRoomFixture.tap(pages, pages.iv_large);
        assertEquals(1.5f, WhiteBoradConfig.getsInstance().getScale(), 0f);
        assertTrue(pages.iv_small.isEnabled());
        for (int i = 0; i < 3; i++) {
            ClassRoomFixture.tap(pages, pages.iv_large);
        }
        assertEquals(3f, WhiteBoradConfig.getsInstance().getScale(), 0f);
        assertFalse(pages.iv_large.isEnabled());
        ClassRoomFixture.tap(pages, pages.iv_small);
        assertEquals(2.5f, WhiteBoradConfig.getsInstance().getScale(), 0f);
        assertTrue(pages.iv_large.isEnabled());
    }

    @Test
    public void fullScreenTogglesTheWhiteboard() {
        ClassRoomFixture.tap(pages, pages.iv_full);
        assertTrue(WhiteBoradManager.getInstance().isFullScreen());
        pages.setfull(true, false);
        ClassRoomFixture.tap(pages, pages.iv_full);
        assertFalse(WhiteBoradManager.getInstance().isFullScreen());
        assertFalse(RoomSession.fullScreen);
    }

    @Test
    public void speakerNotesShowAndHide() {
        pages.setVisiblityremark(true);
        ClassRoomFixture.frames(2);
        assertEquals(View.VISIBLE, pages.iv_remark.getVisibility());
        ClassRoomFixture.tap(pages, pages.iv_remark);
        ClassRoomFixture.tap(pages, pages.iv_remark);
        assertEquals("[show, hide]", calls.toString());
    }
}
