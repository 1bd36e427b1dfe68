/*
 * Shows a 365-dp notice popup with a checkbox and a confirm button, centered horizontally under a
 * given view. The class keeps one lazily created instance. Each show first returns early if a
 * window is already showing; otherwise it rebuilds the window from the layout. The confirm button
 * saves the checkbox state under the "speedmode" key and dismisses the window. Every dismissal, by
 * button or by outside touch, calls the CloseSpeedModeWindow callback that was set through
 * setPopupWindowClick.
 */
package com.zalnotra.toolcase;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalnotra.R;
import com.talmeno.utils.KeyBoardUtil;
import com.zalnotra.ui.view.BasePopupWindow;
import com.zalnotra.utils.SharePreferenceUtil;

public class SpeedModePopupWindow {
    private View contentView;
    public PopupWindow speedModePopupWindow;
    private ConstraintLayout speedModeCl;
    private CheckBox speed_mode_cb;
    private TextView speed_mode_tv_know;
    /**
     * Callback run from the window's dismiss listener; it may be null, in which case dismissal
     * notifies no one.
     */
    private CloseSpeedModeWindow popup_click;

    private static volatile SpeedModePopupWindow instance;
    private SpeedModePopupWindow() {
        if (instance != null) {
            throw new RuntimeException("instance is exist!");//防止反射获取
        }
    }
    public static SpeedModePopupWindow getInstance() {
        if (instance == null) {
            synchronized (SpeedModePopupWindow.class) {
                if (instance == null) {
                    instance = new SpeedModePopupWindow();
                }
            }
        }
        return instance;
    }

    public void resetInstance() {
        instance = null;
    }

    /**
     * 初始化对象
     *
     * @param mContext
     */
    public void initPopupWindow(final Context mContext) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
        contentView = mLayoutInflater.inflate(R.layout.tk_speed_model_pop, null);
        speedModeCl = contentView.findViewById(R.id.speed_mode_cl);
        speed_mode_cb = contentView.findViewById(R.id.speed_mode_cb);
        speed_mode_tv_know = contentView.findViewById(R.id.speed_mode_tv_know);
        speedModePopupWindow = new BasePopupWindow(mContext);
        speedModePopupWindow.setContentView(contentView);
        speedModePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        speedModePopupWindow.setFocusable(false);
        speedModePopupWindow.setOutsideTouchable(true);
        speed_mode_tv_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox state is stored only here, so closing the popup by an outside tap
                // saves nothing.
                SharePreferenceUtil.putBoolean(mContext,"speedmode",speed_mode_cb.isChecked());
                // Calls this class's dismiss, which closes the window and clears the field; the
                // dismiss listener then runs the close callback.
                dismiss();
            }
        });
        speedModeCl.setBackgroundResource(R.drawable.tk_round_423c71);
        speed_mode_tv_know.setBackgroundResource(R.drawable.tk_round_ffdc54);
        speed_mode_cb.setBackgroundResource(R.drawable.tk_speed_model_checkbox);
    }

    /**
     * 显示对话框
     *
     * @param mContext
     */
    public void showPopupWindow(Context mContext, View showVw) {
        // Prevents stacking a second window while one is visible; after dismiss the field is null,
        // so the next call rebuilds.
        if(speedModePopupWindow!=null&&speedModePopupWindow.isShowing()){
            return;
        }
        initPopupWindow(mContext);
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        speedModePopupWindow.setWidth(KeyBoardUtil.dp2px(mContext,365));
        speedModePopupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int windowWidth= showVw.getWidth();
        int speedModePopWindowWidth= KeyBoardUtil.dp2px(mContext,365);
        // Centers the popup on showVw. For example, a view 1000 px wide and a popup 730 px wide
        // give 500 − 365 = 135.
        int offsetX=windowWidth/2-speedModePopWindowWidth/2;
        if(speedModePopupWindow!=null){
            speedModePopupWindow.showAsDropDown(showVw, offsetX, 0);
        }
        if(speedModePopupWindow!=null){
            // Set after showing and fires on every dismissal, whatever caused it.
            speedModePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if(popup_click!=null){
                        popup_click.close_speed_mode_window();
                    }
                }
            });
        }
    }

    public void dismiss() {
        if (speedModePopupWindow != null) {
            if(speedModePopupWindow.isShowing()){
                speedModePopupWindow.dismiss();
            }
            speedModePopupWindow = null;
        }
    }

    public void setPopupWindowClick(CloseSpeedModeWindow click) {
        this.popup_click = click;
    }

    public interface CloseSpeedModeWindow {
        void close_speed_mode_window();
    }
}
