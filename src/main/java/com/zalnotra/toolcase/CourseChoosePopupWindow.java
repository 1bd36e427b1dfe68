/*
 * A lazily created singleton that shows a course-choice popup over an anchor view of the given
 * activity. showPopupWindow stores the activity, then initPopupWindow inflates the layout with it,
 * so that order is required. The activity, popup and content view are held in fields until the
 * popup is dismissed or cannot be shown, when release clears them. A popup is also dismissed when
 * its anchor view leaves the window.
 */
package com.zalnotra.toolcase;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.zalnotra.R;

public class CourseChoosePopupWindow {

    private PopupWindow popupWindow;
    private Activity mActivity;
    
    private View contentView;
    /**
     * Volatile so the double-checked locking in getInstance never sees a half-built object.
     */
    private static volatile CourseChoosePopupWindow instance = null;


    /**
     * Blocks building a second object, for example by reflection, while one is registered.
     */
    private CourseChoosePopupWindow() {
        if (instance != null)
            throw new RuntimeException("instance is exist!");
    }

    public static CourseChoosePopupWindow getInstance() {
        if (instance == null) {
            synchronized (CourseChoosePopupWindow.class) {
                if (instance == null)
                    instance = new CourseChoosePopupWindow();
            }
        }

        return instance;
    }

    /**
     * Clears only the static reference, so the next getInstance builds a fresh object.
     */
    public void resetInstance() {
        instance = null;
    }


    /**
     * 初始化课程选择弹窗
     */
    public void initPopupWindow() {
        // The layout is inflated again on every show, while the PopupWindow object is reused until
        // it is dismissed.
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.course_choose_popup, null);
        // Reused until dismissed; the dismiss listener calls release, which nulls it, so the next
        // show builds a new PopupWindow.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    release();
                }
            });
        }
        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(true);
    }

    public void showPopupWindow(Activity activity, View root) {
        contentView = null;
        mActivity = activity;
        // A second call while shown returns without inflating or moving the popup.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        initPopupWindow();
        int[] position = new int[2];
        root.getLocationOnScreen(position);
        int x = position[0];
        int y = position[1];

        int padding_x = root.getMeasuredWidth();
        int padding_y = root.getMeasuredHeight();

        int window_x = popupWindow.getWidth();
        int window_y = popupWindow.getHeight();

        // The popup was built with WRAP_CONTENT (-2) sizes, so a 100-pixel-tall root gives 102
        // here and an offset of 102/4 = 25 after integer division.
        padding_y = padding_y - window_y;
        if (mActivity != null && !mActivity.isFinishing()) {
            popupWindow.showAtLocation(root, Gravity.NO_GRAVITY, 300, y + (padding_y / 4));
            // Captured locally because release may null the field before the anchor detaches.
            final PopupWindow shown = popupWindow;
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Removed first so the listener runs once per show.
                    v.removeOnAttachStateChangeListener(this);
                    if (shown.isShowing()) {
                        shown.dismiss();
                    }
                }
            });
        } else {
            // Clears state when the activity is finishing, so nothing is shown.
            release();
        }
    }

    private void release() {
        popupWindow = null;
        contentView = null;
        mActivity = null;
    }

}
