/*
 * Shows a small tip popup beside an anchor view, rebuilt from the tk_rase_hand_tip_pop layout on
 * every show. The class keeps one lazily created instance, which resetInstance clears so the next
 * getInstance builds a new one. showPopupWindow calls initPopupWindow, measures the content and
 * uses its natural size to place the window to the left of the anchor. dismiss hides the window
 * and drops its reference, and the next show rebuilds it.
 */
package com.zalnotra.toolcase;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.zalnotra.R;
import com.zalnotra.ui.view.BasePopupWindow;

public class RaseHandTipPopWindow {
    private View contentView;
    public PopupWindow raseHandTipPopWindow;

    private static RaseHandTipPopWindow instance;
    /**
     * Throws when an instance already exists, so a second object cannot be made once getInstance
     * has run.
     */
    private RaseHandTipPopWindow() {
        if (instance != null) {
            throw new RuntimeException("instance is exist!");//防止反射获取
        }
    }
    public static RaseHandTipPopWindow getInstance() {
        if (instance == null) {
            synchronized (RaseHandTipPopWindow.class) {
                if (instance == null) {
                    instance = new RaseHandTipPopWindow();
                }
            }
        }
        return instance;
    }

    /**
     * Only clears the static reference; a window this object is still showing is left as it is.
     */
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
        contentView = mLayoutInflater.inflate(R.layout.tk_rase_hand_tip_pop, null);
        raseHandTipPopWindow = new BasePopupWindow(mContext);
        raseHandTipPopWindow.setContentView(contentView);
        raseHandTipPopWindow.setBackgroundDrawable(new BitmapDrawable());
        // Focus stays with the window underneath, while outside touches are enabled so a tap
        // outside the popup can close it.
        raseHandTipPopWindow.setFocusable(false);
        raseHandTipPopWindow.setOutsideTouchable(true);
    }

    /**
     * 显示对话框
     *
     * @param mContext
     */
    public void showPopupWindow(Context mContext, View chat_layout) {
        initPopupWindow(mContext);
        // UNSPECIFIED lets the content report its natural size, which the offsets below depend on.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        raseHandTipPopWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        //默认宽高
        raseHandTipPopWindow.setHeight(20+chat_layout.getHeight());

        int measuredWidth = contentView.getMeasuredWidth();
        int measuredHeight = contentView.getMeasuredHeight();

        int chatHeight = chat_layout.getMeasuredHeight();
        int[] location = new int[2];
        chat_layout.getLocationOnScreen(location);
        // The x offset puts the popup's right edge 10 px left of the anchor; the y offset lifts
        // its top half a content height above the anchor's top. For example, with content 100×40
        // and anchor height 60: x = −110 and y = −60 − 20 = −80.
        raseHandTipPopWindow.showAsDropDown(chat_layout, -measuredWidth - 10,  -chatHeight-measuredHeight/2);
    }

    public void dismiss() {
        if (raseHandTipPopWindow != null) {
            if(raseHandTipPopWindow.isShowing()){
                raseHandTipPopWindow.dismiss();
            }
            // Nulling the field makes a repeated dismiss a no-op.
            raseHandTipPopWindow = null;
        }
    }
}
