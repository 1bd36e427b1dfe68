package com.talmeno.custom;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

public class SoftKeyBoardListenerWb {

    /** The soft keyboard counts as shown when it covers more than a quarter of the window. */
    public static boolean isSoftShowing(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        int screenHeight = decor.getRootView().getHeight();
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        // Integer division: a 2000 px window seen to bottom 1400 leaves 600, which is more than
        // 500, so the keyboard counts as shown.
        return screenHeight - visible.bottom > screenHeight / 4;
    }
}
