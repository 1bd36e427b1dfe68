/*
 * Builds a new, centred, focusable popup on each show, with every room member by nickname in one
 * list and BlackListUtil's blacklisted users in another under a title with their count. A tap on a
 * member hands the row, the list's parent and that user to JoinBlackListViewUtils, which initPop
 * prepares first. Dismissal calls releaseView on the same helper, which pairs it with that
 * initPop. refresh rebuilds only the blacklist half, and only while the popup is up.
 */
package com.zalnotra.viewutils;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.room.RoomUser;
import com.zalnotra.R;
import com.zalnotra.adapter.BlackListAdapter;
import com.zalnotra.room.RoomSession;
import com.zalnotra.utils.BlackListUtil;

import java.util.ArrayList;
import java.util.List;

/** The teacher's chat blacklist: the students (a tap on one offers to put them on or take them off it) over the blacklisted ones. */
public class BlackListPopupWindow {
    private final Activity activity;
    private PopupWindow popupWindow;
    private TextView title;
    private RecyclerView blackList;

    public BlackListPopupWindow(Activity activity) {
        this.activity = activity;
    }

    public void showPopupWindow(View parent) {
        // Drops any popup still open, so only one exists and its dismiss listener runs before the
        // new initPop.
        dismiss();
        View view = LayoutInflater.from(activity).inflate(R.layout.tk_popup_black_list, null);
        title = view.findViewById(R.id.tv_black_list_title);
        blackList = view.findViewById(R.id.rv_black_list);
        blackList.setLayoutManager(new LinearLayoutManager(activity));
        final ListView members = view.findViewById(R.id.lv_black_members);
        // A copy, so the tap positions keep matching these users even if the session's list
        // changes while the popup is open.
        final List<RoomUser> users = new ArrayList<>(RoomSession.getInstance().getMemberList());
        List<String> names = new ArrayList<>();
        for (RoomUser user : users) {
            names.add(user.nickName);
        }
        members.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        JoinBlackListViewUtils.getInstance().initPop(activity, members);
        // The position indexes users directly because names was filled in the same order.
        members.setOnItemClickListener((list, row, position, id) -> JoinBlackListViewUtils.getInstance()
                .showPopViewWithAnchorView(row, (ViewGroup) members.getParent(), position, users.get(position)));
        fill();
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(() -> JoinBlackListViewUtils.getInstance().releaseView());
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /** Shows the blacklisted students again (a member's properties changed). */
    public void refresh() {
        // Needed because title and blackList stay null until the first showPopupWindow.
        if (isShowing()) {
            fill();
        }
    }

    private void fill() {
        RoomSession.getInstance().getMemberList();
        List<RoomUser> black = BlackListUtil.getBlackList();
        // The count follows in full-width brackets, e.g. 3 blacklisted users give the string then
        // "（3）".
        title.setText(activity.getString(R.string.black_list) + "（" + black.size() + "）");
        // A new adapter is made on every fill; it also gets the title view.
        blackList.setAdapter(new BlackListAdapter(activity, black, R.layout.tk_item_black_list, title));
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            popupWindow.dismiss();
        }
    }
}
