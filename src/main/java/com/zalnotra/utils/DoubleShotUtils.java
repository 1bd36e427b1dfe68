package com.zalnotra.utils;

import android.text.TextUtils;

import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.ui.holder.VideoItemToMany;

/**
 * Sets a user's "publishstate" (0 off the platform, 1 audio, 2 video, 3 both, 4 neither). A user
 * with two cameras (main and vice) has one state for both.
 */
public class DoubleShotUtils {
    private static final DoubleShotUtils instance = new DoubleShotUtils();

    public static DoubleShotUtils getInstance() {
        return instance;
    }

    public void pushNewState(RoomUser user, String toId, int state) {
        TKRoomManager.getInstance().changeUserProperty(user.peerId, toId, "publishstate", state);
    }

    /**
     * Main and vice both write the same "publishstate", since a user has one state for both
     * cameras.
     */
    public void pushNewStateMain(RoomUser user, String toId, int state) {
        pushNewState(user, toId, state);
    }

    public void pushNewStateVice(RoomUser user, String toId, int state) {
        pushNewState(user, toId, state);
    }

    /** The stream id of a tile: the part after ':' of "peerId:streamId", else the vice or main camera. */
    public String getUserId(VideoItemToMany item, boolean vice) {
        // "abc:def" gives "def". Without ':', an empty camera id gives null.
        int index = item.peerid.indexOf(':');
        if (index != -1) {
            return item.peerid.substring(index + 1);
        }
        String camera = vice ? item.tk_vicecamera : item.tk_maincamera;
        return TextUtils.isEmpty(camera) ? null : camera;
    }
}
