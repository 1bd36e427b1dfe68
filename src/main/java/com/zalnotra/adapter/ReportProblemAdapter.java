/*
 * Shows a list of problem entries as rows the user can tick, and keeps two things in step on each
 * tap: the entry's check flag and a shared list of selected question ids. setData must be called
 * before the adapter is attached, because getItemCount and binding read the list directly. The
 * selection list belongs to the caller, so the caller reads the chosen ids from that same list
 * after the user has tapped rows.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnotra.R;
import com.zalnotra.entity.ReportProblemBean;
import com.talmeno.utils.Tools;

import java.util.List;

public class ReportProblemAdapter extends RecyclerView.Adapter<ReportProblemAdapter.MyViewHolder> {

    private Context context;
    private List<ReportProblemBean> list;
    private List<String> selectList;

    public ReportProblemAdapter(Context context) {
        this.context = context;
    }

    /**
     * Both references are kept as given; the click handler writes into selectList, so the caller
     * sees additions and removals without any callback.
     */
    public void setData(List<ReportProblemBean> list, List<String> selectList) {
        this.list = list;
        this.selectList = selectList;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.tvContent.setText(list.get(position).getTitle());
        holder.ivSelect.setSelected(list.get(position).isCheck());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of what the icon shows now, so the icon, the bean
                // flag and selectList all flip together: a tap on a checked row removes its id,
                // and a tap on an unchecked row appends it.
                boolean isCheck = !holder.ivSelect.isSelected();
                holder.ivSelect.setSelected(isCheck);
                list.get(position).setCheck(isCheck);
                if (isCheck) {
                    selectList.add(list.get(position).getQuestionId());
                } else {
                    selectList.remove(list.get(position).getQuestionId());
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Tablets get one row layout and phones another; both layouts must contain tv_content and
        // iv_select for the view holder lookups.
        View view = Tools.isPad(context) ? View.inflate(context, R.layout.tk_item_problem, null) : View.inflate(context, R.layout.tk_item_problem_phone, null);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public final TextView tvContent;
        public final ImageView ivSelect;

        public MyViewHolder(View v) {
            super(v);
            tvContent = (TextView) v.findViewById(R.id.tv_content);
            ivSelect = (ImageView) v.findViewById(R.id.iv_select);
        }
    }
}
