/*
 * Edits and submits the option grid of the answer card. In teacher mode initData builds the
 * options A to H plus "ADD" and "DELETE" rows, and a submit publishes a "start" question with the
 * ticked options as the right ones, or applies it locally before class. In student mode
 * studentStartAnswer makes the grid tickable and a submit publishes the ticked indices as this
 * user's answer. The options list can be shared through setAnswerList, so every rebuild changes
 * the caller's list too.
 */
package com.zalnotra.toolcase.answer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.talmeno.bean.AnswerBean;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.adapter.AnswerAdapter;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.TKToast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The option side of the answer card. The teacher sets the number of options (ADD/DELETE) and
 * ticks the right ones, then starts the question; a student ticks an answer and submits it.
 */
public class PublishAnswerView extends FrameLayout implements View.OnClickListener, AnswerAdapter.CheckBoxCallBack {
    /**
     * Eight names cap the number of options at eight.
     */
    public static String[] answerNames = {"A", "B", "C", "D", "E", "F", "G", "H"};
    private static final int MIN_OPTIONS = 2;
    private static final int DEFAULT_OPTIONS = 4;

    private final AnswerAdapter adapter;
    private final TextView tvHint;
    private final TextView tvSubmit;
    private List<AnswerBean> answerList = new ArrayList<>();
    private String questionId;
    private boolean isAnswering;

    public PublishAnswerView(Context context) {
        this(context, null);
    }

    public PublishAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.tk_layout_publish_answer, this);
        GridView gridView = findViewById(R.id.gv_answer_options);
        tvHint = findViewById(R.id.tv_answer_hint);
        tvSubmit = findViewById(R.id.tv_answer_submit);
        tvSubmit.setOnClickListener(this);
        adapter = new AnswerAdapter(context);
        adapter.setCallBack(this);
        gridView.setAdapter(adapter);
    }

    /** The options list the card shares with the statistics; an empty one gets the teacher's default. */
    public void setAnswerList(List<AnswerBean> answerList) {
        // The list is kept, not copied: initData clears and refills this same list.
        this.answerList = answerList;
        if (answerList.isEmpty()) {
            initData(false, DEFAULT_OPTIONS);
        } else {
            adapter.setData(answerList);
        }
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    /** count options A..; answering lets a student tick them, otherwise the teacher edits them. */
    public void initData(boolean answering, int count) {
        // Rebuilding drops every earlier tick.
        isAnswering = answering;
        answerList.clear();
        for (int i = 0; i < count && i < answerNames.length; i++) {
            answerList.add(new AnswerBean(answerNames[i]));
        }
        // Two options give only "ADD", eight only "DELETE", four both; "ADD" always comes before
        // "DELETE".
        if (!answering) {
            if (count < answerNames.length) {
                answerList.add(new AnswerBean("ADD"));
            }
            if (count > MIN_OPTIONS) {
                answerList.add(new AnswerBean("DELETE"));
            }
            adapter.setSingleSelect(false);
            tvHint.setText(R.string.answer_set_right);
            tvSubmit.setText(R.string.answer_start);
        }
        // The adapter is cleared before it gets the rebuilt list.
        adapter.clear();
        adapter.setData(answerList);
    }

    /** More than one right option lets a student tick several. */
    public void setRightAnswerSize(int size) {
        // One right option or none keeps the student to a single choice.
        adapter.setSingleSelect(size <= 1);
    }

    public void studentStartAnswer() {
        isAnswering = true;
        adapter.setCheckable(true);
        tvHint.setText(R.string.answer_choose);
        tvSubmit.setText(R.string.answer_submit);
        tvSubmit.setEnabled(true);
    }

    public void clear() {
        // The grid is made tickable again before it is reset to four options.
        adapter.setCheckable(true);
        initData(false, DEFAULT_OPTIONS);
    }

    /**
     * Counts the option rows, leaving out the "ADD" and "DELETE" rows.
     */
    private int optionCount() {
        int count = 0;
        for (AnswerBean bean : answerList) {
            if (!"ADD".equals(bean.getName()) && !"DELETE".equals(bean.getName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the list indices of ticked rows and appends their names to names: ticking A and C
     * gives [0,2] and "AC".
     */
    private JSONArray checkedOptions(StringBuilder names) {
        JSONArray checked = new JSONArray();
        for (int i = 0; i < answerList.size(); i++) {
            if (answerList.get(i).isChecked()) {
                checked.put(i);
                names.append(answerList.get(i).getName());
            }
        }
        return checked;
    }

    @Override
    public void checkedChangeCallBack(CompoundButton buttonView, boolean isChecked) {
        // The button's tag is read as its row index in answerList.
        int position = (int) buttonView.getTag();
        String name = answerList.get(position).getName();
        if ("ADD".equals(name)) {
            // Tapping "ADD" with four options rebuilds with five, so any ticks are lost.
            initData(false, optionCount() + 1);
        } else if ("DELETE".equals(name)) {
            initData(false, optionCount() - 1);
        } else if (isChecked) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.tv_answer_submit) {
            return;
        }
        StringBuilder names = new StringBuilder();
        JSONArray checked = checkedOptions(names);
        // Submitting with nothing ticked only shows a toast; the hint depends on the mode.
        if (checked.length() == 0) {
            TKToast.showToast(getContext(), getContext().getString(isAnswering ? R.string.answer_choose_first : R.string.answer_set_right_first));
            return;
        }
        try {
            if (isAnswering) {
                submitAnswer(checked, names.toString());
            } else {
                startQuestion(checked);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void startQuestion(JSONArray rightOptions) throws JSONException {
        int count = optionCount();
        // The "ADD" and "DELETE" rows follow the options, so removal from the end stops at the
        // option count: a list of six with four options loses indices 5 and 4.
        for (int i = answerList.size() - 1; i >= count; i--) {
            answerList.remove(i);
        }
        JSONArray options = new JSONArray();
        for (AnswerBean bean : answerList) {
            // Each option's "hasChose" says whether it was ticked as right.
            options.put(new JSONObject().put("hasChose", bean.isChecked()));
        }
        JSONObject question = new JSONObject();
        question.put("action", "start");
        // The question id is built from the current time in milliseconds.
        question.put("quesID", "question_" + System.currentTimeMillis());
        question.put("options", options);
        question.put("rightOptions", rightOptions);
        // Before class the question is not published; the card starts locally with a time of 0.
        if (RoomSession.isClassBegin) {
            String serial = TKRoomManager.getInstance().getRoomProperties().optString("serial");
            // The question is published under an id made from the room's "serial" property.
            TKRoomManager.getInstance().pubMsg("Question", "Question_" + serial, "__allExceptAuditor", question.toString(), true, "ClassBegin", null);
        } else {
            AnswerPopupWindow.getInstance().setStartData(question, 0);
        }
    }

    private void submitAnswer(JSONArray options, String names) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("quesID", questionId);
        answer.put("options", options);
        String serial = TKRoomManager.getInstance().getRoomProperties().optString("serial");
        // The answer id is built from this user's peer id, and the answer is sent to
        // "__allSuperUsers".
        TKRoomManager.getInstance().pubMsg("AnswerCommit", "AnswerCommit_" + TKRoomManager.getInstance().getMySelf().peerId,
                "__allSuperUsers", answer.toString(), false, "Question_" + serial, null);
        AnswerPopupWindow.getInstance().setLastMyAnswer(new StringBuffer(getContext().getString(R.string.answer_my)).append(names));
        // After a submit the button offers to change the answer.
        tvSubmit.setText(R.string.answer_modify);
    }
}
