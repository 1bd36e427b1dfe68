/*
 * Walks a teacher through a five-panel full-screen guide overlay, one panel visible at a time,
 * each pointing at a control in the title bar of the hosting one-to-many activity. Construction
 * inflates and scales the layout, gives every panel the same height derived from the screen width
 * and sets the initial content padding. Each next-step click hides the current panel, shows the
 * following one and recomputes the right padding from the live position of the targeted title bar
 * control. The last panel saves the remember checkbox, notifies the dismiss listener and hides the
 * overlay.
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
import com.zalnotra.room.RoomInfo;
import com.zalnotra.ui.activity.OneToManyActivity;
import com.zalnotra.utils.SharePreferencesHelper;

public class GuideTeacher extends RelativeLayout implements View.OnClickListener {

    public LinearLayout llyt_one;
    private TextView next_step_one;
    public LinearLayout llyt_two;
    private TextView next_step_two;
    public LinearLayout llyt_three;
    private TextView next_step_three;
    public LinearLayout llyt_four;
    private TextView next_step_four;
    public LinearLayout llyt_five;
    private TextView next_step_five;
    public OnDismissListener onDismissListener;
    private RelativeLayout rlContent;
    /**
     * Right padding for the first panel; later panels replace it with rightNew.
     */
    public int right = 0;
    private boolean isOneToMany = false;
    private CheckBox cb_guide_remember;
    /**
     * When true, heightStatusBar is added to every computed right padding.
     */
    private Boolean isHaiping = false;
    /**
     * Last right padding computed in onClick; each step overwrites it before applying it.
     */
    private int rightNew = 0;
    private RelativeLayout rlyt_one;
    private RelativeLayout rlyt_two;
    private RelativeLayout rlyt_three;
    private RelativeLayout rlyt_four;
    private RelativeLayout rlyt_five;
    /**
     * Top padding, kept the same on every step.
     */
    private int topMargin = 0;
    private Context context;
    /**
     * When true, step one leads to panel three before panel two; otherwise panel three is skipped.
     */
    private boolean isShowCourse;

    /**
     * context must be a OneToManyActivity, because onClick casts it to reach the title bar views;
     * any other Context makes the first next-step click throw ClassCastException.
     */
    public GuideTeacher(Context context, int right, boolean isHaiping, int heightStatusBar, int topMargin, boolean isShowCourse) {
        super(context, null, 0);
        this.right = right;
        this.context = context;
        this.isHaiping = isHaiping;
        this.heightStatusBar = heightStatusBar;
        this.topMargin = topMargin;
        this.isShowCourse = isShowCourse;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initView(context);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    /**
     * Only read in onClick, and only when isHaiping is true.
     */
    int heightStatusBar;

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.tk_layout_guide_teacher, this);
        ScreenScale.scaleView(view, "courseFunctionGuide");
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
        cb_guide_remember = (CheckBox) view.findViewById(R.id.cb_guide_remember);
        next_step_one.setOnClickListener(this);
        next_step_two.setOnClickListener(this);
        next_step_three.setOnClickListener(this);
        next_step_four.setOnClickListener(this);
        next_step_five.setOnClickListener(this);

        // Shared panel height: a seventh of the screen width, times three quarters, halved, so a
        // width of 1400 pixels gives 200, 600, 150 and 75.
        int h = (int) (ScreenScale.getScreenWidth() / 7 * 3 / 4 * 0.5);
        ScreenScale.getScreenHeight();

        // Each of the five casts assumes the panel's parent in tk_layout_guide_teacher is a
        // LinearLayout; otherwise it throws ClassCastException.
        LinearLayout.LayoutParams elp = (LinearLayout.LayoutParams) rlyt_one.getLayoutParams();
        elp.height = h;
        rlyt_one.setLayoutParams(elp);

        LinearLayout.LayoutParams elp2 = (LinearLayout.LayoutParams) rlyt_two.getLayoutParams();
        elp2.height = h;
        rlyt_two.setLayoutParams(elp2);

        LinearLayout.LayoutParams elp3 = (LinearLayout.LayoutParams) rlyt_three.getLayoutParams();
        elp3.height = h;
        rlyt_three.setLayoutParams(elp3);

        LinearLayout.LayoutParams elp4 = (LinearLayout.LayoutParams) rlyt_four.getLayoutParams();
        elp4.height = h;
        rlyt_four.setLayoutParams(elp4);

        LinearLayout.LayoutParams elp5 = (LinearLayout.LayoutParams) rlyt_five.getLayoutParams();
        elp5.height = h;
        rlyt_five.setLayoutParams(elp5);


        // Initial padding uses the constructor's right value, not a title bar measurement.
        rlContent.setPadding(0, topMargin, right, 0);

    }


    /**
     * Panel order is one, then three if isShowCourse, then two, then five when the room type is 0,
     * or four followed by five otherwise; five closes the guide. Right padding is the width of
     * re_top_right minus the target control's right edge, plus heightStatusBar when isHaiping.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.next_step_one) {
            if (isShowCourse) {
                llyt_one.setVisibility(GONE);
                llyt_three.setVisibility(VISIBLE);
                // Positions are read at click time, so the padding follows the title bar as it is
                // laid out when the button is tapped.
                if (isHaiping) {
                    // Example: re_top_right spanning 1000 to 1600 is 600 wide; if
                    // cb_file_person_media_list ends at 450 the padding is 150, or 210 with a
                    // heightStatusBar of 60.
                    rightNew = ((OneToManyActivity) context).titleBarView.re_top_right.getRight() - ((OneToManyActivity) context).titleBarView.re_top_right.getLeft() - ((OneToManyActivity) context).titleBarView.cb_file_person_media_list.getRight() + heightStatusBar;
                } else {
                    rightNew = ((OneToManyActivity) context).titleBarView.re_top_right.getRight() - ((OneToManyActivity) context).titleBarView.re_top_right.getLeft() - ((OneToManyActivity) context).titleBarView.cb_file_person_media_list.getRight();
                }
                rlContent.setPadding(0, topMargin, rightNew, 0);
            } else {
                // Without the course step the guide goes straight to panel two, aimed at
                // cb_tool_case.
                llyt_one.setVisibility(GONE);
                llyt_two.setVisibility(VISIBLE);
                if (isHaiping) {
                    rightNew = ((OneToManyActivity) context).titleBarView.re_top_right.getRight() - ((OneToManyActivity) context).titleBarView.re_top_right.getLeft() - ((OneToManyActivity) context).titleBarView.cb_tool_case.getRight() + heightStatusBar;
                } else {
                    rightNew = ((OneToManyActivity) context).titleBarView.re_top_right.getRight() - ((OneToManyActivity) context).titleBarView.re_top_right.getLeft() - ((OneToManyActivity) context).titleBarView.cb_tool_case.getRight();
                }
                rlContent.setPadding(0, topMargin, rightNew, 0);
            }
        } else if (id == R.id.next_step_three) {
            // Panel three hands over to panel two, aiming at cb_tool_case as step one does when
            // isShowCourse is false.
            llyt_three.setVisibility(GONE);
            llyt_two.setVisibility(VISIBLE);
            if (isHaiping) {
                rightNew = ((OneToManyActivity) context).titleBarView.re_top_right.getRight() - ((OneToManyActivity) context).titleBarView.re_top_right.getLeft() - ((OneToManyActivity) context).titleBarView.cb_tool_case.getRight() + heightStatusBar;
            } else {
                rightNew = ((OneToManyActivity) context).titleBarView.re_top_right.getRight() - ((OneToManyActivity) context).titleBarView.re_top_right.getLeft() - ((OneToManyActivity) context).titleBarView.cb_tool_case.getRight();
            }
            rlContent.setPadding(0, topMargin, rightNew, 0);
        } else if (id == R.id.next_step_two) {
            // Room type 0 skips panel four and its cb_control target, going straight to panel five
            // at txt_class_begin.
            if (RoomInfo.getInstance().getRoomType() == 0) {
                llyt_two.setVisibility(GONE);
                llyt_five.setVisibility(VISIBLE);
                if (isHaiping) {
                    rightNew = ((OneToManyActivity) context).titleBarView.re_top_right.getRight() - ((OneToManyActivity) context).titleBarView.re_top_right.getLeft() - ((OneToManyActivity) context).titleBarView.txt_class_begin.getRight() + heightStatusBar;
                } else {
                    rightNew = ((OneToManyActivity) context).titleBarView.re_top_right.getRight() - ((OneToManyActivity) context).titleBarView.re_top_right.getLeft() - ((OneToManyActivity) context).titleBarView.txt_class_begin.getRight();
                }
                rlContent.setPadding(0, topMargin, rightNew, 0);
            } else {
                // Any other room type shows panel four, aimed at cb_control, before panel five.
                llyt_two.setVisibility(GONE);
                llyt_four.setVisibility(VISIBLE);
                if (isHaiping) {
                    rightNew = ((OneToManyActivity) context).titleBarView.re_top_right.getRight() - ((OneToManyActivity) context).titleBarView.re_top_right.getLeft() - ((OneToManyActivity) context).titleBarView.cb_control.getRight() + heightStatusBar;
                } else {
                    rightNew = ((OneToManyActivity) context).titleBarView.re_top_right.getRight() - ((OneToManyActivity) context).titleBarView.re_top_right.getLeft() - ((OneToManyActivity) context).titleBarView.cb_control.getRight();
                }
                rlContent.setPadding(0, topMargin, rightNew, 0);
            }
        } else if (id == R.id.next_step_four) {
            // Panel four leads to panel five with the same txt_class_begin target as the room type
            // 0 branch.
            llyt_four.setVisibility(GONE);
            llyt_five.setVisibility(VISIBLE);
            if (isHaiping) {
                rightNew = ((OneToManyActivity) context).titleBarView.re_top_right.getRight() - ((OneToManyActivity) context).titleBarView.re_top_right.getLeft() - ((OneToManyActivity) context).titleBarView.txt_class_begin.getRight() + heightStatusBar;
            } else {
                rightNew = ((OneToManyActivity) context).titleBarView.re_top_right.getRight() - ((OneToManyActivity) context).titleBarView.re_top_right.getLeft() - ((OneToManyActivity) context).titleBarView.txt_class_begin.getRight();
            }
            rlContent.setPadding(0, topMargin, rightNew, 0);
        } else if (id == R.id.next_step_five) {
            // Unlike the other guides, the listener runs before the overlay is hidden, and the
            // preference is saved before both, so the listener sees the saved flag.
            SharePreferencesHelper.put(getContext(), "isNewGuideManyTeacher", cb_guide_remember.isChecked());
            if (null != onDismissListener) {
                onDismissListener.onDismiss();
            }
            setVisibility(GONE);
        }
    }

    /**
     * Implemented by the host to learn that the last step was tapped; called only from the
     * next_step_five branch.
     */
    public interface OnDismissListener {
        void onDismiss();
    }
}
