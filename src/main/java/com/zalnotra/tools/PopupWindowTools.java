package com.zalnotra.tools;

import android.view.View;
import android.widget.Chronometer;
import android.widget.PopupWindow;

public class PopupWindowTools {

    /**
     * Places the window inside view: pctLeft/pctTop (0..1) of the room left beside and below it.
     * A full-screen (notched) layout measures from the view's own left edge on screen.
     */
    public static void movePopupWindow(PopupWindow popupWindow, View view, double pctLeft, double pctTop, boolean isHaiping) {
        if (popupWindow == null || view == null) {
            return;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        View content = popupWindow.getContentView();
        // A width or height set as wrap or match (not positive) falls back to the content view's
        // laid-out size, which is 0 before layout.
        int width = popupWindow.getWidth() > 0 ? popupWindow.getWidth() : (content == null ? 0 : content.getWidth());
        int height = popupWindow.getHeight() > 0 ? popupWindow.getHeight() : (content == null ? 0 : content.getHeight());
        // For example, view 1000 wide, window 200 and pctLeft 0.5 give 400. Without isHaiping the
        // left edge counts from 0 wherever the view sits.
        int left = (isHaiping ? location[0] : 0) + (int) ((view.getWidth() - width) * pctLeft);
        int top = location[1] + (int) ((view.getHeight() - height) * pctTop);
        // -1 keeps the window's current width and height.
        popupWindow.update(left, top, -1, -1);
    }

    /** Moves the (centred) window by an offset. */
    public static void movePopupWindow(PopupWindow popupWindow, int offsetX, int offsetY) {
        if (popupWindow != null) {
            // x and y are read against the gravity the window was shown with, and -1 keeps the
            // size.
            popupWindow.update(offsetX, offsetY, -1, -1);
        }
    }

    /** The elapsed time a chronometer shows ("mm:ss" or "h:mm:ss") in seconds. */
    public static int getChronometerSeconds(Chronometer chronometer) {
        int seconds = 0;
        // For example, "1:02:03" gives (1·60+2)·60+3 = 3723. Any part that isn't a number makes
        // the whole result 0.
        for (String part : chronometer.getText().toString().trim().split(":")) {
            try {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return seconds;
    }
}
