/*
 * Shows rate labels in a list and marks one row through TextView.setSelected, comparing each
 * position with selectPosition.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.widget.TextView;

import com.zalnotra.R;

import java.util.List;

public class RateAdapterList extends BaseRecyclerViewAdapter<String> {

    private int selectPosition = 0;

    public RateAdapterList(Context context, List<String> datas, int layoutId) {

        super(context, datas, layoutId);
    }

    @Override
    protected void onBindData(RecyclerViewHolder holder, String bean, int position) {

        TextView tv = holder.getTextView(R.id.tv_rate);

        tv.setText(bean);
        tv.setSelected(selectPosition == position);
    }

    // 选中
    public void setSelectPosition(int postion) {
        // selectPosition starts at 0, so the first row is selected until this is called. Every row
        // is then rebound.
        selectPosition = postion;
        notifyDataSetChanged();
    }


}
