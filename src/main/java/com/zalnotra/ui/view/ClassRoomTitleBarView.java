/*
 * Classroom title bar that inflates its own layout, finds its child views into public fields for
 * the host screen, and runs a clock plus role-based button visibility. Fields are set only in
 * onFinishInflate, which Android calls after inflating this view from XML, so initOnClick and
 * every other method need that to have happened first or they hit null fields. The clock shows
 * either a per-second countdown to class start (onStartNoInClassTime, stopped by onStopTime) or
 * elapsed time read from RoomOperation.localTime (updateTime), all through the same hour, minute
 * and second text views. Screen sharing and image upload rules switch buttons by the current
 * user's role.
 */
package com.zalnotra.ui.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalnotra.R;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomOperation;
import com.talmeno.utils.Tools;
import com.velmeren.room.TKRoomManager;

import java.text.DecimalFormat;

public class ClassRoomTitleBarView extends RelativeLayout  {
    public LinearLayout llyt_back;// 包含退出键的布局
    public LinearLayout re_top_right;//头部右侧布局
    public TextView tv_statue;
    public TextView tv_online_number;
    public ImageView iv_online_number;
    public TextView txt_mao_01, txt_mao_02;
    public TextView txt_hour, txt_min, txt_ss;
    public View view_statue ,view_actionbar_item_notice_line;
    public TextView txt_list, txt_disband, txt_class_begin, txt_go_big_class;
    public ImageView img_back;
    public ImageView ivReportProblem;
    public ImageView iv_actionbar_notice;
    public TextView tv_actionbar_notice;
    public  CheckBox cb_setting;
    public ImageView flipCamera;
    public  CheckBox eye_protection;
    public  CheckBox cb_file_person_media_list;
    public  CheckBox cb_tool_case;
    public  CheckBox cb_control;
    public  CheckBox cb_choose_photo;
    public  CheckBox share;
    public  CheckBox cb_speed_mode;
    public  CheckBox cb_member_list;
    public  ConstraintLayout cl_speed_mode;
    public  RelativeLayout rl_member_list;
    public  ImageView playBackList;
    public  LinearLayout ll_top;//屏幕顶部布局
    public  TextView txt_hand_up;
    public  RelativeLayout rl_hand_up;
    public  ImageView iv_hand_up;
    public LinearLayout llyt_time;// 包含上课剩余时间的控件
    public LinearLayout llyt_time_content;//包含时间的布局
    public LinearLayout ll_action_bar_container;//包含所有ActionBar 的布局
    public LinearLayout ll_action_bar_item_notice;//系统公告
    public LinearLayout ll_online_number;//在线人数

    /**
     * Kept for layout inflation and for string and tablet lookups inside the countdown ticks.
     */
    private Context mContext;
    public ClassRoomTitleBarView(Context context) {
        this(context, null);
    }

    public ClassRoomTitleBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only stores the context; the layout is not inflated here but in onFinishInflate.
     */
    public ClassRoomTitleBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // attachToRoot true adds the layout under this view, so the findViewById calls in initView
        // can find its children; it must run before initView.
        LayoutInflater.from(mContext).inflate(R.layout.tk_class_room_title_bar, this, true);
        initView();
        initData();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    /**
     * Each lookup returns null if the id is absent from tk_class_room_title_bar.
     */
    private void initView() {
        txt_hand_up = (TextView) findViewById(R.id.txt_hand_up);
        rl_hand_up = (RelativeLayout) findViewById(R.id.rl_hand_up);
        iv_hand_up = (ImageView) findViewById(R.id.iv_hand_up);
        txt_class_begin = (TextView) findViewById(R.id.txt_class_begin);
        txt_go_big_class = (TextView) findViewById(R.id.txt_go_big_class);
        txt_list = (TextView) findViewById(R.id.txt_list);
        txt_disband = (TextView) findViewById(R.id.txt_disband);
        cb_setting = (CheckBox) findViewById(R.id.cb_setting);
        flipCamera = (ImageView) findViewById(R.id.flip_camera);
        eye_protection = (CheckBox) findViewById(R.id.eye_protection);
        cb_file_person_media_list = (CheckBox) findViewById(R.id.cb_file_person_media_list);
        cb_tool_case = (CheckBox) findViewById(R.id.cb_tool_case);
        cb_control = (CheckBox) findViewById(R.id.cb_control);
        cb_choose_photo = (CheckBox) findViewById(R.id.cb_choose_photo);
        share = (CheckBox) findViewById(R.id.share);
        playBackList = (ImageView) findViewById(R.id.playback_list);
        rl_member_list = (RelativeLayout) findViewById(R.id.rl_member_list);
        cb_member_list = (CheckBox) findViewById(R.id.cb_member_list);
        cb_speed_mode = (CheckBox) findViewById(R.id.cb_speed_mode);
        cl_speed_mode = (ConstraintLayout) findViewById(R.id.cl_speed_mode);
        ll_action_bar_container = (LinearLayout) findViewById(R.id.ll_action_bar_container);
        ll_action_bar_item_notice = (LinearLayout) findViewById(R.id.ll_action_bar_item_notice);
        view_actionbar_item_notice_line = (View)findViewById(R.id.view_actionbar_item_notice_line);
        ivReportProblem = (ImageView) findViewById(R.id.iv_report_problem);
        iv_actionbar_notice = (ImageView) findViewById(R.id.iv_actionbar_notice);
        tv_actionbar_notice = (TextView) findViewById(R.id.tv_actionbar_notice);
        re_top_right = (LinearLayout) findViewById(R.id.re_top_right);
        txt_mao_01 = (TextView) findViewById(R.id.txt_mao_01);
        txt_mao_02 = (TextView) findViewById(R.id.txt_mao_02);
        txt_hour = (TextView) findViewById(R.id.txt_hour);
        txt_min = (TextView) findViewById(R.id.txt_min);
        txt_ss = (TextView) findViewById(R.id.txt_ss);
        tv_statue = (TextView) findViewById(R.id.tv_statue);
        view_statue = (View) findViewById(R.id.view_statue);
        ll_online_number = (LinearLayout) findViewById(R.id.ll_online_number);
        tv_online_number = (TextView) findViewById(R.id.tv_online_number);
        iv_online_number = (ImageView) findViewById(R.id.iv_online_number);
        llyt_time = (LinearLayout) findViewById(R.id.llyt_time);
        llyt_time_content = (LinearLayout) findViewById(R.id.llyt_time_content);
        ll_top = (LinearLayout) findViewById(R.id.ll_top);
        img_back = (ImageView) findViewById(R.id.img_back);
        llyt_back = (LinearLayout) findViewById(R.id.llyt_back);
    }
    private void initData() {

    }
    /**
     * One click listener and one checked-change listener are shared by all controls, so the host
     * must tell them apart by view id; plain views get clicks, check boxes get checked changes.
     */
    public void initOnClick(View.OnClickListener onClickListener,CompoundButton.OnCheckedChangeListener checkedChangeListener){
        txt_class_begin.setOnClickListener(onClickListener);//开始上下课
        llyt_back.setOnClickListener(onClickListener);
        flipCamera.setOnClickListener(onClickListener);//翻转镜头
        llyt_time.setOnClickListener(onClickListener);

        cb_choose_photo.setOnCheckedChangeListener(checkedChangeListener);
        cb_control.setOnCheckedChangeListener(checkedChangeListener);
        cb_setting.setOnCheckedChangeListener(checkedChangeListener);
        cb_file_person_media_list.setOnCheckedChangeListener(checkedChangeListener);
        cb_tool_case.setOnCheckedChangeListener(checkedChangeListener);
        cb_member_list.setOnCheckedChangeListener(checkedChangeListener);

        cb_speed_mode.setOnCheckedChangeListener(checkedChangeListener);
        txt_go_big_class.setOnClickListener(onClickListener);
        txt_list.setOnClickListener(onClickListener);
        txt_disband.setOnClickListener(onClickListener); // 解散
        ivReportProblem.setOnClickListener(onClickListener);
        rl_hand_up.setOnClickListener(onClickListener);
        eye_protection.setOnCheckedChangeListener(checkedChangeListener);
        share.setOnCheckedChangeListener(checkedChangeListener);
        playBackList.setOnClickListener(onClickListener);

        ll_action_bar_item_notice.setOnClickListener(onClickListener);

    }
    /**
     * Pads to at least two digits: 5 becomes "05", while 123 stays "123".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("00");
    /**
     * Builds the string from whatever the three fields currently show, e.g. "01:02:03", so it
     * reflects the last countdown tick or updateTime call.
     */
    public String getTimeString(){
        return new StringBuffer().append(txt_hour.getText().toString()).append(":").
                append(txt_min.getText().toString() ).append(":").append(txt_ss.getText()).
                toString();
    }

    /**
     * 距上课开始的倒计时
     */
    private CountDownTimer countdownToClass;
    /**
     * cur must be in the same unit as RoomInfo starttime; the difference is treated as seconds and
     * multiplied by 1000 for the timer. If start time has passed, the duration is not positive and
     * Android's CountDownTimer finishes without ticking.
     */
    public void onStartNoInClassTime(long cur) {
        long remainedSecs = RoomInfo.getInstance().starttime - cur;
        // A running countdown is cancelled before being replaced so two timers never write the
        // same text fields.
        if (countdownToClass != null) {
            countdownToClass.cancel();
            countdownToClass.onFinish();
            countdownToClass = null;
        }
        txt_hour.setVisibility(View.VISIBLE);
        txt_min.setVisibility(View.VISIBLE);
        txt_mao_01.setVisibility(View.VISIBLE);
        txt_mao_02.setVisibility(View.VISIBLE);

        txt_ss.setVisibility(View.VISIBLE);
        countdownToClass = new CountDownTimer(remainedSecs * 1000,
                1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Splits remaining seconds into days, hours, minutes and seconds; for 90061
                // seconds left: total 90061, a 1501, b 25, d 1, then s 1, f 1, g 1, shown as
                // "01:01:01" with a day count of 1.
                long total = millisUntilFinished / 1000;
                long a = total / 60;
                long b = a / 60;
                long d = b / 24;

                long s;
                long f;
                long g;
                if (d > 0) {
                    s = total - (a * 60);
                    f = a - (b * 60);
                    g = b - (d * 24);
                } else {
                    s = total - (a * 60);
                    f = a - (b * 60);
                    g = b - (d * 24);
                }

                String ssds = decimalFormat.format(g);
                String ff = decimalFormat.format(f);
                String sed = decimalFormat.format(s);
                txt_hour.setText(ssds);
                txt_min.setText(ff);
                txt_ss.setText(sed);
                // On tablets the status shows the countdown label, plus the day count only when at
                // least one full day remains; on phones it is cleared.
                tv_statue.setText(Tools.isPad(mContext) ? mContext.getString(R.string.tk_countdown_to_class) + ((d > 0) ? mContext.getString(R.string.tk_countdown_to_class_in_day, String.valueOf(d)) : "") : "");
            }

            @Override
            public void onFinish() {
            }
        };
        // Ticks about once per second until the class start time.
        countdownToClass.start();

    }
    /**
     * 停止计时
     */
    public void onStopTime(){
        // After stopping, the digits keep their last values until updateTime or a new countdown
        // writes them.
        if (countdownToClass != null) {
            countdownToClass.cancel();
            countdownToClass.onFinish();
            countdownToClass = null;
        }
    }
    /**
     * For roles 0 and 4 sharing hides the file list, and for role 0 also the tool case and, when
     * room type is not 0, the control button; opening sharing hides them and closing shows them
     * again. Any other role goes to onImageUpload with the flag inverted, so sharing hides the
     * upload button.
     */
    public void onShareScreenTabbarUi(boolean isOpen) {
        if (TKRoomManager.getInstance().getMySelf().role == 0
                || TKRoomManager.getInstance().getMySelf().role == 4) {
            if (RoomInfo.getInstance().getRoomType() != 0) {
                if (TKRoomManager.getInstance().getMySelf().role == 0) {
                    cb_control.setVisibility(isOpen ? View.GONE : View.VISIBLE);
                }
            }
            if (TKRoomManager.getInstance().getMySelf().role == 0) {
                cb_tool_case.setVisibility(isOpen ? View.GONE : View.VISIBLE);
            }
            cb_file_person_media_list.setVisibility(isOpen ? View.GONE : View.VISIBLE);
        } else {
            onImageUpload(!isOpen);
        }

    }
    public void onImageUpload(boolean isShow) {
        // Only role 2 is affected; every other role returns with the button left as is.
        if (TKRoomManager.getInstance().getMySelf().role != 2) return;
        View view = cb_choose_photo;
        // Visibility is set from isShow first and then can only be forced to GONE, so isShow false
        // always hides. A "canupload" property overrides the room setting: if present and not true
        // per Tools.isTure it hides the button; if absent, the RoomControler upload setting
        // decides.
        view.setVisibility(isShow? View.VISIBLE : View.GONE);
        if (TKRoomManager.getInstance().getMySelf().properties.containsKey("canupload")) {
            if (!Tools.isTure(TKRoomManager.getInstance().getMySelf().properties.get("canupload"))) {
                view.setVisibility(View.GONE);
            }
        } else if (!RoomControler.isShowUploadImageCourse() || TKRoomManager.getInstance().getMySelf().role == 6) {
            view.setVisibility(View.GONE);
        }
    }
    /**
     * isReset writes "00" to all three fields. Otherwise localTime is taken as elapsed seconds and
     * hours are not wrapped into days: 3725 gives a 62, b 1, so "01:02:05", and 360000 seconds
     * gives "100" hours.
     */
    public void updateTime(boolean isReset) {
        if (isReset) {
            txt_hour.setText("00");
            txt_min.setText("00");
            txt_ss.setText("00");
        } else {
            long localTime = RoomOperation.localTime;
            long a = localTime / 60;
            long b = a / 60;

            long s = localTime - (a * 60);
            long f = a - (b * 60);
            long g = b ;
            String ssds = decimalFormat.format(g);
            String ff = decimalFormat.format(f);
            String sed = decimalFormat.format(s);
            txt_hour.setText(ssds);
            txt_min.setText(ff);
            txt_ss.setText(sed);
        }
    }
    public RelativeLayout.LayoutParams getTitleBarLayoutParams(){
        // The cast needs this view's parent to be a RelativeLayout; with another parent it throws
        // ClassCastException.
        return (RelativeLayout.LayoutParams)getLayoutParams();
    }

    /**
     * 隐藏或恢复工具箱按钮
     */
    public void hideToolView(boolean b){
        // The tag records that this method hid the button, so restoring re-shows only a button
        // that was visible before hiding. If it was already gone, no tag is set and restore leaves
        // it gone.
        if (b) {
            if(cb_tool_case.getVisibility() == View.VISIBLE){
                cb_tool_case.setTag(true);
                cb_tool_case.setVisibility(View.GONE);
            }
        }else {
            if(cb_tool_case.getTag()!=null){
                cb_tool_case.setTag(null);
                cb_tool_case.setVisibility(View.VISIBLE);
            }
        }
    }
}
