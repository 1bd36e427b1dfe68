package com.zalnotra.toolcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.adapter.BlackListAdapter;
import com.zalnotra.adapter.RecyclerViewHolder;
import com.talmeno.utils.NotificationCenter;
import com.talmeno.utils.Tools;
import com.zalnotra.viewutils.JoinBlackListViewUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BlackListTest extends TwoClientRoom {
    private NotificationCenter.NotificationCenterDelegate propertyChanged;

    @Test
    public void teacherPutsAStudentOnTheBlacklistFromTheMemberListAndTakesThemOffFromTheBlacklist() {
        join("1001", 0, 2);
        RoomUser student = TKRoomManager.getInstance().getUser(otherUser().peerId);
        final Boolean[] blacklisted = {null};
        propertyChanged = (id, args) -> {
            if (args[0] == student && ((Map<?, ?>) args[1]).containsKey("inblacklist")) {
                blacklisted[0] = Tools.isTure(((Map<?, ?>) args[1]).get("inblacklist"));
            }
        };
        NotificationCenter.getInstance().addObserver(propertyChanged, 7);
        FrameLayout listParent = new FrameLayout(activity);
        ListView members = new ListView(activity);
        members.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{student.nickName}));
        listParent.addView(members);
        root.addView(listParent);
        waitFor(() -> members.getChildCount() == 1);

        JoinBlackListViewUtils.getInstance().initPop(activity, members);
        JoinBlackListViewUtils.getInstance().showPopViewWithAnchorView(members.getChildAt(0), listParent, 0, student);
        assertTrue(JoinBlackListViewUtils.getInstance().isShowing());
        TextView join = listParent.findViewById(R.id.tv_join_black_list);
        join.performClick();
        waitFor(() -> blacklisted[0] == Boolean.TRUE);
        assertFalse(JoinBlackListViewUtils.getInstance().isShowing());

        List<RoomUser> blacklist = new ArrayList<>();
        blacklist.add(student);
        TextView title = new TextView(activity);
        BlackListAdapter adapter = new BlackListAdapter(activity, blacklist, R.layout.tk_item_black_list, title);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertEquals("Student", row.getTextView(R.id.tv_black_student_name).getText().toString());
        row.getImageView(R.id.iv_black_student_speak).performClick();
        waitFor(() -> blacklisted[0] == Boolean.FALSE);
        assertEquals(activity.getString(R.string.black_list) + "（0）", title.getText().toString());
        assertTrue(blacklist.isEmpty());
    }

    @After
    public void stopListening() {
        NotificationCenter.getInstance().removeObserver(propertyChanged);
    }
}
