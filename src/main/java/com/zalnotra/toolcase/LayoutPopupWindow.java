/*
 * Shows a drop-down list of layout names and keeps the chosen layout number in one shared
 * instance. Picking an item stores the number, tells ToolCaseMgr, logs a statistics event, calls
 * the listener, then closes the list. setLayoutState can also be called directly when the layout
 * changes elsewhere. isShowing and dismiss act on the most recently created popup.
 */
package com.zalnotra.toolcase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalnotra.R;
import com.zalnotra.TkStatisticsManager;

/**
 * The classroom layout chooser. layoutState is the layout in use (1 the default); the tool popups
 * read it to hide themselves in the layouts that cover the whiteboard.
 */
public class LayoutPopupWindow {
    /**
     * volatile together with the double check below means the instance is created once, on first
     * use, even when several threads ask at the same time.
     */
    private static volatile LayoutPopupWindow instance;
    /**
     * 1-based, while list positions are 0-based, hence the plus and minus one below.
     */
    public int layoutState = 1;
    private PopupWindow popupWindow;
    private OnSelectLayoutListener onSelectLayoutListener;

    public interface OnSelectLayoutListener {
        void onSelectLayout(int layoutState);
    }

    public static LayoutPopupWindow getInstance() {
        if (instance == null) {
            synchronized (LayoutPopupWindow.class) {
                if (instance == null) {
                    instance = new LayoutPopupWindow();
                }
            }
        }
        return instance;
    }

    public void setOnSelectLayoutListener(OnSelectLayoutListener listener) {
        this.onSelectLayoutListener = listener;
    }

    /** The layout changed (chosen here or by a room message): the tool popups follow it. */
    public void setLayoutState(int layoutState) {
        // Stored before ToolCaseMgr is told, so the popups can read the new layoutState while they
        // react.
        this.layoutState = layoutState;
        ToolCaseMgr.getInstance().onLayoutChanged(layoutState);
    }

    /** Lists the layouts (item n is layout state n + 1) under the anchor. */
    public void showPopupWindow(Context context, View anchor) {
        // Each call inflates a fresh view and builds a new PopupWindow that replaces the stored
        // one, so dismiss and isShowing see only the latest.
        View contentView = LayoutInflater.from(context).inflate(R.layout.tk_layout_choose_pop, null);
        ListView listView = contentView.findViewById(R.id.lv_layout_choose);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice,
                context.getResources().getStringArray(R.array.tk_layout_names)));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Example: layoutState 3 checks the row at position 2.
        listView.setItemChecked(layoutState - 1, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setLayoutState(position + 1);
                // Statistics receive the layout's display name, taken from the adapter at that
                // position.
                TkStatisticsManager.getInstance().onEventVideoLayout(String.valueOf(parent.getItemAtPosition(position)));
                if (onSelectLayoutListener != null) {
                    // The listener gets the same number that was just stored.
                    onSelectLayoutListener.onSelectLayout(position + 1);
                }
                dismiss();
            }
        });
        // Created focusable; together with setOutsideTouchable, a touch outside the list closes
        // it.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
    }

    public boolean isShowing() {
        // False before the first showPopupWindow call, when no popup exists yet.
        return popupWindow != null && popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
