/*
 * Shows a full-screen guide popup over an activity with its content shifted right by a given
 * offset. Showing it dims the activity window to half opacity, and dismissing restores full
 * opacity; a tap on the chat area dismisses it.
 */
package com.zalnotra.ui.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;

public class GuidChatPopupWindow extends PopupWindow {

    private Activity activity;
    private RelativeLayout rlyt_content;
    private RelativeLayout rlyt_chat_content;
    private CheckBox tk_cb_jump;
    private TextView tk_tv_ok;
    private int left = 0;

    public GuidChatPopupWindow(Activity activity, int left) {
        this.activity = activity;
        this.left = left;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(activity).inflate(
                R.layout.layout_guid_chat, null);
        rlyt_content = (RelativeLayout) view.findViewById(R.id.rlyt_content);
        rlyt_chat_content = (RelativeLayout)view.findViewById(R.id.rlyt_chat_content);
        tk_cb_jump = (CheckBox)view.findViewById(R.id.tk_cb_jump);
        tk_tv_ok = (TextView)view.findViewById(R.id.tk_tv_ok);
        rlyt_chat_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(view);
        ScreenScale.scaleView(view,"");
        // Applies the left offset as padding after the view has been scaled.
        rlyt_content.setPadding(left,0,0,0);
    }

    public void showAtScreenBottom(View parent) {
        showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,0);
        popOutShadow();
    }

    private void popOutShadow() {
        // Dims the whole activity window, not the popup, and registers a dismiss listener that
        // restores the alpha; each show replaces that listener.
        final Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.5f;
        window.setAttributes(params);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = window.getAttributes();
                params.alpha = 1f;
                window.setAttributes(params);
            }
        });
    }
}
