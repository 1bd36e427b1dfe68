/*
 * Builds a popup of playback records from a PlayBackListBean and leaves playing and closing to a
 * subclass through its two abstract hooks. The constructor wraps the record list for the adapter,
 * shows an empty label when there are no records, sets the width to a third of the screen and
 * sends every dismissal to closePop. ShowPlayBackListPop takes its height and x offset from the
 * anchor and the panel width, so the anchor must already be laid out when it is called.
 */
package com.zalnotra.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnotra.R;
import com.zalnotra.adapter.PlaybackListAdapter;
import com.zalnotra.entity.PlayBackListBean;

import java.util.ArrayList;
import java.util.List;

/** The playback record list, a panel on the right below the playback tool bar. */
public abstract class LiveClassPlayBackListPop extends PopupWindow {
    private final int screenW;
    private final int screenH;
    private final PlaybackListAdapter adapter;

    public LiveClassPlayBackListPop(Context context, PlayBackListBean playBackListBean, int screenW, int screenH) {
        super(context);
        this.screenW = screenW;
        this.screenH = screenH;
        View view = LayoutInflater.from(context).inflate(R.layout.tk_playback_list_pop, null);
        // A null bean or a null record list becomes an empty list, so the adapter never gets null;
        // an ArrayList is passed on as it is, any other list is copied.
        List<PlayBackListBean.RecordlistBean> records = playBackListBean == null ? null : playBackListBean.getRecordlist();
        ArrayList<PlayBackListBean.RecordlistBean> beans = records instanceof ArrayList
                ? (ArrayList<PlayBackListBean.RecordlistBean>) records
                : new ArrayList<PlayBackListBean.RecordlistBean>(records == null ? new ArrayList<PlayBackListBean.RecordlistBean>() : records);
        adapter = new PlaybackListAdapter(context, beans) {
            @Override
            protected void itemClick(int position) {
                // Redraws every row, then hands the tapped position to the subclass.
                notifyDataSetChanged();
                playVideoItem(position);
            }
        };
        RecyclerView list = view.findViewById(R.id.rv_playback_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // The empty label is set once, from the records at construction, and is not updated later.
        view.findViewById(R.id.tv_playback_list_empty).setVisibility(beans.isEmpty() ? View.VISIBLE : View.GONE);
        setContentView(view);
        setWidth(screenW / 3);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.tk_playback_list_bg)));
        setOutsideTouchable(true);
        // Every dismissal, by an outside touch or by closePlayBackListPop, reaches closePop.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                closePop();
            }
        });
    }

    protected abstract void playVideoItem(int item);

    protected abstract void closePop();

    public void ShowPlayBackListPop(View anchor) {
        adapter.notifyDataSetChanged();
        // Fills the screen below the anchor, e.g. screenH 1920 with a 120 px anchor gives 1800.
        setHeight(screenH - anchor.getHeight());
        // The offset is measured from the anchor's left edge, e.g. 1080 - 360 = 720, which puts
        // the panel against the right side when the anchor starts at x 0.
        showAsDropDown(anchor, screenW - getWidth(), 0);
    }

    public void closePlayBackListPop() {
        if (isShowing()) {
            dismiss();
        }
    }
}
