package com.zalnotra.ui.activity;

import com.velmeren.room.RoomUser;

/** The one-to-one classroom: the teacher's and the student's video beside the whiteboard. */
public class OneToOneActivity extends TKClassRoomActivity {

    @Override
    boolean showsVideoOf(RoomUser user) {
        // The teacher and students are shown whatever they publish. Other roles get no tile.
        return user.role == 0 || user.role == 2;
    }
}
