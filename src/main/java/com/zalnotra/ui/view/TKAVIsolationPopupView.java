/*
 * A popup window with two switches, video isolation and audio isolation, shown centred below an
 * anchor view. The constructor inflates and scales the layout, makes it the window content, sets
 * each switch's starting state and visibility from RoomControler, and only then attaches click
 * listeners, because each step uses views found in the first. Tapping a switch icon flips a local
 * flag, swaps the icon and forwards the new value to the registered callback. Dismissing the popup
 * unchecks the checkbox passed in at construction.
 */
package com.zalnotra.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zalnotra.room.RoomControler;
import com.talmeno.utils.TKLog;
import com.zalnotra.R;
import com.talmeno.tools.ScreenScale;

public class TKAVIsolationPopupView extends PopupWindow implements View.OnClickListener{

    private Context mContext;
    private View mView;
    LinearLayout mVideoIsolationLl;
    ImageView mVideoIsolationIv;
    LinearLayout mAudioIsolationLl;
    ImageView mAudioIsolationIv;
    View mLineView;
    /**
     * Local switch states mirrored by the open/close icons; both start false and are only set by
     * initData and onClick.
     */
    private boolean isVideoIsolation;
    private boolean isAudioIsolation;
    /**
     * Checkbox that the dismiss listener unchecks; may be null.
     */
    private CheckBox cb_speed_mode;
    private OnTKAVItemClickListener mItemListener;

    /**
     * initView must run before the other init steps, since they dereference mView and the child
     * views it looks up.
     */
    public TKAVIsolationPopupView(Context context, CheckBox cb_speed_mode) {
        super(context);
        mContext=context;
        this.cb_speed_mode = cb_speed_mode;
        initView();
        initWindowView();
        initData();
        initListener();
    }

    private void initListener() {
        mVideoIsolationIv.setOnClickListener(this);
        mAudioIsolationIv.setOnClickListener(this);
    }

    private void initView() {

        mView = LayoutInflater.from(mContext).inflate(R.layout.tk_layout_av_isolation,null);
        ScreenScale.scaleView(mView);
        mVideoIsolationLl = (LinearLayout) mView.findViewById(R.id.ll_aa_video_isolation);
        mVideoIsolationIv = (ImageView) mView.findViewById(R.id.iv_aa_video_isolation);
        mAudioIsolationLl = (LinearLayout) mView.findViewById(R.id.ll_aa_audio_isolation);
        mAudioIsolationIv = (ImageView) mView.findViewById(R.id.iv_aa_audio_isolation);
        mLineView = (View) mView.findViewById(R.id.view_isolation_line);

    }

    private void initData(){
        // When student video isolation is already on, the video row and divider are hidden;
        // otherwise the row shows with the switch off.
        if (!RoomControler.isStudentVideoIsolation()){
            mVideoIsolationLl.setVisibility(View.VISIBLE);
            isVideoIsolation = false;
            mVideoIsolationIv.setImageResource(R.drawable.tk_allaction_switch_close_icon);
        } else {
            mVideoIsolationLl.setVisibility(View.GONE);
            mLineView.setVisibility(View.GONE);
        }
        // The audio row shows with the switch on only when audio isolation is already on;
        // otherwise the row and divider are hidden.
        if (com.zalnotra.room.RoomControler.isAudioIsolation()){
            mAudioIsolationLl.setVisibility(View.VISIBLE);
            isAudioIsolation = true;
            mAudioIsolationIv.setImageResource(R.drawable.tk_allaction_switch_open_icon);
        } else {
            mAudioIsolationLl.setVisibility(View.GONE);
            mLineView.setVisibility(View.GONE);
        }
        // This check runs last, so it hides the audio row even when audio isolation is on.
        if (com.zalnotra.room.RoomControler.isOnlyShowTeachersAndVideos()){
            mAudioIsolationLl.setVisibility(View.GONE);
            mLineView.setVisibility(View.GONE);
        }
    }

    private void initWindowView() {
        setContentView(mView);
        //设置弹出窗体的高
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可点击
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);

        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Resets the checkbox on every dismiss, whether caused by an outside touch or by
                // code.
                if (cb_speed_mode!=null){
                    cb_speed_mode.setChecked(false);
                }
            }
        });
    }

    public void show(final View parent) {
        //在parent.post中弹出
        parent.post(new Runnable() {
            @Override
            public void run() {
                //获取自身的长宽高
                mView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int mMeNewWidth = mView.getMeasuredWidth();
                TKLog.d("goyw","mView:"+mMeNewWidth+" parent :" + parent.getWidth()/2);
                // Half-width difference, using integer division: a 301-pixel popup under a
                // 100-pixel parent gives 150 - 50 = 100, passed below as an x offset of -100.
                int mxOff = mMeNewWidth/2 - parent.getWidth()/2;
                //在控件下方居中显示
                if (!isShowing()){
                    showAsDropDown(parent,-mxOff,ScreenScale.getScaleValueByHeight(14),Gravity.CENTER);
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Each branch inverts the flag, updates the icon to match and then reports the new value.
        if (v.getId() == R.id.iv_aa_video_isolation){
            if (isVideoIsolation){
                isVideoIsolation = false;
                mVideoIsolationIv.setImageResource(R.drawable.tk_allaction_switch_close_icon);
                setVideoIsolation(false);
            } else {
                isVideoIsolation = true;
                mVideoIsolationIv.setImageResource(R.drawable.tk_allaction_switch_open_icon);
                setVideoIsolation(true);
            }
        } else if (v.getId() == R.id.iv_aa_audio_isolation) {
            if (isAudioIsolation){
                isAudioIsolation = false;
                mAudioIsolationIv.setImageResource(R.drawable.tk_allaction_switch_close_icon);
                setAudioIsolation(false);
            } else {
                isAudioIsolation = true;
                mAudioIsolationIv.setImageResource(R.drawable.tk_allaction_switch_open_icon);
                setAudioIsolation(true);
            }
        }
    }

    /**
     * Without a registered listener, a tap changes only the icon and the flag.
     */
    private void setAudioIsolation(boolean isIsolation) {
        if (mItemListener != null) {
            mItemListener.setAudioIsolation(isIsolation);
        }
    }

    private void setVideoIsolation(boolean isIsolation) {
        if (mItemListener != null) {
            mItemListener.setVideoIsolation(isIsolation);
        }
    }

    public void setTKAVItemClickListener(OnTKAVItemClickListener itemListener) {
        mItemListener = itemListener;
    }

    /**
     * Callback receiving the switch value after each tap; set through setTKAVItemClickListener.
     */
    public interface OnTKAVItemClickListener {
        void setVideoIsolation(boolean isIsolation);
        void setAudioIsolation(boolean isIsolation);
    }
}
