/*
 * Feeds a list widget from an internal list of AnswerDetailsBean rows, reusing recycled row views.
 * setData replaces the whole list and clear empties it; each is followed by notifyDataSetChanged
 * so the list redraws. setRightOptionString only stores the string, so a new right answer shows
 * only once rows are rebound.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talmeno.bean.AnswerDetailsBean;
import com.zalnotra.R;

import java.util.ArrayList;
import java.util.List;

/** The answer card's details page: each student's name, time and answer, right answers marked. */
public class AnswerDetailsAdapter extends BaseAdapter {
    private final Context context;
    private final List<AnswerDetailsBean> data = new ArrayList<>();
    /**
     * Compared with each answer by exact string equality. It starts empty and must stay non-null,
     * or getView throws.
     */
    private String rightOptionString = "";

    public AnswerDetailsAdapter(Context context) {
        this.context = context;
    }

    public void setRightOptionString(String rightOptionString) {
        this.rightOptionString = rightOptionString;
    }

    /**
     * Copies the given elements, so later changes to the caller's list do not show up; a null list
     * throws.
     */
    public void setData(List<AnswerDetailsBean> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled row is passed in. A recycled row keeps its views, and
            // every field is overwritten below.
            convertView = LayoutInflater.from(context).inflate(R.layout.tk_item_answer_details, parent, false);
        }
        AnswerDetailsBean bean = data.get(position);
        ((TextView) convertView.findViewById(R.id.tv_answer_details_name)).setText(bean.getNickname());
        ((TextView) convertView.findViewById(R.id.tv_answer_details_time)).setText(bean.getTime());
        TextView answer = convertView.findViewById(R.id.tv_answer_details_answer);
        answer.setText(bean.getAnswer());
        // Selected marks a correct answer. For example, right string "AB" selects the answer "AB"
        // but not "BA" or "A", since the match is exact and order-sensitive.
        answer.setSelected(rightOptionString.equals(bean.getAnswer()));
        return convertView;
    }
}
