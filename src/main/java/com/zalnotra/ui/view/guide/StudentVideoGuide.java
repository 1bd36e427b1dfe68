/*
 * Shows a one-step guide next to a student's video, positioned by padding on tk_rl_content rather
 * than by layout rules. The constructor stores the holder, the istop flag and the video offsets
 * before calling initView. initView shows one of two icons and pads the content from the top or
 * from the bottom to match. setLeftMarg can later replace that padding with fixed fractions of the
 * screen width. Clicking tk_tv_ok hands the tk_cb_jump state to SharePreferencesHelper.put under
 * courseVideoControlGuideStudent, hides the guide and calls onVisibleListener if one is set.
 */
package com.zalnotra.ui.view.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.ui.holder.OneToManyRootHolder;
import com.zalnotra.utils.SharePreferencesHelper;

public class StudentVideoGuide extends RelativeLayout implements
        View.OnClickListener {

    private TextView tvOk;
    private RelativeLayout rlContent;
    private LinearLayout llGuide2;
    private CheckBox cbJump;
    private ImageView tk_iv_icon1, tk_iv_icon2;

    /**
     * These fields are declared further down but must be assigned here before initView, which
     * reads istop, studentVideoLeft and studentVideoButtom.
     */
    public StudentVideoGuide(Context context, OneToManyRootHolder mRootHolder, int studentVideoLeft, int studentVideoButtom, boolean istop) {
        super(context, null, 0);
        this.mRootHolder = mRootHolder;
        this.istop = istop;
        this.studentVideoLeft = studentVideoLeft;
        this.studentVideoButtom = studentVideoButtom;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        initView(context);
    }

    private int leftMarg = 0;

    public void setLeftMarg(int leftMarg) {
        this.leftMarg = leftMarg;
        if (rlContent != null) {
            // Overwrites all four paddings: left becomes a fifth of the screen width and top three
            // fifths, so a width of 1920 gives 384 and 1152, with right and bottom set to 0.
            rlContent.setPadding(ScreenScale.getScreenWidth() / 5, ScreenScale.getScreenWidth() * 3 / 5, 0, 0);
        }
    }

    public OnVisibleListener onVisibleListener;
    private OneToManyRootHolder mRootHolder;
    private boolean istop;
    private int studentVideoLeft, studentVideoButtom;

    public interface OnVisibleListener {
        void onVisibleClick();
    }

    public void setOnVisibleListener(OnVisibleListener onVisibleListener) {
        this.onVisibleListener = onVisibleListener;
    }

    private void initView(Context context) {

        // 外层布局
        View view = LayoutInflater.from(context).inflate(
                R.layout.tk_layout_student_guide, this);
        ScreenScale.scaleView(view, "courseFunctionGuide");

        tvOk = (TextView) view.findViewById(R.id.tk_tv_ok);
        rlContent = (RelativeLayout) view.findViewById(R.id.tk_rl_content);
        llGuide2 = (LinearLayout) view.findViewById(R.id.ll_guide2);
        TextView tv1 = (TextView) view.findViewById(R.id.tk_tv_1);
        TextView tv2 = (TextView) view.findViewById(R.id.tk_tv_2);
        cbJump = (CheckBox) view.findViewById(R.id.tk_cb_jump);
        tk_iv_icon1 = (ImageView) view.findViewById(R.id.tk_iv_icon1);
        tk_iv_icon2 = (ImageView) view.findViewById(R.id.tk_iv_icon2);
        tvOk.setOnClickListener(this);

        // istop true shows tk_iv_icon2 and pads from the top; false shows tk_iv_icon1 and pads
        // from the bottom, so a left of 200 and a value of 300 give padding (200, 0, 0, 300).
        if (istop) {
            tk_iv_icon1.setVisibility(View.GONE);
            tk_iv_icon2.setVisibility(View.VISIBLE);
            rlContent.setPadding(studentVideoLeft, studentVideoButtom, 0, 0);
        } else {
            tk_iv_icon2.setVisibility(View.GONE);
            tk_iv_icon1.setVisibility(View.VISIBLE);
            rlContent.setPadding(studentVideoLeft, 0, 0, studentVideoButtom);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tk_tv_ok) {//点击知道了
            SharePreferencesHelper.put(getContext(),
                    "courseVideoControlGuideStudent",
                    cbJump.isChecked());
            // GONE hides the guide but keeps it attached before the listener is told.
            StudentVideoGuide.this.setVisibility(View.GONE);
            if (onVisibleListener != null) {
                onVisibleListener.onVisibleClick();
            }
        }
    }
}
