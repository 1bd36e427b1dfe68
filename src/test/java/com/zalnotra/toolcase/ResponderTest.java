package com.zalnotra.toolcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponderTest extends TwoClientRoom {

    private View panel() {
        return ResponderPopupWindow.getInstance().getPopupWindow().getContentView();
    }

    private TextView text(int id) {
        return panel().findViewById(id);
    }

    @After
    public void resetResponder() {
        ResponderPopupWindow.getInstance().dismiss();
        ResponderPopupWindow.getInstance().resetInstance();
    }

    @Test
    public void teacherStartsTheResponderAndSeesTheFirstStudentWhoRushes() throws Exception {
        join("1001", 0, 2);
        TKRoomManager.getInstance().pubMsg("ClassBegin", "ClassBegin", "__all", "{}", true, null, null);
        waitFor(() -> RoomSession.isClassBegin);
        View toolCase = new View(activity);
        root.addView(toolCase);
        ToolsPopupWindow.getInstance().showPopupWindow(toolCase, root, 1);
        ToolsPopupWindow.getInstance().getToolsPopupWindow().getContentView().findViewById(R.id.cb_tools_responder).performClick();
        assertTrue(ResponderPopupWindow.getInstance().isShowing());
        waitFor(() -> otherGot("pub:qiangDaQi") != null);
        assertFalse(new JSONObject((String) otherGot("pub:qiangDaQi")).getBoolean("begin"));

        text(R.id.responder_tv_btn).performClick();
        waitFor(() -> new JSONObject((String) otherGot("pub:qiangDaQi")).getBoolean("begin"));
        assertEquals(activity.getString(R.string.responder_ready), text(R.id.tv_responds_bottom).getText().toString());

        JSONObject rush = new JSONObject().put("userAdmin", "Student").put("isClick", true);
        other.pubMsg("QiangDaZhe", "QiangDaZhe_" + otherUser().peerId, "__allExceptAuditor", rush.toString(), true, "qiangDaQiMesg", null);
        other.pubMsg("QiangDaZhe", "QiangDaZhe_late", "__allExceptAuditor", "{\"userAdmin\":\"Late\"}", true, "qiangDaQiMesg", null);
        waitFor(() -> panel().findViewById(R.id.ll_someone_rush_answer).getVisibility() == View.VISIBLE);
        waitFor(() -> otherGot("pub:QiangDaZhe") != null && otherMsgs.size() >= 4);
        assertEquals("Student", text(R.id.tv_someone_rush_answer).getText().toString());

        panel().findViewById(R.id.responder_img_close).performClick();
        waitFor(() -> otherGot("del:qiangDaQi") != null);
        assertFalse(ResponderPopupWindow.getInstance().isShowing());
    }

    @Test
    public void studentResponderOpensFromTheRoomMessageRushesAndFollowsTheDrag() throws Exception {
        join("1001", 2, 0);
        other.pubMsg("ClassBegin", "ClassBegin", "__all", "{}", true, null, null);
        waitFor(() -> RoomSession.isClassBegin);
        other.pubMsg("qiangDaQi", "qiangDaQiMesg", "__allExceptAuditor", "{\"isShow\":true,\"begin\":true,\"userAdmin\":\"\"}", true, null, null);
        waitFor(() -> ResponderPopupWindow.getInstance().isShowing());
        waitFor(() -> text(R.id.responder_tv_btn).getVisibility() == View.VISIBLE && text(R.id.responder_tv_btn).isEnabled());
        assertEquals(activity.getString(R.string.rush_answer), text(R.id.responder_tv_btn).getText().toString());
        assertNull(otherGot("pub:QiangDaZhe"));

        text(R.id.responder_tv_btn).performClick();
        waitFor(() -> otherGot("pub:QiangDaZhe") != null);
        assertEquals("Student", new JSONObject((String) otherGot("pub:QiangDaZhe")).getString("userAdmin"));
        waitFor(() -> panel().findViewById(R.id.ll_someone_rush_answer).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.responder_winning), text(R.id.tv_someone_rush_answer).getText().toString());

        other.pubMsg("ResponderDrag", "ResponderDrag", "__allExceptAuditor", "{\"percentLeft\":0,\"percentTop\":0,\"isDrag\":true}", false, null, null);
        int[] location = new int[2];
        root.getLocationInWindow(location);
        waitFor(() -> ((WindowManager.LayoutParams) panel().getRootView().getLayoutParams()).x == 0
                && ((WindowManager.LayoutParams) panel().getRootView().getLayoutParams()).y == location[1]);

        other.delMsg("qiangDaQi", "qiangDaQiMesg", "__allExceptAuditor", "{}");
        waitFor(() -> !ResponderPopupWindow.getInstance().isShowing());
    }
}
