package com.zalnotra.ui.activity;

import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.tools.TKToast;

/** The large class: only the teacher's video; the class being over takes the audience out. */
public class LargeClassRoomActivity extends TKClassRoomActivity {

    @Override
    boolean showsVideoOf(RoomUser user) {
        return user.role == 0;
    }

    public void acceptSignalingClassOver() {
        TKToast.showToast(this, R.string.tk_class_over);
        TKRoomManager.getInstance().leaveRoom();
    }
}
