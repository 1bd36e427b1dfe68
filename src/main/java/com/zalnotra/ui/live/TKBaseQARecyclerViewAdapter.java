package com.zalnotra.ui.live;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** RecyclerView adapter over a list the Q&A tabs hand in; setData redraws the rows. */
public abstract class TKBaseQARecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> dataList = new ArrayList<>();

    public void setData(List<T> list) {
        // Keeps the caller's list, not a copy, and accepts null, which counts as zero rows.
        dataList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }
}
