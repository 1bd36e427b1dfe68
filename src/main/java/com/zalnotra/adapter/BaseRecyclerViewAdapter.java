/*
 * Generic RecyclerView adapter base: a subclass supplies onBindData to fill a RecyclerViewHolder
 * for one item of mData. The adapter keeps the caller's list itself rather than a copy, so changes
 * to it appear once the usual notify calls are made. Click routing has two paths into the one
 * listener: the row listener set in onBindViewHolder, and this adapter's own onClick for tagged
 * child views.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows are inflated from layoutId; when a second layout is set through setmLayoutIds, rows of view
 * type 0 use it. A tap on a row, or on a view a subclass tagged with its position and gave this
 * adapter as click listener, reaches the OnItemClickListener.
 */
public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> implements View.OnClickListener {

    public Context mContext;
    /**
     * The caller's own list, not a copy; null counts as zero items in getItemCount.
     */
    protected List<T> mData;
    private int layoutId;
    /**
     * Alternate layout resource; zero means none has been set.
     */
    private int mLayoutIds;
    private OnItemClickListener onItemClickListener;

    public BaseRecyclerViewAdapter(Context context, List<T> data, int layoutId) {
        this.mContext = context;
        this.mData = data;
        this.layoutId = layoutId;
    }

    public void setmLayoutIds(int layoutId) {
        this.mLayoutIds = layoutId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The default getItemViewType returns 0 for every row, so once mLayoutIds is set it
        // replaces layoutId for all rows unless a subclass overrides getItemViewType.
        int id = viewType == 0 && mLayoutIds != 0 ? mLayoutIds : layoutId;
        return new RecyclerViewHolder(LayoutInflater.from(mContext).inflate(id, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerViewHolder holder, int position) {
        // A new listener is set on each bind and reads the holder's adapter position at click
        // time. A row moved after binding therefore reports its current index, and NO_POSITION is
        // ignored.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(BaseRecyclerViewAdapter.this, v, pos);
                }
            }
        });
        onBindData(holder, mData.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public void onClick(View v) {
        // Serves child views a subclass tagged with an Integer position; views with no tag or
        // another tag type are ignored.
        if (onItemClickListener != null && v.getTag() instanceof Integer) {
            onItemClickListener.onItemClick(this, v, (int) v.getTag());
        }
    }

    protected abstract void onBindData(RecyclerViewHolder holder, T bean, int position);

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.Adapter adapter, View view, int position);
    }
}
