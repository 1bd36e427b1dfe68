/*
 * Shows a class-status description popup centered below a given view, inflating a fresh window
 * from tk_time_statue_desc on each show. The class keeps one lazily created instance, which
 * resetInstance clears. dismiss only hides the current window and keeps it. recycle hides it and
 * drops the reference as well.
 */
package com.zalnotra.toolcase;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.zalnotra.R;
import com.zalnotra.ui.view.BasePopupWindow;

/**
 * Describe:课时状态提示弹窗
 */
public class TimeStatuePopupwindow {
    private View contentView;
    public PopupWindow timeStatuePopupWindow;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile TimeStatuePopupwindow instance;

    private TimeStatuePopupwindow() {
        if (instance != null) {
            throw new RuntimeException("instance is exist!");//防止反射获取
        }
    }

    public static TimeStatuePopupwindow getInstance() {
        if (instance == null) {
            synchronized (TimeStatuePopupwindow.class) {
                if (instance == null) {
                    instance = new TimeStatuePopupwindow();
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
        contentView = mLayoutInflater.inflate(R.layout.tk_time_statue_desc, null);
        timeStatuePopupWindow = new BasePopupWindow(mContext);
        timeStatuePopupWindow.setContentView(contentView);
        timeStatuePopupWindow.setBackgroundDrawable(new BitmapDrawable());
        timeStatuePopupWindow.setFocusable(false);
        timeStatuePopupWindow.setOutsideTouchable(true);
    }

    /**
     * 显示对话框
     *
     * @param mContext
     */
    public void showPopupWindow(Context mContext, View view) {
        // Every show builds a new window; an earlier window still showing is not closed here.
        initPopupWindow(mContext);
        //获取靠齐window的位置，测量window的宽高
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        timeStatuePopupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        //获取viewWid,windoWid
        int viewWid = view.getWidth();
        int windowWid = timeStatuePopupWindow.getContentView().getMeasuredWidth();
        // Puts the popup's center over the view's center. For example, a view 200 px wide and a
        // window 300 px wide give 100 − 150 = −50.
        int offsetX = viewWid / 2 - windowWid / 2;
        if (timeStatuePopupWindow != null) {
            // The 10 px vertical gap is a raw pixel value and is not scaled.
            timeStatuePopupWindow.showAsDropDown(view, offsetX, 10);
        }
    }

    /**
     * Keeps the reference, unlike recycle, so a later dismiss still has the window to check.
     */
    public void dismiss() {
        if (timeStatuePopupWindow != null) {
            if (timeStatuePopupWindow.isShowing()) {
                timeStatuePopupWindow.dismiss();
            }
        }
    }

    /**
     * Nulls the window after hiding it, so dismiss and recycle do nothing until the next show.
     */
    public void recycle() {
        if (timeStatuePopupWindow != null) {
            if (timeStatuePopupWindow.isShowing()) {
                timeStatuePopupWindow.dismiss();
            }
            timeStatuePopupWindow = null;
        }
    }
}
