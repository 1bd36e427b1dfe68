/*
 * Touch listener that turns finger drags into an offset for a popup window. A down records the
 * finger's screen position and the offset so far. Each move adds the finger's travel to that
 * offset, clamps it inside a reference view when type 1 is set, applies it to a showing popup and
 * reports it to the listener. The offset persists across drags, so each drag continues from where
 * the last one ended.
 */
package com.zalnotra.tools;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Drags a popup window with the finger and reports its offset from where the drag started the
 * first time. Type 1 keeps the window inside the given view.
 */
public class MovePopupwindowTouchListener implements View.OnTouchListener {
    private PopupWindow popupWindow;
    private onMoveListener moveListener;
    private View view;
    /**
     * Only 1 turns on clamping, and only when a view has also been set.
     */
    private int type;
    private float downX, downY;
    private int startX, startY;
    private int offsetX, offsetY;

    public interface onMoveListener {
        void onMove(int x, int y);
    }

    public MovePopupwindowTouchListener(PopupWindow popupWindow, Context context) {
        this.popupWindow = popupWindow;
    }

    public void setPopupWindow(PopupWindow popupWindow, Context context) {
        this.popupWindow = popupWindow;
    }

    public void setOnMoveListener(onMoveListener listener) {
        this.moveListener = listener;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setView(View view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                // Starting from the stored offset, not zero, keeps the window from jumping back at
                // the start of each new drag.
                startX = offsetX;
                startY = offsetY;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are screen-based, so moving the window under the finger does not
                // skew the measured travel.
                int x = startX + (int) (event.getRawX() - downX);
                int y = startY + (int) (event.getRawY() - downY);
                if (type == 1 && view != null) {
                    // Half the spare room is the most a centred window can shift either way. E.g.
                    // a view 1000 wide and v 200 wide give x within -400..400; a v wider than the
                    // view gives 0.
                    int maxX = Math.max(0, (view.getWidth() - v.getWidth()) / 2);
                    int maxY = Math.max(0, (view.getHeight() - v.getHeight()) / 2);
                    x = Math.max(-maxX, Math.min(maxX, x));
                    y = Math.max(-maxY, Math.min(maxY, y));
                }
                offsetX = x;
                offsetY = y;
                if (popupWindow != null && popupWindow.isShowing()) {
                    PopupWindowTools.movePopupWindow(popupWindow, x, y);
                }
                if (moveListener != null) {
                    moveListener.onMove(x, y);
                }
                return true;
            default:
                // Up, cancel and other actions are not consumed.
                return false;
        }
    }
}
