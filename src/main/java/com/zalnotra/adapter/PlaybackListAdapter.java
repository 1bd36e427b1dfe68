/*
 * Lists recordings and tracks which one is active through each bean's playState. Binding maps
 * state 1 to tk_live_pause and state 2 to tk_play_back_pause, both with the name in color_306fff.
 * Any other state gets the play icon with white text. A row click makes that entry state 1 and
 * every other entry state 3, then hands the position to the subclass's itemClick.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnotra.R;
import com.zalnotra.entity.PlayBackListBean;

import java.util.ArrayList;
import java.util.List;

public abstract class PlaybackListAdapter extends RecyclerView.Adapter<PlaybackListAdapter.MyRecyclerHolder> {
    public Context context;
    /**
     * Holds only the most recently inflated row view.
     */
    private View view;
    public List<PlayBackListBean.RecordlistBean> userList = new ArrayList<PlayBackListBean.RecordlistBean>();

    public class MyRecyclerHolder extends RecyclerView.ViewHolder {
        ConstraintLayout live_adapter_cl;
        ImageView live_adapter_iv;
        TextView live_adapter_name;
        TextView live_adapter_time;

        public MyRecyclerHolder(View itemView) {
            super(itemView);
            live_adapter_cl = (ConstraintLayout) itemView.findViewById(R.id.live_adapter_cl);
            live_adapter_iv = (ImageView) itemView.findViewById(R.id.live_adapter_iv);
            live_adapter_name = (TextView) itemView.findViewById(R.id.live_adapter_name);
            live_adapter_time = (TextView) itemView.findViewById(R.id.live_adapter_time);
        }
    }

    public PlaybackListAdapter(Context context, ArrayList<PlayBackListBean.RecordlistBean> beans) {
        this.context = context;
        // Keeps the caller's list itself, so the playState changes made on click are seen by the
        // caller.
        userList = beans;
    }

    @Override
    public MyRecyclerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(context).inflate(R.layout.play_back_list_adapter, parent, false);
        return new MyRecyclerHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyRecyclerHolder holder, final int position) {

        if (userList.get(position).getPlayState() == 1) {
            holder.live_adapter_iv.setImageResource(R.drawable.tk_live_pause);
            holder.live_adapter_name.setTextColor(context.getResources().getColor(R.color.color_306fff));
        } else if (userList.get(position).getPlayState() == 2) {
            holder.live_adapter_iv.setImageResource(R.drawable.tk_play_back_pause);
            holder.live_adapter_name.setTextColor(context.getResources().getColor(R.color.color_306fff));
        } else {
            holder.live_adapter_iv.setImageResource(R.drawable.tk_live_play);
            holder.live_adapter_name.setTextColor(context.getResources().getColor(R.color.white));
        }

        holder.live_adapter_name.setText(userList.get(position).getRecord_title());
        holder.live_adapter_time.setText(userList.get(position).getDuration_text());


        holder.live_adapter_cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking a row already in state 1 does nothing. Example: with three rows, a
                // click on row 1 gives states 3, 1, 3. No notify call follows the loop, so rows
                // show their new states only when rebound.
                if (userList.get(position).getPlayState() != 1) {
                    for (int i = 0; i < userList.size(); i++) {
                        if (i == position) {
                            userList.get(position).setPlayState(1);
                        } else {
                            userList.get(i).setPlayState(3);
                        }
                    }
                    itemClick(position);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    protected abstract void itemClick(int position);
}
