/*
 * Shows a one-step video control guide from tk_layout_video_double_control. Clicking tk_tv_ok
 * hands the tk_cb_jump state to SharePreferencesHelper.put under courseVideoControlGuide, the same
 * key that VideoControlGuide writes, and then hides this view.
 */
package com.zalnotra.ui.view.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.utils.SharePreferencesHelper;

public class VideoControlDoubleGuide extends RelativeLayout implements
        View.OnClickListener {

    private TextView tvOk;
    private CheckBox cbJump;
    public OnVisibleListener onVisibleListener;

    public interface OnVisibleListener {
        void onVisibleClick();
    }

    public void setOnVisibleListener(OnVisibleListener onVisibleListener) {
        this.onVisibleListener = onVisibleListener;
    }

    /**
     * Unlike the other guides, no layout params are set here, so the size comes from how the
     * caller adds the view.
     */
    public VideoControlDoubleGuide(Context context) {
        super(context, null, 0);
        initView(context);
    }

    private void initView(Context context) {

        // 外层布局
        View view = LayoutInflater.from(context).inflate(
                R.layout.tk_layout_video_double_control, this);
        ScreenScale.scaleView(view, "courseFunctionGuide");

        tvOk = (TextView) view.findViewById(R.id.tk_tv_ok);
        cbJump = (CheckBox) view.findViewById(R.id.tk_cb_jump);
        tvOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tk_tv_ok) {//点击知道了
            SharePreferencesHelper.put(getContext(),
                    "courseVideoControlGuide",
                    cbJump.isChecked());
            // The view only becomes GONE and stays in its parent.
            VideoControlDoubleGuide.this.setVisibility(View.GONE);
        }
    }
}
