/*
 * Binds each red packet record's user name, packet count and creation time to a row.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.view.View;

import com.zalnotra.R;
import com.zalnotra.entity.RedpacketRecordBean;
import com.zalnotra.utils.DataUtil;

import java.util.List;

public class RedpacketRecordAdapter extends BaseRecyclerViewAdapter<RedpacketRecordBean>{


    public RedpacketRecordAdapter(Context context, List<RedpacketRecordBean> datas, int layoutId) {
        super(context, datas, layoutId);
    }

    @Override
    protected void onBindData(RecyclerViewHolder holder, RedpacketRecordBean bean, int position) {
        holder.getTextView(R.id.tk_redpacket_user).setText(bean.getUserName());
        // The count is followed directly by the tk_piece string, with no space in between.
        holder.getTextView(R.id.tk_redpacket_number).setText(bean.getPacketNum()+mContext.getString(R.string.tk_piece));
        // DataUtil formats getCreatTime() with the MM-dd HH:mm pattern.
        holder.getTextView(R.id.tk_redpacket_time).setText(DataUtil.onFormatDate("MM-dd HH:mm",bean.getCreatTime()));

        // view_line1 shows only on the last row. With a single record, row 0 shows it.
        holder.getView(R.id.view_line1).setVisibility(position==getItemCount()-1 ? View.VISIBLE :View.GONE);
    }
}
