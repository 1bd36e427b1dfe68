/*
 * Binds a row of beauty or animation options in a RecyclerView through BaseRecyclerViewAdapter.
 * Each row either shows a beauty icon with a name or an animation picture loaded by Glide from a
 * URL. The row at SelectPosition is highlighted. Clicks on three views per row are routed to this
 * adapter, which reads the row from the position tag.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;
import com.zalnotra.R;
import com.zalnotra.entity.BeautyAnimBean;

import java.util.List;

public class BeautyAnimAdapter extends BaseRecyclerViewAdapter<BeautyAnimBean> {
    /**
     * Starts at 0, so the first row is highlighted until setSelectPosition is called.
     */
    private int SelectPosition = 0;
    private boolean isBeauty;

    public BeautyAnimAdapter(Context context, List<BeautyAnimBean> data) {
        super(context, data, R.layout.tk_layout_beauty_item);
    }

    @Override
    protected void onBindData(final RecyclerViewHolder holder, BeautyAnimBean beautyAnimBean, final int position) {
        // Each clickable view carries its position because one listener, the adapter itself,
        // serves every row.
        holder.getView(R.id.tk_rl_anim).setTag(position);
        holder.getView(R.id.tk_rl_beauty).setTag(position);
        holder.getView(R.id.tk_iv_download_beauty).setTag(position);
        holder.getView(R.id.tk_rl_beauty).setOnClickListener(this);
        holder.getView(R.id.tk_rl_anim).setOnClickListener(this);
        holder.getView(R.id.tk_iv_download_beauty).setOnClickListener(this);
        // The download icon stays visible until the bean reports it has been downloaded.
        holder.getView(R.id.tk_iv_download_beauty).setVisibility(beautyAnimBean.isDownload() ? View.GONE : View.VISIBLE);
        // Position 0 always uses the beauty layout, even when isBeauty is false. Every other row
        // uses the animation layout, with its picture fetched by Glide.
        if (isBeauty || position == 0) {
            holder.getView(R.id.tk_rl_anim).setVisibility(View.GONE);
            holder.getView(R.id.tk_rl_beauty).setVisibility(View.VISIBLE);
            holder.getTextView(R.id.tv_beauty_name).setText(beautyAnimBean.getBeautyName());
            holder.getImageView(R.id.tk_beauty_ic).setImageResource(beautyAnimBean.getImgResDefault());
        } else {
            holder.getView(R.id.tk_rl_anim).setVisibility(View.VISIBLE);
            holder.getView(R.id.tk_rl_beauty).setVisibility(View.GONE);
            Glide.with(mContext)
                    .load(beautyAnimBean.getImgUrl())
                    .into(holder.getImageView(R.id.tk_ic_anim_bg));
        }
        if (SelectPosition == position) {
            holder.getTextView(R.id.tv_beauty_name).setTextColor(mContext.getResources().getColor(R.color.speaker_frame));
            holder.getImageView(R.id.tk_beauty_ic).setImageResource(beautyAnimBean.getImgResSelect());
            holder.getView(R.id.tk_rl_anim).setBackgroundResource(R.drawable.bg_beauty_select);
        } else {
            holder.getTextView(R.id.tv_beauty_name).setTextColor(mContext.getResources().getColor(R.color.white));
            holder.getView(R.id.tk_beauty_ic).setBackground(null);
            holder.getView(R.id.tk_rl_anim).setBackground(null);
        }
    }

    /**
     * Neither setter redraws the list; the caller has to trigger a refresh for the change to show.
     */
    public void setBeauty(boolean beauty) {
        isBeauty = beauty;
    }

    public void setSelectPosition(int selectPosition) {
        SelectPosition = selectPosition;
    }
}
