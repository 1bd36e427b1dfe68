/*
 * Wraps PopupWindow so both show calls first check that the owning activity is still alive, and
 * skip showing if it is not. Callers need no checks of their own.
 */
package com.zalnotra.ui.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * The app's popup window: it is not shown over an activity that is finishing or gone.
 */
public class BasePopupWindow extends PopupWindow {
    private final Context mContext;

    public BasePopupWindow(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * A context that is not an Activity always allows showing.
     */
    private boolean canShow() {
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        // When the activity is finishing or destroyed the call does nothing, with no error and no
        // callback.
        if (canShow()) {
            super.showAsDropDown(anchor, xoff, yoff, gravity);
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (canShow()) {
            super.showAtLocation(parent, gravity, x, y);
        }
    }
}
