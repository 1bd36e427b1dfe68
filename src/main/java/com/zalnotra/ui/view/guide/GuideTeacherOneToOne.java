/*
 * Builds a full-screen, stepwise feature guide over the one-to-one class screen from the
 * tk_layout_guide_teacher_one_to_one layout. The constructor stores the caller's offsets and
 * flags. It then calls initView, which inflates the layout, sizes each step's title row and
 * applies the starting padding to tk_rl_content. Each next_step click in onClick hides the current
 * step panel, shows a lower-numbered one and recomputes the right padding from the title bar of
 * the OneToOneActivity passed as context, so the context must be that activity. The step-two
 * button ends the sequence: it hands the remember checkbox state to SharePreferencesHelper.put
 * under isNewGuide, hides this view and notifies onDissmissListener.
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
import com.zalnotra.ui.activity.OneToOneActivity;
import com.zalnotra.utils.SharePreferencesHelper;

public class GuideTeacherOneToOne extends RelativeLayout implements View.OnClickListener {

    /**
     * Step panels; onClick switches which of them is visible as the guide advances.
     */
    public LinearLayout llyt_one, llyt_two, llyt_three, llyt_four, llyt_five;
    private LinearLayout llyt_time, llyt_time_content;
    private TextView next_step_one, next_step_two, next_step_three, next_step_four, next_step_five;
    /**
     * Right padding of tk_rl_content, applied once in initView; later steps replace it with
     * rightNew.
     */
    public int right = 0;
    private Context context;
    private Boolean isHaiping = false;
    private RelativeLayout rlContent;
    /**
     * Right padding most recently computed in onClick from positions of the title bar's children.
     */
    private int rightNew = 0;
    private RelativeLayout rlyt_one, rlyt_two, rlyt_three, rlyt_four, rlyt_five;
    private TextView tv_step_one, tv_step_two, tv_step_three, tv_step_four, tv_step_five;
    private int llyt_width = 0;
    public OnDissmissListener onDissmissListener;
    private int topMargin = 0;
    /**
     * Layout mode; values 2 and 3 retitle steps five, three and two and make step five lead to
     * step three instead of step four.
     */
    private int mLayoutState=0;

    public void setOnDissmissListener(OnDissmissListener onDissmissListener) {
        this.onDissmissListener = onDissmissListener;
    }

    /**
     * Added to the computed right padding only when isHaiping is true.
     */
    int heightStatusBar;

    public interface OnDissmissListener {
        void onDismissClick();
    }

    ;

    /**
     * The fields must be assigned before initView, because it reads topMargin, right and
     * mLayoutState; the MATCH_PARENT params make the guide ask for its parent's full size.
     */
    public GuideTeacherOneToOne(Context context, int right, boolean isHaiping, int llyt_width, int topMargin,int mLayoutState,int heightStatusBar) {
        super(context, null, 0);
        this.right = right;
        this.context = context;
        this.isHaiping = isHaiping;
        this.llyt_width = llyt_width;
        this.topMargin = topMargin;
        this.mLayoutState=mLayoutState;
        this.heightStatusBar = heightStatusBar;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        initView(context);
    }

    private CheckBox cb_guide_remember;

    private void initView(Context context) {
        // 外层布局
        View view = LayoutInflater.from(context).inflate(
                R.layout.tk_layout_guide_teacher_one_to_one, this);
        // Passing this as root attaches the layout as children of this view and returns this, so
        // the lookups below search the guide's own tree; scaling runs before the row heights below
        // are overridden.
        ScreenScale.scaleView(view, "courseFunctionGuide");
        llyt_time = view.findViewById(R.id.llyt_time);
        llyt_time_content=view.findViewById(R.id.llyt_time_content);
        rlContent = (RelativeLayout) view.findViewById(R.id.tk_rl_content);
        llyt_one = (LinearLayout) view.findViewById(R.id.llyt_one);
        llyt_two = (LinearLayout) view.findViewById(R.id.llyt_two);
        llyt_three = (LinearLayout) view.findViewById(R.id.llyt_three);
        llyt_four = (LinearLayout) view.findViewById(R.id.llyt_four);
        llyt_five = (LinearLayout) view.findViewById(R.id.llyt_five);

        rlyt_one = (RelativeLayout) view.findViewById(R.id.rlyt_one);
        rlyt_two = (RelativeLayout) view.findViewById(R.id.rlyt_two);
        rlyt_three = (RelativeLayout) view.findViewById(R.id.rlyt_three);
        rlyt_four = (RelativeLayout) view.findViewById(R.id.rlyt_four);
        rlyt_five = (RelativeLayout) view.findViewById(R.id.rlyt_five);

        next_step_one = (TextView) view.findViewById(R.id.next_step_one);
        next_step_two = (TextView) view.findViewById(R.id.next_step_two);
        next_step_three = (TextView) view.findViewById(R.id.next_step_three);
        next_step_four = (TextView) view.findViewById(R.id.next_step_four);
        next_step_five = (TextView) view.findViewById(R.id.next_step_five);

        tv_step_one = (TextView) view.findViewById(R.id.tv_step_one);
        tv_step_two = (TextView) view.findViewById(R.id.tv_step_two);
        tv_step_three = (TextView) view.findViewById(R.id.tv_step_three);
        tv_step_four = (TextView) view.findViewById(R.id.tv_step_four);
        tv_step_five = (TextView) view.findViewById(R.id.tv_step_five);

        cb_guide_remember = (CheckBox) view
                .findViewById(R.id.cb_guide_remember);

        // All five step buttons share this listener, but onClick has branches only for steps two
        // to five, so a click on next_step_one changes nothing.
        next_step_one.setOnClickListener(this);
        next_step_two.setOnClickListener(this);
        next_step_three.setOnClickListener(this);
        next_step_four.setOnClickListener(this);
        next_step_five.setOnClickListener(this);

        int screenWidth = ScreenScale.getScreenWidth();
        int screenHeight = ScreenScale.getScreenHeight();
        // Integer divisions happen before the double multiply, so a 1920-pixel-wide screen gives
        // 1920/7=274, 274*3=822, 822/4=205, then 205*0.50=102.5, which is cast to 102.
        int titleHeight = (int) (screenWidth / 7 * 3 / 4 * 0.50);
        // The casts require each rlyt_* row to sit directly in a LinearLayout; setLayoutParams
        // re-applies the changed height.
        LinearLayout.LayoutParams viewLayoutParams = (LinearLayout.LayoutParams) rlyt_one.getLayoutParams();
        viewLayoutParams.height = titleHeight;
        rlyt_one.setLayoutParams(viewLayoutParams);
        viewLayoutParams = (LinearLayout.LayoutParams) rlyt_two.getLayoutParams();
        viewLayoutParams.height = titleHeight;
        rlyt_two.setLayoutParams(viewLayoutParams);
        viewLayoutParams = (LinearLayout.LayoutParams) rlyt_three.getLayoutParams();
        viewLayoutParams.height = titleHeight;
        rlyt_three.setLayoutParams(viewLayoutParams);
        viewLayoutParams = (LinearLayout.LayoutParams) rlyt_four.getLayoutParams();
        viewLayoutParams.height = titleHeight;
        rlyt_four.setLayoutParams(viewLayoutParams);
        viewLayoutParams = (LinearLayout.LayoutParams) rlyt_five.getLayoutParams();
        viewLayoutParams.height = titleHeight;
        rlyt_five.setLayoutParams(viewLayoutParams);

        // In modes 2 and 3 the retitled steps five, three and two form the shorter sequence that
        // onClick follows.
        if(mLayoutState==2||mLayoutState==3){
            tv_step_five.setText(getContext().getString(R.string.room_function_title_1_3));
            tv_step_three.setText(getContext().getString(R.string.room_function_title_2_3));
            tv_step_two.setText(getContext().getString(R.string.room_function_title_3_3));
        }
        // Starting inset: content is pushed down by topMargin and in from the right edge by right.
        rlContent.setPadding(0, topMargin, right, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.next_step_two) {//点击知道了
            SharePreferencesHelper.put(getContext(),
                    "isNewGuide",
                    cb_guide_remember.isChecked());
            // GONE hides the guide but keeps it in its parent.
            GuideTeacherOneToOne.this.setVisibility(View.GONE);
            if (onDissmissListener != null) {
                onDissmissListener.onDismissClick();
            }
        } else if (id == R.id.next_step_three) {
            llyt_three.setVisibility(View.GONE);
            llyt_two.setVisibility(View.VISIBLE);

            if (isHaiping) {
                // rightNew is re_top_right's width (getRight minus getLeft) minus
                // txt_class_begin's right coordinate, plus heightStatusBar when isHaiping is true.
                // For example, a width of 600, a right of 450 and a heightStatusBar of 60 give 150
                // without isHaiping and 210 with it.
                rightNew = ((OneToOneActivity) context).titleBarView.re_top_right.getRight() - ((OneToOneActivity) context).titleBarView.re_top_right.getLeft() - ((OneToOneActivity) context).titleBarView.txt_class_begin.getRight() + heightStatusBar;
            } else {
                rightNew = ((OneToOneActivity) context).titleBarView.re_top_right.getRight() - ((OneToOneActivity) context).titleBarView.re_top_right.getLeft() - ((OneToOneActivity) context).titleBarView.txt_class_begin.getRight();
            }
            // Keeps topMargin and only moves the content horizontally to the newly measured right
            // inset.
            rlContent.setPadding(0, topMargin, rightNew, 0);

        } else if (id == R.id.next_step_four) {
            llyt_four.setVisibility(View.GONE);
            llyt_three.setVisibility(View.VISIBLE);

            if (isHaiping) {
                // Same measure as step three, but taken against cb_tool_case's right coordinate.
                rightNew = ((OneToOneActivity) context).titleBarView.re_top_right.getRight() - ((OneToOneActivity) context).titleBarView.re_top_right.getLeft() - ((OneToOneActivity) context).titleBarView.cb_tool_case.getRight() + heightStatusBar;
            } else {
                rightNew = ((OneToOneActivity) context).titleBarView.re_top_right.getRight() - ((OneToOneActivity) context).titleBarView.re_top_right.getLeft() - ((OneToOneActivity) context).titleBarView.cb_tool_case.getRight();
            }
            rlContent.setPadding(0, topMargin, rightNew, 0);

        } else if (id == R.id.next_step_five) {
            llyt_five.setVisibility(View.GONE);
            // Modes 2 and 3 skip step four and go straight to step three, reusing the cb_tool_case
            // measurement.
            if(mLayoutState==2||mLayoutState==3){
                llyt_three.setVisibility(View.VISIBLE);

                if (isHaiping) {
                    rightNew = ((OneToOneActivity) context).titleBarView.re_top_right.getRight() - ((OneToOneActivity) context).titleBarView.re_top_right.getLeft() - ((OneToOneActivity) context).titleBarView.cb_tool_case.getRight() + heightStatusBar;
                } else {
                    rightNew = ((OneToOneActivity) context).titleBarView.re_top_right.getRight() - ((OneToOneActivity) context).titleBarView.re_top_right.getLeft() - ((OneToOneActivity) context).titleBarView.cb_tool_case.getRight();
                }
                rlContent.setPadding(0, topMargin, rightNew, 0);
            }else {
                llyt_four.setVisibility(View.VISIBLE);

                if (isHaiping) {
                    // Otherwise step four is shown and the padding is measured against
                    // cb_file_person_media_list.
                    rightNew = ((OneToOneActivity) context).titleBarView.re_top_right.getRight() - ((OneToOneActivity) context).titleBarView.re_top_right.getLeft() - ((OneToOneActivity) context).titleBarView.cb_file_person_media_list.getRight() + heightStatusBar;
                } else {
                    rightNew = ((OneToOneActivity) context).titleBarView.re_top_right.getRight() - ((OneToOneActivity) context).titleBarView.re_top_right.getLeft() - ((OneToOneActivity) context).titleBarView.cb_file_person_media_list.getRight();
                }
                rlContent.setPadding(0, topMargin, rightNew, 0);
            }
        }
    }

}
