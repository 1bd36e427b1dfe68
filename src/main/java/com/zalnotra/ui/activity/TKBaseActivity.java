package com.zalnotra.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talmeno.manage.WBSession;
import com.talmeno.tools.ScreenScale;
import com.talmeno.utils.KeyBoardUtil;
import com.talmeno.utils.NotificationCenter;
import com.talmeno.utils.Tools;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.FullScreenTools;
import com.zalnotra.ui.dialogFragment.ReportProblemDialog;
import com.zalnotra.viewutils.MemberListPopupWindowUtils;

/**
 * Base of the screens shown inside a room: the layout measures the video code reads, the popups
 * the title bar opens, and the way out once the room is left.
 */
public class TKBaseActivity extends AppCompatActivity implements NotificationCenter.NotificationCenterDelegate {
    /** 1 videos beside the whiteboard (a column left of it on a phone, a row above it on a pad), 2/3 videos above or hidden, 5/6 the free layouts. */
    public int mLayoutState = 1;
    /**
     * allMargin and toolBarHeight are pixels from 4/50 dp on a pad and 2/40 dp on a phone. They
     * are set here before subclasses lay out their screens.
     */
    public int allMargin;
    public int toolBarHeight;
    public int heightStatusBar;
    public boolean isHaiping;
    public int mSelectImageType;
    public ReportProblemDialog reportProblemDialog;
    public MemberListPopupWindowUtils memberListPopupWindowUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered here and unregistered in onDestroy.
        FinishActivityManager.getManager().addActivity(this);
        boolean pad = Tools.isPad(this);
        allMargin = KeyBoardUtil.dp2px(this, pad ? 4 : 2);
        toolBarHeight = KeyBoardUtil.dp2px(this, pad ? 50 : 40);
        isHaiping = FullScreenTools.hasNotchInScreen(this);
        heightStatusBar = ScreenScale.getStatusBarHeight();
        memberListPopupWindowUtils = new MemberListPopupWindowUtils(this);
        // Subclasses add their own notification ids. onDestroy removes this observer from all of
        // them.
        NotificationCenter.getInstance().addObserver(this, RoomSession.ROOM_LEAVED);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == RoomSession.ROOM_LEAVED && !isFinishing()) {
            onRoomLeave();
        }
    }

    /** The room has been left: let go of it and close. */
    public void onRoomLeave() {
        // Unregistering first keeps a repeated leave notification from releasing twice.
        NotificationCenter.getInstance().removeObserver(this, RoomSession.ROOM_LEAVED);
        release();
        finish();
    }

    /** Lets go of the whiteboard, the room state and the room manager. */
    public void release() {
        // The whiteboard and room state are let go first. The room manager is destroyed last.
        WBSession.getInstance().onRelease();
        RoomSession.getInstance().resetRoomSession();
        TKRoomManager.getInstance().destroy();
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.getInstance().removeObserver(this);
        FinishActivityManager.getManager().removeActivity(this);
        if (memberListPopupWindowUtils != null) {
            memberListPopupWindowUtils.dismissPopupWindow();
        }
        if (reportProblemDialog != null && reportProblemDialog.isShowing()) {
            reportProblemDialog.dismiss();
        }
        super.onDestroy();
    }
}
