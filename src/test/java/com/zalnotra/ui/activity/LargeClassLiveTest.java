package com.zalnotra.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeren.room.SecondClient;
import com.velmeren.room.TKRoomManager;
import com.velmeren.room.TKRoomManagerImpl;
import com.zalnotra.R;
import com.zalnotra.ui.live.TKLiveChatQAContainer;
import com.zalnotra.ui.live.TKLiveNoticePopupView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LargeClassLiveTest {
    private TKRoomManagerImpl teacher;

    @BeforeClass
    public static void server() {
        Classroom.startServer();
    }

    @After
    public void close() {
        teacher.leaveRoom(false);
        teacher.destroy();
        Classroom.close();
    }

    private LargeClassRoomActivity studentWithTeacher() {
        LargeClassRoomActivity room = (LargeClassRoomActivity) Classroom.enter("1004", "Bo", Classroom.STUDENT);
        teacher = SecondClient.create();
        teacher.joinRoom("1004", 0, "Mr Lee", new HashMap<String, Object>(), null);
        Classroom.waitFor(() -> TKRoomManager.getInstance().getUsers().size() > 1);
        return room;
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void liveStreamPlaysWhenClassBeginsChatSitsBesideItAndTheTeachersNoticePopsUp() throws Exception {
        LargeClassRoomActivity room = studentWithTeacher();
        RelativeLayout im = room.liveView.findViewById(R.id.rl_im);
        assertTrue(im.getChildAt(0) instanceof TKLiveChatQAContainer);
        assertEquals(room.tv_say_something.getParent(),
                ((RelativeLayout) im.getChildAt(0).findViewById(R.id.rl_live_chat_container)).getChildAt(0));
        View status = room.liveView.findViewById(R.id.ll_live_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        teacher.pubMsg("ClassBegin", "ClassBegin", "__all", new JSONObject().toString(), true, null, null);
        Classroom.waitFor(() -> room.liveView.findViewById(R.id.rl_loadding).getVisibility() == View.GONE
                && status.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, room.liveView.findViewById(R.id.sv_live).getVisibility());

        room.tv_say_something.performClick();
        assertTrue(latestPopup().getContentView().findViewById(R.id.edt_input_chat) != null);

        teacher.pubMsg("LiveNotice", "LiveNotice", "__all", new JSONObject().put("content", "Exam on Friday").toString(),
                false, null, null);
        Classroom.waitFor(() -> latestPopup() instanceof TKLiveNoticePopupView && latestPopup().isShowing());
        PopupWindow notice = latestPopup();
        assertEquals("Exam on Friday", ((TextView) notice.getContentView().findViewById(R.id.tv_live_notice_content)).getText().toString());
        notice.dismiss();
        room.titleBarView.ll_action_bar_item_notice.performClick();
        Classroom.waitFor(notice::isShowing);
    }

    @Test
    public void coEditorOpensOverTheWhiteboard() throws Exception {
        LargeClassRoomActivity room = studentWithTeacher();
        RelativeLayout root = room.findViewById(R.id.rel_parent);
        teacher.pubMsg("CoopEditor", "CoopEditor", "__all", new JSONObject().toString(), true, null, null);
        Classroom.waitFor(() -> root.findViewById(R.id.web_view_sync_edit) != null);
        String url = shadowOf((android.webkit.WebView) root.findViewById(R.id.web_view_sync_edit)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://localhost/static/coop_editor_1.0.0.6/index.html"));
    }
}
