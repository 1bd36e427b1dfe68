/*
 * Lists answer options as checkboxes whose background is chosen from the option name (A–H) or the
 * special ADD and DELETE entries. getView builds or recycles a row, sets its picture and enabled
 * state, and restores its checked state. In single-select mode that state comes from
 * currentSelectPosition; in multi-select mode it comes from each bean's flag. A per-row listener
 * writes user toggles back to currentSelectPosition and the bean, then forwards them to an
 * optional CheckBoxCallBack. Role checks on TKRoomManager's own user decide whether rows can be
 * toggled at all.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talmeno.bean.AnswerBean;
import com.zalnotra.R;
import com.velmeren.room.TKRoomManager;

import java.util.List;

public class AnswerAdapter extends BaseAdapter {

    /**
     * May be null until setData is called. getCount then reports 0, but getItem and getView index
     * the list directly.
     */
    private List<AnswerBean> list;
    /**
     * Holds the measured height of the row most recently returned by getView. This is 0 if that
     * view has not been measured yet.
     */
    private int itemHeight;
    private CheckBoxCallBack callBack;
    private Context activity;
    /**
     * Starts at 0, so in single-select mode row 0 is never force-unchecked until a toggle or
     * clear() changes it. clear() sets it to -1, meaning no row is selected.
     */
    private int currentSelectPosition;
    private boolean isCheckable = true;

    private boolean isSingleSelect = true;

    /**
     * Stores the given list reference itself and redraws, so later changes to that list show up on
     * the next refresh.
     */
    public void setData(List<AnswerBean> data) {
        list = data;
        notifyDataSetChanged();
    }

    public AnswerAdapter(Context activity) {
        this.activity = activity;
    }

    public List<AnswerBean> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    public int getItemHeight() {
        return itemHeight;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup group) {
        ViewHolder viewHolder = null;
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.tk_item_answer, null, false);
            viewHolder = new ViewHolder();
            viewHolder.checkBox = view.findViewById(R.id.checkbox);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        String name = list.get(i).getName();
        // A name that matches no case sets no background. A recycled row then keeps whatever
        // picture it had before.
        switch (name) {
            case "A":
                viewHolder.checkBox.setBackgroundResource(R.drawable.tk_selector_answer_a);
                break;
            case "B":
                viewHolder.checkBox.setBackgroundResource(R.drawable.tk_selector_answer_b);
                break;
            case "C":
                viewHolder.checkBox.setBackgroundResource(R.drawable.tk_selector_answer_c);
                break;
            case "D":
                viewHolder.checkBox.setBackgroundResource(R.drawable.tk_selector_answer_d);
                break;
            case "E":
                viewHolder.checkBox.setBackgroundResource(R.drawable.tk_selector_answer_e);
                break;
            case "F":
                viewHolder.checkBox.setBackgroundResource(R.drawable.tk_selector_answer_f);
                break;
            case "G":
                viewHolder.checkBox.setBackgroundResource(R.drawable.tk_selector_answer_g);
                break;
            case "H":
                viewHolder.checkBox.setBackgroundResource(R.drawable.tk_selector_answer_h);
                break;
            case "ADD":
                viewHolder.checkBox.setBackgroundResource(R.drawable.tk_add_answer);
                break;
            case "DELETE":
                viewHolder.checkBox.setBackgroundResource(R.drawable.tk_delete_answer_black);
                break;
        }
        // The position is stored on the checkbox itself because the listener reads it from the tag
        // rather than from i.
        viewHolder.checkBox.setTag(i);
        // Roles 4 and -1 always get a disabled checkbox; isCheckable only applies to every other
        // role.
        if (TKRoomManager.getInstance().getMySelf().role == 4 || TKRoomManager.getInstance().getMySelf().role == -1) {
            viewHolder.checkBox.setEnabled(false);
        } else {
            viewHolder.checkBox.setEnabled(isCheckable);
        }
        AnswerBean bean = list.get(i);
        if (bean != null) {
            if (!bean.getName().equals("ADD") && !bean.getName().equals("DELETE")) {
                // In single-select mode rows other than the selected one are unchecked, but the
                // selected row is left as it is and never set to checked here. Example: with
                // currentSelectPosition 2, rows 0 and 1 are unchecked and row 2 keeps its state.
                if (isSingleSelect) {
                    if (currentSelectPosition != i) {
                        viewHolder.checkBox.setChecked(false);
                    }
                } else {
                    // In multi-select mode each row simply mirrors its bean's stored flag.
                    if (bean.isChecked()) {
                        viewHolder.checkBox.setChecked(true);
                    } else {
                        viewHolder.checkBox.setChecked(false);
                    }
                }
            }
        }

        // A new listener is attached on every bind, replacing the one the recycled checkbox had.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggles made while the local role is 4 are ignored entirely, so neither the
                // beans nor the callback see them.
                if (TKRoomManager.getInstance().getMySelf().role != 4) {
                    int position = (int) buttonView.getTag();
                    // Only a check moves the selection; an uncheck leaves currentSelectPosition
                    // pointing at the same row.
                    if (isChecked) {
                        currentSelectPosition = position;
                    }
                    AnswerBean bean = list.get(position);
                    // ADD and DELETE keep no checked state, but their toggles still reach the
                    // callback below.
                    if (!bean.getName().equals("ADD") && !bean.getName().equals("DELETE")) {
                        bean.setChecked(isChecked);
                    }
                    if (callBack != null) {
                        callBack.checkedChangeCallBack(buttonView, isChecked);
                    }
                }
            }
        });
        itemHeight = view.getMeasuredHeight();
        return view;
    }

    public void setCallBack(CheckBoxCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Does not redraw; the new mode applies from the next getView call.
     */
    public void setSingleSelect(boolean singleSelect) {
        isSingleSelect = singleSelect;
    }

    class ViewHolder {
        private CheckBox checkBox;
    }

    public void setCheckable(boolean checkable) {
        isCheckable = checkable;
        notifyDataSetChanged();
    }

    /**
     * Sets no row as selected, so in single-select mode the next bind unchecks every option row.
     * It does not reset the beans' flags and does not redraw.
     */
    public void clear() {
        currentSelectPosition = -1;
    }

    public interface CheckBoxCallBack {
        void checkedChangeCallBack(CompoundButton buttonView, boolean isChecked);
    }
}
