package com.zalnotra.toolcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmeno.manage.WBSession;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomSession;
import com.zalnotra.toolcase.answer.AnswerPopupWindow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnswerCardTest extends TwoClientRoom {

    private View card() {
        return AnswerPopupWindow.getInstance().getPopupWindow().getContentView();
    }

    private void tick(int option) {
        GridView grid = card().findViewById(R.id.gv_answer_options);
        View cell = grid.getAdapter().getView(option, null, grid);
        ((CheckBox) cell.findViewById(R.id.checkbox)).performClick();
    }

    private void click(int id) {
        card().findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) card().findViewById(id)).getText().toString();
    }

    private void beginClass(TKRoomManagerOrImpl sender) {
        sender.pub("ClassBegin", "ClassBegin", "__all", "{}", true, null);
        waitFor(() -> RoomSession.isClassBegin);
    }

    /** Publishes through the app's client or the other one. */
    private interface TKRoomManagerOrImpl {
        void pub(String name, String id, String to, String data, boolean save, String assoc);
    }

    @After
    public void resetCard() {
        AnswerPopupWindow.getInstance().dismiss();
        AnswerPopupWindow.getInstance().resetInstance();
        RoomControler.setConfig(null);
    }

    @Test
    public void teacherStartsQuizSeesCountsEndsShowsDetailsRestartsAndCloses() throws Exception {
        join("1001", 0, 2);
        RoomControler.setConfig(new JSONObject().put("isShowEndOfTheAnswerCard", true));
        WBSession.host = "localhost";
        WBSession.port = 443;
        beginClass((n, i, t, d, s, a) -> TKRoomManager.getInstance().pubMsg(n, i, t, d, s, a, null));

        View toolCase = new View(activity);
        root.addView(toolCase);
        ToolsPopupWindow.getInstance().showPopupWindow(toolCase, root, 1);
        ToolsPopupWindow.getInstance().getToolsPopupWindow().getContentView().findViewById(R.id.cb_tools_answer).performClick();
        assertTrue(AnswerPopupWindow.getInstance().isShowing());
        assertEquals(View.VISIBLE, card().findViewById(R.id.publish_answer_view).getVisibility());

        click(R.id.tv_answer_submit);
        assertEquals(activity.getString(R.string.answer_set_right_first), ShadowToast.getTextOfLatestToast());
        assertNull(otherGot("pub:Question"));

        tick(1);
        click(R.id.tv_answer_submit);
        waitFor(() -> card().findViewById(R.id.answer_statistics_view).getVisibility() == View.VISIBLE);
        waitFor(() -> otherGot("pub:Question") != null);
        JSONObject question = new JSONObject((String) otherGot("pub:Question"));
        assertEquals("start", question.getString("action"));
        assertEquals("[1]", question.getJSONArray("rightOptions").toString());

        JSONObject answer = new JSONObject().put("quesID", question.getString("quesID")).put("options", new org.json.JSONArray("[1]"));
        other.pubMsg("AnswerCommit", "AnswerCommit_" + otherUser().peerId, "__allSuperUsers", answer.toString(), false, "Question_1001", null);
        waitFor(() -> text(R.id.answer_tv_b_number).startsWith("1"));
        assertEquals("0 " + activity.getString(R.string.answer_people), text(R.id.answer_tv_a_number));

        click(R.id.tv_answer_end_or_restart);
        waitFor(() -> text(R.id.tv_answer_end_or_restart).equals(activity.getString(R.string.answer_restart)));
        waitFor(() -> new JSONObject((String) otherGot("pub:Question")).getString("action").equals("end"));
        JSONObject end = new JSONObject((String) otherGot("pub:Question"));
        assertEquals("[0,1,0,0]", end.getJSONObject("state").getJSONArray("result").toString());

        click(R.id.answer_detail);
        ListView details = card().findViewById(R.id.answer_details_lv);
        waitFor(() -> details.getAdapter().getCount() == 1);
        assertEquals(activity.getString(R.string.answer_accuracy) + "100.00%", text(R.id.tv_answer_accuracy));

        click(R.id.answer_public);
        waitFor(() -> otherGot("pub:PublishResult") != null && new JSONObject((String) otherGot("pub:PublishResult")).optBoolean("hasPub"));
        waitFor(() -> text(R.id.answer_public).equals(activity.getString(R.string.answer_published)));

        click(R.id.tv_answer_end_or_restart);
        waitFor(() -> "open".equals(new JSONObject((String) otherGot("pub:Question")).optString("action")));
        assertEquals(View.VISIBLE, card().findViewById(R.id.publish_answer_view).getVisibility());

        click(R.id.tools_img_close);
        waitFor(() -> otherGot("del:Question") != null);
        assertFalse(AnswerPopupWindow.getInstance().isShowing());
        assertFalse(((CheckBox) ToolsPopupWindow.getInstance().getToolsPopupWindow().getContentView().findViewById(R.id.cb_tools_answer)).isChecked());
    }

    @Test
    public void studentCardOpensFromTheRoomMessageRefusesNoChoiceAndSendsTheAnswer() throws Exception {
        join("1001", 2, 0);
        beginClass((n, i, t, d, s, a) -> other.pubMsg(n, i, t, d, s, a, null));
        JSONObject start = new JSONObject().put("action", "start").put("quesID", "q1")
                .put("options", new org.json.JSONArray("[{},{},{}]")).put("rightOptions", new org.json.JSONArray("[0]"));
        other.pubMsg("Question", "Question_1001", "__allExceptAuditor", start.toString(), true, "ClassBegin", null);
        waitFor(() -> AnswerPopupWindow.getInstance().isShowing());
        GridView grid = card().findViewById(R.id.gv_answer_options);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.GONE, card().findViewById(R.id.tools_img_close).getVisibility());

        click(R.id.tv_answer_submit);
        assertEquals(activity.getString(R.string.answer_choose_first), ShadowToast.getTextOfLatestToast());
        assertNull(otherGot("pub:AnswerCommit"));

        tick(0);
        click(R.id.tv_answer_submit);
        waitFor(() -> otherGot("pub:AnswerCommit") != null);
        assertEquals("[0]", new JSONObject((String) otherGot("pub:AnswerCommit")).getJSONArray("options").toString());
        assertEquals(activity.getString(R.string.answer_modify), text(R.id.tv_answer_submit));

        JSONObject end = new JSONObject().put("action", "end").put("quesID", "q1").put("state", new JSONObject()
                .put("result", new org.json.JSONArray("[1,0,0]")).put("resultNum", 1).put("ansTime", 5)
                .put("rightOptions", new org.json.JSONArray("[0]"))
                .put("event", new JSONObject().put("message", new JSONObject())));
        other.pubMsg("Question", "Question_1001", "__allExceptAuditor", end.toString(), true, "ClassBegin", null);
        waitFor(() -> card().findViewById(R.id.answer_statistics_view).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.answer_my) + "A", text(R.id.tv_answer_right_or_my));

        other.pubMsg("PublishResult", "PublishResult", "__allExceptAuditor", "{\"hasPub\":true}", true, "ClassBegin", null);
        waitFor(() -> text(R.id.tv_answer_right_or_my).startsWith(activity.getString(R.string.answer_right)));
        assertEquals(activity.getString(R.string.answer_right) + "A " + activity.getString(R.string.answer_my) + "A",
                text(R.id.tv_answer_right_or_my));

        other.delMsg("Question", "Question_1001", "__allExceptAuditor", "{}");
        waitFor(() -> !AnswerPopupWindow.getInstance().isShowing());
    }
}
