/*
 * Shows a single-step full-screen guide overlay for students. The inflated layout is scaled, one
 * panel gets a height derived from the screen width, and the content is padded by the values given
 * to the constructor. Its next-step text saves the remember checkbox under isNewGuideStudent,
 * hides the overlay and then calls the dismiss listener if one is set.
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

public class GuideStudentOneToOne extends RelativeLayout implements View.OnClickListener {

    public LinearLayout llyt_five;
    private TextView next_step_five;
    public OnDissmissListener onDissmissListener;
    private RelativeLayout rlContent;
    public int right = 0;
    private CheckBox cb_guide_remember;
    private RelativeLayout rlyt_five;
    private int topMargin = 0;
    private Context context;

    /**
     * right and topMargin become the right and top padding of the content area; both are applied
     * once in initView.
     */
    public GuideStudentOneToOne(Context context, int right, int topMargin) {
        super(context, null, 0);
        this.right = right;
        this.context = context;
        this.topMargin = topMargin;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initView(context);
    }

    public void setOnDissmissListener(OnDissmissListener listener) {
        this.onDissmissListener = listener;
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_guide_student_one_to_one, this);
        ScreenScale.scaleView(view, "courseFunctionGuide");
        rlContent = (RelativeLayout) view.findViewById(R.id.tk_rl_content);
        llyt_five = (LinearLayout) view.findViewById(R.id.llyt_five);
        rlyt_five = (RelativeLayout) view.findViewById(R.id.rlyt_five);
        next_step_five = (TextView) view.findViewById(R.id.next_step_five);
        cb_guide_remember = (CheckBox) view.findViewById(R.id.cb_guide_remember);
        next_step_five.setOnClickListener(this);

        // Panel height is a seventh of the screen width, times three quarters, halved: a width of
        // 1400 gives 200, 600, 150 and finally 75.
        int h = (int) (ScreenScale.getScreenWidth() / 7 * 3 / 4 * 0.5);
        ScreenScale.getScreenHeight();


        // The cast assumes rlyt_five sits directly in a LinearLayout in the inflated layout; any
        // other parent type would throw ClassCastException here.
        LinearLayout.LayoutParams elp5 = (LinearLayout.LayoutParams) rlyt_five.getLayoutParams();
        elp5.height = h;
        rlyt_five.setLayoutParams(elp5);


        rlContent.setPadding(0, topMargin, right, 0);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.next_step_five) {
            // Saving before calling the listener lets it read the new flag.
            SharePreferencesHelper.put(getContext(), "isNewGuideStudent", cb_guide_remember.isChecked());
            setVisibility(GONE);
            if (null != onDissmissListener) {
                onDissmissListener.onDismissClick();
            }
        }
    }

    public interface OnDissmissListener {
        void onDismissClick();
    }

}
