/*
 * Shows a single-step hand-up guide that fills its parent, inflated from
 * tk_layout_guide_student_hand_up, with its content inset by topMargin from the top and by a right
 * padding. Clicking next_step_five hands the remember checkbox state to SharePreferencesHelper.put
 * under handUpGuide, hides this view and calls onDissmissListener if one is set. setMarginRight
 * lets the caller move the content horizontally afterwards.
 */
package com.zalnotra.ui.view.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.utils.SharePreferencesHelper;

public class StudentHandUpGuide extends RelativeLayout implements View.OnClickListener {

    private LinearLayout rl_hand_up;
    private TextView next_step_five;
    public int right = 0;
    private RelativeLayout rlContent;
    private CheckBox cb_guide_remember;
    private int topMargin = 0;
    public OnDissmissListener onDissmissListener;
    private Context context;

    public interface OnDissmissListener {
        void onDismissClick();
    }

    public void setOnDissmissListener(OnDissmissListener onDissmissListener) {
        this.onDissmissListener = onDissmissListener;
    }

    /**
     * The fields are assigned before initView, which reads right and topMargin for the initial
     * padding.
     */
    public StudentHandUpGuide(Context context, int right, int topMargin) {
        super(context, null, 0);
        this.right = right;
        this.context = context;
        this.topMargin = topMargin;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        initView(context);
    }

    private void initView(Context context) {
        // 外层布局
        View view = LayoutInflater.from(context).inflate(
                R.layout.tk_layout_guide_student_hand_up, this);
        // Scaling is applied to the inflated tree before the views are looked up and padded.
        ScreenScale.scaleView(view, "courseFunctionGuide");

        rlContent = (RelativeLayout) view.findViewById(R.id.tk_rl_content);
        rl_hand_up = (LinearLayout) view.findViewById(R.id.rl_hand_up);
        next_step_five = (TextView) view.findViewById(R.id.next_step_five);
        cb_guide_remember = (CheckBox) view
                .findViewById(R.id.cb_guide_remember);
        next_step_five.setOnClickListener(this);

        int screenWidth = ScreenScale.getScreenWidth();
        int screenHeight = ScreenScale.getScreenHeight();
        int titleHeight = screenWidth / 7 * 3 / 4 ;
        LinearLayout.LayoutParams viewLayoutParams = (LinearLayout.LayoutParams) rl_hand_up.getLayoutParams();
        rl_hand_up.setLayoutParams(viewLayoutParams);

        // Initial inset: top by topMargin, right by right; setMarginRight later replaces only the
        // right value.
        rlContent.setPadding(0, topMargin, right, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_step_five) {//点击知道了
            SharePreferencesHelper.put(getContext(),
                    "handUpGuide",
                    cb_guide_remember.isChecked());
            StudentHandUpGuide.this.setVisibility(View.GONE);
            if (onDissmissListener != null) {
                onDissmissListener.onDismissClick();
            }
        }
    }

    /**
     * Replaces the whole padding, keeping the stored topMargin and zeroing left and bottom; the
     * inset given here is not written back to right.
     */
    public void setMarginRight(int rightMargin) {
        if (rlContent != null)
            rlContent.setPadding(0, topMargin, rightMargin, 0);
    }

}
