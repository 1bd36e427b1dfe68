/*
 * Stand-in for the Umeng share SDK's ShareBoardConfig (com.umeng.socialize.shareboard): how the share
 * board looks and who hears that it closed.
 */
package com.umeng.socialize.shareboard;

import android.widget.PopupWindow;

/**
 * setMenuItemBackgroundShape, setIndicatorVisibility and setTitleVisibility ignore their arguments
 * here, while in the Umeng SDK they change how the board is drawn.
 */
public class ShareBoardConfig {
    public static final int SHAREBOARD_POSITION_CENTER = 1;
    public static final int SHAREBOARD_POSITION_BOTTOM = 2;
    public static final int BG_SHAPE_CIRCULAR = 1;

    int position = SHAREBOARD_POSITION_BOTTOM;
    boolean cancelVisible = true;
    String cancelText = "Cancel";
    PopupWindow.OnDismissListener dismissListener;

    public ShareBoardConfig setShareboardPostion(int position) {
        this.position = position;
        return this;
    }

    public ShareBoardConfig setMenuItemBackgroundShape(int shape) {
        return this;
    }

    public ShareBoardConfig setCancelButtonVisibility(boolean visible) {
        this.cancelVisible = visible;
        return this;
    }

    public ShareBoardConfig setIndicatorVisibility(boolean visible) {
        return this;
    }

    public ShareBoardConfig setTitleVisibility(boolean visible) {
        return this;
    }

    public ShareBoardConfig setCancelButtonText(String text) {
        this.cancelText = text;
        return this;
    }

    public ShareBoardConfig setOnDismissListener(PopupWindow.OnDismissListener listener) {
        this.dismissListener = listener;
        return this;
    }
}
