/*
 * Finds room members whose "inblacklist" property is true. It also applies the blacklist state to
 * the local user: the value is saved in preferences under the user's peerId, copied into the
 * user's properties and a static flag, and reflected in the chat prompt text.
 */
package com.zalnotra.utils;

import android.app.Activity;
import android.widget.TextView;

import com.zalnotra.R;
import com.zalnotra.room.RoomSession;
import com.talmeno.utils.Tools;
import com.zalnotra.viewutils.InputWindowPop;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.List;

public class BlackListUtil {
    /**
     * Holds the value last applied by setBlackList.
     */
    public static boolean ISBLACKLISTT;

    /**
     * Uses the same test as getBlackList, so the count always equals getBlackList().size().
     */
    public static int getBlackListSize() {
        int count = 0;
        for (int i = 0; i < RoomSession.memberList.size(); i++) {
            RoomUser member = RoomSession.memberList.get(i);
            if (member.properties.containsKey("inblacklist") && Tools.isTure(member.properties.get("inblacklist"))) {
                count++;
            }
        }
        return count;
    }

    public static List<RoomUser> getBlackList() {
        List<RoomUser> tempList = new ArrayList<>();
        for (int i = 0; i < RoomSession.memberList.size(); i++) {
            RoomUser member = RoomSession.memberList.get(i);
            if (member.properties.containsKey("inblacklist") && Tools.isTure(member.properties.get("inblacklist"))) {
                tempList.add(member);
            }
        }
        return tempList;
    }

    public static void setBlackList(Activity activity, boolean isBlackList, TextView mTextView, InputWindowPop mInputWindowPop) {
        // Only roles 2 and 98 are handled; for any other role nothing is saved or changed.
        if (TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 98) {
            SharePreferencesHelper.put(activity, TKRoomManager.getInstance().getMySelf().peerId, isBlackList);
            TKRoomManager.getInstance().getMySelf().properties.put("inblacklist", isBlackList);
            ISBLACKLISTT = isBlackList;
            // When blacklisted, the prompt changes and both input popups of mInputWindowPop are
            // dismissed if it exists.
            if (isBlackList) {
                mTextView.setText(activity.getString(R.string.no_say_something));
                if (mInputWindowPop != null) {
                    mInputWindowPop.dismissPopupWindow();
                    mInputWindowPop.dismissInputPopupWindow();
                }
            } else {
                RoomUser roomUser = TKRoomManager.getInstance().getMySelf();
                // When the user is not blacklisted, the "disablechat" property decides which
                // prompt is shown.
                if (roomUser.properties.containsKey("disablechat") && Tools.isTure(roomUser.properties.get("disablechat"))) {
                    mTextView.setText(activity.getString(R.string.popup_title_chat));
                } else {
                    mTextView.setText(activity.getString(R.string.say_something));
                }
            }
        }
    }

    /**
     * The check uses the local user's peerId key, while the clear call takes no key.
     */
    public static void clearBlackListSp(Activity activity) {
        if (SharePreferencesHelper.contains(activity, TKRoomManager.getInstance().getMySelf().peerId)) {
            SharePreferencesHelper.clear(activity);
        }
    }
}
