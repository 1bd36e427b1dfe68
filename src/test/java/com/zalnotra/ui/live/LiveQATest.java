package com.zalnotra.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.ui.live.fragment.TKMyQuestionFragment;
import com.zalnotra.ui.live.helper.TKBaseResponseCallBack;
import com.zalnotra.ui.live.helper.TKLiveApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveQATest extends LiveRoomTestBase {
    private TKLiveChatQAContainer container;

    private void openQA(int role) throws Exception {
        joinRoom(role, FragmentActivity.class);
        container = new TKLiveChatQAContainer(activity);
        container.setChatView(new LinearLayout(activity));
        activity.setContentView(container);
        container.findViewById(R.id.rl_live_qa_title).performClick();
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() > 0
                && activity.getSupportFragmentManager().getFragments().get(0).getView() != null);
    }

    private View tab(int index) {
        List<Fragment> tabs = activity.getSupportFragmentManager().getFragments();
        for (Fragment f : tabs) {
            if (f instanceof TKMyQuestionFragment && f.getArguments().getString("key_arg_param").equals(
                    new String[]{"type_my_question", "type_published_question", "type_all_question"}[index])) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab " + index);
    }

    private static int rows(View tab) {
        RecyclerView list = tab.findViewById(R.id.rv_my_question);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void attendeeAsksAQuestionSeesPublishAndAnswerAndCanBeBanned() throws Exception {
        openQA(98);
        View mine = tab(0);
        mine.findViewById(R.id.tv_input_question).performClick();
        PopupWindow input = latestPopup();
        EditText edit = input.getContentView().findViewById(R.id.edt_input_chat);
        input.getContentView().findViewById(R.id.txt_send).performClick();
        assertEquals(activity.getString(R.string.enter_your_question), ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());

        edit.setText("What is x?");
        input.getContentView().findViewById(R.id.txt_send).performClick();
        waitFor(() -> rows(tab(0)) == 1 && otherGot("questionAnswer") != null);
        JSONObject signal = new JSONObject((String) otherGot("questionAnswer")[3]);
        assertEquals("question", signal.getString("type"));
        JSONObject question = signal.getJSONObject("data");
        assertEquals("What is x?", question.getString("content"));
        String[] titles = activity.getResources().getStringArray(R.array.qa_sub_title);
        assertEquals(titles[0] + " 1", ((TextView) container.findViewById(R.id.tv_my_qa)).getText().toString());

        String id = question.getString("id");
        other.pubMsg("questionAnswer", "questionAnswer", "__all", new JSONObject().put("type", "publish")
                .put("questionId", id).put("data", question).toString(), false, null, null);
        waitFor(() -> rows(tab(1)) == 1);
        assertEquals(titles[1] + " 1", ((TextView) container.findViewById(R.id.tv_published_qa)).getText().toString());

        other.pubMsg("questionAnswer", "questionAnswer", "__all", new JSONObject().put("type", "answer")
                .put("questionId", id).put("data", new JSONObject().put("questionId", id).put("content", "x is 2")
                        .put("userName", "Teacher").put("createTime", "1700000000")).toString(), false, null, null);
        waitFor(() -> activity.getString(R.string.remind_reply_content).equals(ShadowToast.getTextOfLatestToast()));
        RecyclerView list = tab(0).findViewById(R.id.rv_my_question);
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        LinearLayout answers = list.getChildAt(0).findViewById(R.id.ll_answer_container);
        assertEquals(1, answers.getChildCount());
        assertEquals("x is 2", ((TextView) answers.getChildAt(0).findViewById(R.id.tv_answer_item_content)).getText().toString());

        other.changeUserProperty(TKRoomManager.getInstance().getMySelf().peerId, "__all", "disableQuestion", true);
        TextView ask = tab(0).findViewById(R.id.tv_input_question);
        waitFor(() -> !ask.isEnabled());
        assertEquals(activity.getString(R.string.forbidden_ask_questions), ask.getText().toString());
    }

    @Test
    public void patrolSeesEveryQuestionOnOneTabAndNewOnesLive() throws Exception {
        openQAAfterAsking("Asked before the patrol looked");
        assertEquals(View.GONE, container.findViewById(R.id.ll_live_qa).getVisibility());
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        int before = rows(tab(2));
        assertTrue(before >= 1);
        other.pubMsg("questionAnswer", "questionAnswer", "__all", new JSONObject().put("type", "question")
                .put("data", new JSONObject().put("id", "live-1").put("content", "New one").put("userName", "Ann")
                        .put("userRoleId", 98).put("createTime", "1700000000")).toString(), false, null, null);
        waitFor(() -> rows(tab(2)) == before + 1);
        assertFalse(container.findViewById(R.id.iv_live_qa_dot).getVisibility() == View.VISIBLE);
    }

    private void openQAAfterAsking(String content) throws Exception {
        joinRoom(4, FragmentActivity.class);
        boolean[] asked = new boolean[1];
        TKLiveApi.getInstance().requestAskQuestion(content, new TKBaseResponseCallBack() {
            @Override
            public void onSuccess(String response) {
                asked[0] = true;
            }

            @Override
            public void onFailure(int code, String error_msg) {
            }
        });
        waitFor(() -> asked[0]);
        container = new TKLiveChatQAContainer(activity);
        activity.setContentView(container);
        container.findViewById(R.id.rl_live_qa_title).performClick();
        waitFor(() -> activity.getSupportFragmentManager().getFragments().size() > 0
                && activity.getSupportFragmentManager().getFragments().get(0).getView() != null);
        waitFor(() -> rows(tab(2)) > 0);
    }
}
