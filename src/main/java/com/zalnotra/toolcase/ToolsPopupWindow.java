/*
 * Runs a single tool box that drops down under the tool-case button with an answer-card box, a
 * responder box and a layout entry. showPopupWindow builds the window lazily, rebuilds it when the
 * anchor belongs to another context, and copies answerOpen and responderOpen onto the boxes before
 * showing. A box click marks its tool open, closes the box and shows that tool's own window over
 * ToolCaseMgr's root view. For a role-0 user during class, it also publishes an opening message to
 * the room. setAnswerBtnReset and setResponderBtnReset clear the flags when the tools close, and
 * the layout entry opens LayoutPopupWindow at the saved anchor.
 */
package com.zalnotra.toolcase;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.zalnotra.toolcase.answer.AnswerPopupWindow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The title bar's tool box: the answer card, the responder and the layout chooser. A tool's box
 * stays ticked while its window is open.
 */
public class ToolsPopupWindow implements View.OnClickListener {
    /**
     * Volatile is what makes the double-checked locking in getInstance work: without it a thread
     * could see a non-null instance before its construction has finished.
     */
    private static volatile ToolsPopupWindow instance;
    private PopupWindow popupWindow;
    private View contentView;
    private CheckBox cbAnswer;
    private CheckBox cbResponder;
    private View tvLayout;
    private View mAnchor;
    /**
     * These flags outlive the views, since initPopupWindow inflates fresh boxes whenever the
     * window is rebuilt, and showPopupWindow restores the boxes from them.
     */
    private boolean answerOpen;
    private boolean responderOpen;

    public static ToolsPopupWindow getInstance() {
        if (instance == null) {
            synchronized (ToolsPopupWindow.class) {
                if (instance == null) {
                    instance = new ToolsPopupWindow();
                }
            }
        }
        return instance;
    }

    private void initPopupWindow(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.tk_layout_tools_pop, null);
        cbAnswer = contentView.findViewById(R.id.cb_tools_answer);
        cbResponder = contentView.findViewById(R.id.cb_tools_responder);
        tvLayout = contentView.findViewById(R.id.tv_tools_layout);
        cbAnswer.setOnClickListener(this);
        cbResponder.setOnClickListener(this);
        tvLayout.setOnClickListener(this);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
    }

    /** Opens the box under the tool-case button; layoutState is the classroom's current layout. */
    public void showPopupWindow(View anchor, View topRight, int layoutState) {
        mAnchor = anchor;
        // A different context means the anchor now lives in another activity, so the old window is
        // dismissed and all views are inflated again for the new one.
        if (popupWindow == null || contentView.getContext() != anchor.getContext()) {
            dismiss();
            initPopupWindow(anchor.getContext());
        }
        // Stored before showing so that a later tap on the layout entry opens the chooser with the
        // classroom's current layout.
        LayoutPopupWindow.getInstance().layoutState = layoutState;
        cbAnswer.setChecked(answerOpen);
        cbResponder.setChecked(responderOpen);
        if (!popupWindow.isShowing()) {
            // The content has not been laid out yet, so it is measured first to learn its width.
            // The x offset then centres it: an anchor 100 px wide and a box 160 px wide give (100
            // - 160) / 2 = -30, so the box overhangs 30 px on each side.
            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            popupWindow.showAsDropDown(anchor, (anchor.getWidth() - contentView.getMeasuredWidth()) / 2, 0);
        }
    }

    /** The box's window (showPopupWindow makes it). */
    public PopupWindow getToolsPopupWindow() {
        return popupWindow;
    }

    /**
     * Does nothing before the first showPopupWindow, when popupWindow is still null.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void setAnswerBtnReset() {
        answerOpen = false;
        // The flag is cleared even when the boxes have not been built yet, so the next show starts
        // unticked.
        if (cbAnswer != null) {
            cbAnswer.setChecked(false);
        }
    }

    public void setResponderBtnReset() {
        responderOpen = false;
        if (cbResponder != null) {
            cbResponder.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        Activity activity = ToolCaseMgr.getInstance().getActivity();
        View root = ToolCaseMgr.getInstance().getRootView();
        int id = v.getId();
        if (id == R.id.cb_tools_answer) {
            // A CheckBox toggles itself on click, so tapping an already ticked box would untick
            // it. Forcing it back to ticked keeps it ticked while the tool is open.
            cbAnswer.setChecked(true);
            answerOpen = true;
            dismiss();
            // The tool is shown and the message published only when the tool's window is not
            // already up, so a repeated tap sends nothing twice.
            if (!AnswerPopupWindow.getInstance().isShowing()) {
                AnswerPopupWindow.getInstance().setActivity(activity);
                AnswerPopupWindow.getInstance().showPopupWindow(root);
                publishAnswerOpen();
            }
        } else if (id == R.id.cb_tools_responder) {
            cbResponder.setChecked(true);
            responderOpen = true;
            dismiss();
            if (!ResponderPopupWindow.getInstance().isShowing()) {
                ResponderPopupWindow.getInstance().setmActivity(activity);
                ResponderPopupWindow.getInstance().showPopupWindow(root);
                publishResponderOpen();
            }
        } else if (id == R.id.tv_tools_layout) {
            dismiss();
            LayoutPopupWindow.getInstance().showPopupWindow(v.getContext(), mAnchor);
        }
    }

    private static String serial() {
        return TKRoomManager.getInstance().getRoomProperties().optString("serial");
    }

    private static boolean teacherInClass() {
        // Both conditions must hold: the class has begun and the local user's role is 0.
        return RoomSession.isClassBegin && TKRoomManager.getInstance().getMySelf().role == 0;
    }

    /** In class the teacher's opening is told to the room, the way the card's restart does it. */
    private static void publishAnswerOpen() {
        if (teacherInClass()) {
            try {
                // The message id is "Question_" followed by the room's serial property. It goes to
                // "__allExceptAuditor" and carries {"action":"open"}.
                TKRoomManager.getInstance().pubMsg("Question", "Question_" + serial(), "__allExceptAuditor",
                        new JSONObject().put("action", "open").toString(), true, "ClassBegin", null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static void publishResponderOpen() {
        if (teacherInClass()) {
            try {
                JSONObject data = new JSONObject().put("isShow", true).put("begin", false).put("userAdmin", "");
                // Unlike the answer card, the responder message uses a fixed id with no serial,
                // and its last two arguments are null.
                TKRoomManager.getInstance().pubMsg("qiangDaQi", "qiangDaQiMesg", "__allExceptAuditor", data.toString(), true, null, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
