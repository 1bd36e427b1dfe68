/*
 * Shows blacklisted room users with their nickname and device type. Tapping a row's speak icon
 * takes that user off the blacklist. Removal updates the local list, tells the room that the
 * user's "inblacklist" property is now false, and rewrites the title with the new count.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnotra.R;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.HashMap;
import java.util.List;

public class BlackListAdapter extends BaseRecyclerViewAdapter<RoomUser> {
    /**
     * The same list object is passed to the base class, so removing from it here also removes the
     * row that is displayed.
     */
    private List<RoomUser> data;
    private TextView title;
    private TextView studentEquipment;
    private Context context;
    private TextView studentName;
    private ImageView studentSpeak;

    public BlackListAdapter(Context context, List data, int resLayoutId, TextView title) {
        super(context, data, resLayoutId);
        this.data = data;
        this.title = title;
        this.context = context;
    }

    @Override
    protected void onBindData(final RecyclerViewHolder holder, final RoomUser bean, final int position) {
        // These fields are overwritten on every bind, so they only refer to the views of the row
        // bound last.
        studentName = holder.getTextView(R.id.tv_black_student_name);
        studentEquipment = holder.getTextView(R.id.tv_black_student_equipment);
        studentSpeak = holder.getImageView(R.id.iv_black_student_speak);
        studentName.setText(bean.nickName);
        // The device text is set only when the key exists. Otherwise a recycled row keeps the text
        // of the user it showed before.
        if (bean.properties.containsKey("devicetype")) {
            boolean isStringType = bean.properties.get("devicetype") instanceof String;
            String devicetype = (String) bean.properties.get("devicetype");
            studentEquipment.setText(devicetype);
        }

        studentSpeak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured when the row is bound, so it is only valid until the
                // list changes and the rows are bound again.
                romoveBlackList(bean, position);
            }
        });


    }

    /**
     * Removes the row, redraws, and sends the property change to "__allSuperUsers" with the
     * nickname included. The title count is then updated from the list's new size; for example,
     * with 3 users, removing one sets the title to the black_list string followed by "（2）".
     */
    public void romoveBlackList(RoomUser roomUser, int position) {
        data.remove(position);
        notifyDataSetChanged();
        HashMap<String, Object> map = new HashMap<>();
        map.put("inblacklist", false);
        map.put("nickname", roomUser.nickName);

        TKRoomManager.getInstance().changeUserProperty(roomUser.peerId, "__allSuperUsers", map);
        title.setText(context.getString(R.string.black_list) + "（" + data.size() + "）");
    }
}
