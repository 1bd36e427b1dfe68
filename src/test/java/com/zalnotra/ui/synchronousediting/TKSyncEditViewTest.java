package com.zalnotra.ui.synchronousediting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.ui.live.LiveRoomTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TKSyncEditViewTest extends LiveRoomTestBase {

    private static String lastJs(TKSyncEditWebView web) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return String.valueOf(shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void coEditorOpensSyncsContentScrollLanguageFollowsDrawRightsGoesFullScreenDragsAndCloses() throws Exception {
        joinRoom(2, FragmentActivity.class);
        RelativeLayout root = new RelativeLayout(activity);
        FrameLayout board = new FrameLayout(activity);
        root.addView(board, new RelativeLayout.LayoutParams(800, 600));
        activity.setContentView(root);
        TKSyncEditView editor = new TKSyncEditView(activity);
        editor.setRootView(board, root);

        other.pubMsg("CoopEditor", "CoopEditor", "__all", new JSONObject().toString(), true, null, null);
        waitFor(() -> root.getChildCount() == 2);
        View window = root.getChildAt(1);
        TKSyncEditWebView web = window.findViewById(R.id.web_view_sync_edit);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("http://localhost/static/coop_editor_1.0.0.6/index.html?clientType=app"));
        assertEquals(View.GONE, window.findViewById(R.id.iv_full_screen).getVisibility());

        other.pubMsg("CoopEditor_message", "CoopEditor_message", "__all", new JSONArray().put("line 1").toString(), true, "CoopEditor", null);
        waitFor(() -> editor.cachePubMsgList.toString().contains("CoopEditor_message"));
        assertTrue(lastJs(web).contains("coop_editor"));
        web.coopEditorAction("{\"type\":\"CoopEditor_ready\"}");
        assertTrue(lastJs(web).contains("CoopEditor_message"));

        web.coopEditorAction("{\"type\":\"CoopEditor_update_message\",\"data\":[\"typed\"]}");
        web.coopEditorAction("{\"type\":\"CoopEditor_update_scroll\",\"data\":{\"top\":40}}");
        waitFor(() -> otherGot("CoopEditor_message") != null && otherGot("CoopEditor_scroll") != null);

        other.pubMsg("CoopEditor_changeLang", "CoopEditor_changeLang", "__all", new JSONObject().put("lang", "Java").toString(), true, "CoopEditor", null);
        TextView language = window.findViewById(R.id.tv_language_select);
        waitFor(() -> "Java".equals(language.getText().toString()));
        assertTrue(lastJs(web).contains("CoopEditor_changeLang"));

        String me = TKRoomManager.getInstance().getMySelf().peerId;
        other.changeUserProperty(me, "__all", "candraw", true);
        waitFor(() -> window.findViewById(R.id.iv_full_screen).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.tk_synchronous_collaborative) + "-" + activity.getString(R.string.tk_editable),
                ((TextView) window.findViewById(R.id.tv_title)).getText().toString());

        window.findViewById(R.id.iv_full_screen).performClick();
        waitFor(() -> otherGot("CoopEditor_fullScreen") != null);
        window.findViewById(R.id.iv_full_screen).performClick();

        long now = SystemClock.uptimeMillis();
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 800);
        int top = window.getTop();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 500, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 500, 530, 0));
        assertEquals(top + 30, ((RelativeLayout.LayoutParams) window.getLayoutParams()).topMargin);

        other.pubMsg("ClassBegin", "ClassBegin", "__all", new JSONObject().toString(), true, null, null);
        other.delMsg("ClassBegin", "ClassBegin", "__all", new JSONObject().toString());
        waitFor(() -> window.findViewById(R.id.iv_full_screen).getVisibility() == View.GONE);

        other.delMsg("CoopEditor", "CoopEditor", "__all", new JSONObject().toString());
        waitFor(() -> root.getChildCount() == 1);
        assertNull(window.getParent());
        editor.onDestroy();
        assertNotNull(web);
    }
}
