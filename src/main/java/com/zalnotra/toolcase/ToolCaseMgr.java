package com.zalnotra.toolcase;

import android.app.Activity;
import android.view.View;

/**
 * Keeps the classroom the tool popups open in, and opens, moves and closes them for the room's
 * messages and the class state.
 */
public class ToolCaseMgr {
    private static volatile ToolCaseMgr instance;
    private Activity mActivity;
    private View mRootView;

    public static ToolCaseMgr getInstance() {
        if (instance == null) {
            synchronized (ToolCaseMgr.class) {
                if (instance == null) {
                    instance = new ToolCaseMgr();
                }
            }
        }
        return instance;
    }

    /** The classroom the popups open over: its activity and the view they centre on. */
    public void setActivity(Activity activity, View rootView) {
        mActivity = activity;
        mRootView = rootView;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public View getRootView() {
        return mRootView;
    }

    /** Tools opened before class are local only: class begin closes them. */
    public void closePopupWindowWithClassBegin() {
        LayoutPopupWindow.getInstance().dismiss();
    }

    public void onLayoutChanged(int layoutState) {
    }
}
