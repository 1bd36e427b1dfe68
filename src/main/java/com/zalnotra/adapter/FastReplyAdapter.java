/*
 * Shows quick-reply strings, one text row each, from a list that this adapter owns. setData
 * replaces the contents of that list with a copy of the given strings and redraws. getView
 * inflates and scales a row only when there is no view to reuse, and caches its text view in the
 * tag.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnotra.R;
import com.talmeno.tools.ScreenScale;

import java.util.ArrayList;
import java.util.List;

public class FastReplyAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Never null. setData copies into it, so later changes to the caller's list do not show until
	 * setData runs again.
	 */
	private List<String> list = new ArrayList<String>();

	public FastReplyAdapter(Context context) {
		this.mContext = context;
	}

	public void setData(List<String> list) {
		// A null argument makes addAll throw after the list has already been cleared.
		this.list.clear();
		this.list.addAll(list);
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return list.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHodler hodler = null;
		if (convertView == null) {
			hodler = new ViewHodler();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.tk_item_fast_reply, null);
			hodler.tv_content = ((TextView)convertView.findViewById(R.id.tv_content));

			// Scaling happens only when the row is inflated, so recycled rows are not scaled a
			// second time.
			ScreenScale.scaleView(convertView,"FastReplyAdapter");
			convertView.setTag(hodler);
		} else {
			hodler = (ViewHodler) convertView.getTag();
		}
		hodler.tv_content.setText(list.get(position));
		return convertView;
	}

	class ViewHodler {
		TextView tv_content;
	}

}
