/*
 * Shows a settings menu with three text items below an anchor view, centered on it, and moves its
 * up-arrow toward the side that has room. initWindow builds the window once and stores mContext,
 * contentView and the arrow's layout params in fields. showPopupWindow reuses these and edits the
 * arrow params on each show. Clicking the wifi item hands mView and mContext to
 * NetworkStatusPopupWindow and closes this menu. Every dismissal is forwarded to
 * OnDisMissListener. showPopupWindow must run before a click is handled, because onClick reads the
 * view and context it stored.
 */
package com.zalnotra.toolcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.ui.view.BasePopupWindow;

/**
 * Singleton settings menu shown under an anchor; its window and views are built once per context and reused on
 * later shows.
 */
public class SettingPopupWindow implements View.OnClickListener {
    /**
     * Layout params of the up-arrow, kept so each show can change its alignment rules and margin
     * in place.
     */
    private RelativeLayout.LayoutParams arr;
    private BasePopupWindow settingPop;
    private View contentView;
    /**
     * View passed to the last show, later handed to NetworkStatusPopupWindow on a wifi click.
     */
    private View mView;
    private ImageView upArr;
    private TextView tvSettingWifi;
    private TextView tvSettingAnim;
    private TextView tvSettingBeauty;
    /**
     * Cast to Activity in onClick, so a wifi click needs the context passed to the last show to be
     * an Activity.
     */
    private Context mContext;
    public OnDisMissListener onDisMissListener;
    private static volatile SettingPopupWindow instance;

    public void setOnDisMissListener(OnDisMissListener onDisMissListener) {
        this.onDisMissListener = onDisMissListener;
    }

    private SettingPopupWindow() {
        if (instance != null) {
            throw new RuntimeException("instance is exist!");//防止反射获取
        }
    }

    public static SettingPopupWindow getInstance() {
        if (instance == null) {
            synchronized (SettingPopupWindow.class) {
                if (instance == null) {
                    instance = new SettingPopupWindow();
                }
            }
        }
        return instance;
    }

    private void initWindow() {
        // Builds nothing when no context has been stored yet.
        if (mContext == null) return;
        LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);


        contentView = mLayoutInflater.inflate(R.layout.tk_layout_setting_pop, null);
        ScreenScale.scaleView(contentView,SettingPopupWindow.class.getSimpleName());
        upArr = (ImageView) contentView.findViewById(R.id.up_arr);
        ConstraintLayout tools_lin_root = contentView.findViewById(R.id.tools_lin_root);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tools_lin_root.getLayoutParams();
        // Pulls the tools root up by 10 dp in pixels, for example −30 px at density 3.
        params.topMargin = -(int) (10* ScreenScale.getAndroiodDensity());
        tools_lin_root.setLayoutParams(params);
        tools_lin_root.setPadding(ScreenScale.getScaleValueByWidth(30),0,ScreenScale.getScaleValueByWidth(30),0);
        arr = (RelativeLayout.LayoutParams) upArr.getLayoutParams();
        tvSettingBeauty = contentView.findViewById(R.id.tv_setting_beauty);
        tvSettingAnim = contentView.findViewById(R.id.tv_setting_anim);
        tvSettingWifi = contentView.findViewById(R.id.tv_setting_wifi);
        tvSettingWifi.setOnClickListener(this);
        tvSettingAnim.setOnClickListener(this);
        tvSettingBeauty.setOnClickListener(this);
        settingPop = new BasePopupWindow(mContext);
        // Fixed size, which the centering offset and the arrow-placement test below both read
        // through getWidth.
        settingPop.setWidth(ScreenScale.getScaleValueByWidth(266));
        settingPop.setHeight(ScreenScale.getScaleValueByWidth(75));
        settingPop.setContentView(contentView);
        settingPop.setBackgroundDrawable(new BitmapDrawable());
        settingPop.setFocusable(false);
        settingPop.setOutsideTouchable(true);
    }
    public void showPopupWindow(Context context, View view, View anchor, View rootView, boolean isHaiping) {
        // Inflation happens on the first show and again whenever a different context is passed, so
        // the views are always bound to the current context.
        if (contentView == null || this.mContext != context) {
            this.mContext = context;
            initWindow();
        }
        this.mView = view;
        int measuredWidth = anchor.getMeasuredWidth();
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Both rules are cleared first because arr carries the rules from the previous show, and
        // one alignment rule must be active at a time.
        arr.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        arr.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Compares the space right of the anchor in its parent with half the popup width. For
        // example, parent 1080, anchor right 900 and popup 532 give 180 > 266, which is false, so
        // the arrow is aligned to the right.
        if (((View) anchor.getParent()).getWidth() - anchor.getRight() > settingPop.getWidth()/2) {
           arr.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            arr.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The right margin places the arrow under the anchor's center, plus 20. For example,
            // root 1080, anchor right 900, anchor width 80 and arrow width 24 give 180 + 40 − 12 +
            // 20 = 228.
            arr.setMargins(0, 0, (rootView.getMeasuredWidth() - anchor.getRight()+measuredWidth/2-arr.width/2)+20, 0);
        }
        if (settingPop != null)
            settingPop.showAsDropDown(anchor, -settingPop.getWidth()/2+measuredWidth/2, ScreenScale.getScaleValueByHeight(10));

        // The listener is replaced on each show and fires on any dismissal, including outside
        // taps.
        settingPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(onDisMissListener!=null){
                    onDisMissListener.onDisMiss();
                }
            }
        });

    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the wifi item does anything; the anim and beauty items ignore clicks.
        if (id == R.id.tv_setting_anim) {
        } else if (id == R.id.tv_setting_beauty) {
        } else if (id == R.id.tv_setting_wifi) {
            NetworkStatusPopupWindow.getInstance().setViewAndActivity(mView, (Activity) mContext);
            NetworkStatusPopupWindow.getInstance().showPopupWindow();
            dissmis();
        }
    }

    /**
     * Only hides the window and keeps it, so a later show with the same context reuses the built
     * views.
     */
    public void dissmis() {
        if (settingPop != null && settingPop.isShowing())
            settingPop.dismiss();
    }
    public interface OnDisMissListener {
        public void onDisMiss();
    }
}
