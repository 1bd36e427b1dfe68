/*
 * Builds a plain ListView of member nicknames from RoomSession on each show and wraps it in a
 * focusable drop-down below the anchor with the caller's dismiss listener. Only one popup is kept;
 * showing again dismisses the last one first, which runs its listener.
 */
package com.zalnotra.viewutils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velmeren.room.RoomUser;
import com.zalnotra.room.RoomSession;

import java.util.ArrayList;
import java.util.List;

/** The title bar's member list: the other people in the room, by nickname. */
public class MemberListPopupWindowUtils {
    private final Activity activity;
    private PopupWindow popupWindow;

    public MemberListPopupWindowUtils(Activity activity) {
        this.activity = activity;
    }

    public void showPopupWindow(View anchor, PopupWindow.OnDismissListener onDismissListener) {
        List<String> names = new ArrayList<>();
        // A snapshot taken at show time; members who join or leave while it is open are not shown.
        for (RoomUser user : RoomSession.getInstance().getMemberList()) {
            names.add(user.nickName);
        }
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        // Dismissing the earlier popup here calls the listener it was given, before the new one
        // appears.
        dismissPopupWindow();
        popupWindow = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Focusable and outside touchable, so a tap outside the list closes it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(onDismissListener);
        popupWindow.showAsDropDown(anchor);
    }

    public void dismissPopupWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
