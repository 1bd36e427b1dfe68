/*
 * Shows the chat input as a focusable popup at the bottom with the soft keyboard, and below the
 * face button a second, non-focusable panel with the face grid and the quick replies. Text typed
 * but not sent is kept in draft when the input closes and put back on the next show; sending
 * clears it. The send button and a tap on a quick reply both go through send, which ignores empty
 * text and otherwise sends to "__all" and closes the input. Face file names are read once, in the
 * constructor.
 */
package com.zalnotra.viewutils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talmeno.utils.KeyBoardUtil;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.adapter.FaceGVAdapter;
import com.zalnotra.adapter.FastReplyAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The classroom's chat input: a bottom input row that sends the text to the whole room, with a
 * panel of faces ("[em_N]" tags from assets/face/) and quick replies, and a button that hands the
 * image pick to the activity.
 */
public class InputWindowPop {
    public static final int CHAT_IMAGE = 1;

    public interface InputSelectImageListener {
        void photoClickListener(int imageType);
    }

    private final Activity activity;
    private final InputSelectImageListener listener;
    private PopupWindow inputPopupWindow;
    private PopupWindow popupWindow;
    private EditText editText;
    private String draft = "";
    private final List<String> faces = new ArrayList<>();

    public InputWindowPop(Activity activity, InputSelectImageListener listener) {
        this.activity = activity;
        this.listener = listener;
        try {
            // If listing the assets fails, faces stays empty and the panel shows no face grid.
            String[] names = activity.getAssets().list("face");
            if (names != null) {
                faces.addAll(Arrays.asList(names));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showInputPopupWindow(View anchor) {
        // Closing an earlier input runs its dismiss listener, which copies that text into draft
        // before the new field reads it.
        dismissInputPopupWindow();
        View view = LayoutInflater.from(activity).inflate(R.layout.tk_layout_chat_input, null);
        editText = view.findViewById(R.id.edt_input_chat);
        editText.setText(draft);
        // Puts the cursor at the end of the restored draft.
        editText.setSelection(draft.length());
        // Trimmed, so text of only spaces counts as empty and is not sent.
        view.findViewById(R.id.txt_send).setOnClickListener(v -> send(editText.getText().toString().trim()));
        // The face button toggles the panel.
        view.findViewById(R.id.iv_chat_face).setOnClickListener(v -> {
            if (popupWindow != null && popupWindow.isShowing()) {
                dismissPopupWindow();
            } else {
                showPopupWindow(v);
            }
        });
        view.findViewById(R.id.iv_chat_image).setOnClickListener(v -> {
            // Closing first runs the dismiss listener, which keeps the draft and hides the
            // keyboard before the activity starts the image pick.
            dismissInputPopupWindow();
            if (listener != null) {
                listener.photoClickListener(CHAT_IMAGE);
            }
        });
        // Focusable, so the EditText can take keyboard input.
        inputPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // ADJUST_RESIZE resizes the popup for the keyboard, keeping the input row visible above
        // it.
        inputPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        inputPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // On any dismissal: keep the text, close the face panel with the input and hide the
        // keyboard.
        inputPopupWindow.setOnDismissListener(() -> {
            draft = editText.getText().toString();
            dismissPopupWindow();
            KeyBoardUtil.hideKeyBoard(activity, editText);
        });
        // Skips showing on a finishing activity, whose window can no longer host a popup.
        if (!activity.isFinishing()) {
            inputPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
            KeyBoardUtil.showKeyBoard(activity, editText);
        }
    }

    private void showPopupWindow(View anchor) {
        View view = LayoutInflater.from(activity).inflate(R.layout.tk_layout_chat_face_panel, null);
        GridView faceGrid = view.findViewById(R.id.gv_chat_face);
        if (!faces.isEmpty()) {
            // The number of face cells: 60 files give min(59, 41) = 41, 30 files give 29;
            // positions below it insert faces and position 41 acts as delete.
            int size = Math.min(faces.size() - 1, 41);
            faceGrid.setAdapter(new FaceGVAdapter(faces, activity, size));
            faceGrid.setOnItemClickListener((parent, v, position, id) -> {
                if (position < size) {
                    String name = faces.get(position);
                    // Inserts the file name without its extension in brackets at the cursor, e.g.
                    // em_3.png becomes [em_3].
                    editText.getText().insert(editText.getSelectionStart(), "[" + name.substring(0, name.lastIndexOf('.')) + "]");
                } else if (position == 41 && editText.length() > 0) {
                    // Removes only the last character of the whole text, not the one before the
                    // cursor, so a face tag takes several taps.
                    editText.getText().delete(editText.length() - 1, editText.length());
                }
            });
        }
        ListView replies = view.findViewById(R.id.lv_fast_reply);
        FastReplyAdapter replyAdapter = new FastReplyAdapter(activity);
        // Quick replies come from a string array and are sent as they are on a tap, without going
        // through the field.
        replyAdapter.setData(Arrays.asList(activity.getResources().getStringArray(R.array.live_fast_reply)));
        replies.setAdapter(replyAdapter);
        replies.setOnItemClickListener((parent, v, position, id) -> send((String) replyAdapter.getItem(position)));
        // Not focusable, so the input keeps focus and the keyboard stays up.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.showAsDropDown(anchor);
    }

    private void send(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // "__all" addresses the whole room.
        TKRoomManager.getInstance().sendMessage(text, "__all", null);
        // Cleared before the dismissal so the dismiss listener saves an empty draft.
        editText.setText("");
        draft = "";
        dismissInputPopupWindow();
    }

    public void dismissPopupWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public void dismissInputPopupWindow() {
        if (inputPopupWindow != null && inputPopupWindow.isShowing()) {
            inputPopupWindow.dismiss();
        }
    }
}
