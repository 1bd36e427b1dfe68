package com.zalnotra.ui.activity;

import android.os.Bundle;

import com.talmeno.tools.ScreenScale;
import com.velmeren.room.RoomUser;

import java.util.LinkedHashMap;

/** The one-to-many classroom: the teacher's video and those of the students on the platform. */
public class OneToManyActivity extends TKClassRoomActivity {
    /** Peer id to whether that video is in the video collection. */
    public LinkedHashMap<String, Boolean> msgVideoCollction = new LinkedHashMap<>();
    /** Height of the whiteboard area the video positions are sent against. */
    public double printHeight;
    public boolean isAudioIsolation;
    /** Width of the classroom. */
    public int wid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wid = ScreenScale.getScreenWidth();
        printHeight = ScreenScale.getScreenHeight() - toolBarHeight;
    }

    @Override
    boolean showsVideoOf(RoomUser user) {
        return user.role == 0 || user.getPublishState() > 0 && user.getPublishState() < 5;
    }

    @Override
    public void setAudioIsolation(boolean isIsolation) {
        isAudioIsolation = isIsolation;
    }
}
