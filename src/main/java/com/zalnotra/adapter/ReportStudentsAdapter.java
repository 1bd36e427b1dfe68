/*
 * Binds report entries as rows that show their checked state with a background colour and a
 * visible tick, with spacing set in code rather than in the layout. Row creation and the data list
 * come from BaseRecyclerViewAdapter; this class only fills in each row.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnotra.R;
import com.zalnotra.entity.ReportProblemBean;
import com.talmeno.utils.KeyBoardUtil;

import java.util.List;

public class ReportStudentsAdapter extends BaseRecyclerViewAdapter<ReportProblemBean> {

    public ReportStudentsAdapter(Context context, List<ReportProblemBean> dataList, int resId) {
        super(context, dataList, resId);

    }

    @Override
    protected void onBindData(RecyclerViewHolder holder, ReportProblemBean datas, int position) {
        // On every bind this sets 19dp of horizontal padding, a 38dp text height and a 4dp left
        // margin; the cast requires tv_content to sit inside a LinearLayout.
        holder.itemView.setPadding(KeyBoardUtil.dp2px(mContext, 19), 0, KeyBoardUtil.dp2px(mContext, 19), 0);
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) holder.getTextView(R.id.tv_content).getLayoutParams();
        linearLayoutParams.height = KeyBoardUtil.dp2px(mContext, 38);
        linearLayoutParams.leftMargin = KeyBoardUtil.dp2px(mContext, 4);
        holder.getTextView(R.id.tv_content).setLayoutParams(linearLayoutParams);
        holder.getTextView(R.id.tv_content).setGravity(Gravity.CENTER_VERTICAL);
        holder.itemView.setBackgroundResource(datas.isCheck() ? R.color.tk_report_stu : R.color.white);
        holder.getTextView(R.id.tv_content).setText(datas.getTitle());
        holder.getImageView(R.id.iv_select).setImageResource(R.drawable.tk_report_stu_select);
        // INVISIBLE rather than GONE keeps the tick's space, so titles stay aligned whether a row
        // is checked or not.
        holder.getImageView(R.id.iv_select).setVisibility(datas.isCheck() ? View.VISIBLE : View.INVISIBLE);
    }
}
