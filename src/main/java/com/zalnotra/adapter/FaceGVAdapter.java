/*
 * Shows a fixed grid of 42 face images decoded from the app's "face/" asset folder using the file
 * names in list. Cells below mFacesValueSize show the matching list entry, and the last cell (41)
 * shows the entry at index mFacesValueSize. The cells in between are made invisible, so the last
 * image keeps its place whatever the count. The list must hold at least mFacesValueSize + 1 names.
 */
package com.zalnotra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalnotra.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class FaceGVAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> list;
    private int mFacesValueSize;

    public FaceGVAdapter(List<String> list, Context mContext, int mFacesValueSize) {
        this.list = list;
        this.mContext = mContext;
        this.mFacesValueSize = mFacesValueSize;
    }

    /**
     * Drops the context reference; getView inflates and opens assets through it, so it must not
     * run after this.
     */
    public void clear() {
        mContext = null;
    }

    @Override
    public int getCount() {
        // The cell count is fixed at 42, whatever the list size, so positions run 0 to 41.
        return 42;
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.tk_face_image_wb, null);
            hodler.iv = (ImageView) convertView;
            convertView.setTag(hodler);
        } else {
            hodler = (ViewHodler) convertView.getTag();
        }
        try {
            // With mFacesValueSize 20, cells 0–19 show list[0..19], cells 20–40 are hidden and
            // cell 41 shows list[20].
            if (position < mFacesValueSize) {
                InputStream is = mContext.getAssets().open("face/" + list.get(position));
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                hodler.iv.setImageBitmap(bitmap);
            }
            if (position == 41) {
                InputStream is = mContext.getAssets().open("face/" + list.get(mFacesValueSize));
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                hodler.iv.setImageBitmap(bitmap);
            }

            // Visibility is set on every bind because recycled views keep the state of the cell
            // they showed before.
            if (position >= mFacesValueSize && position < 41) {
                hodler.iv.setVisibility(View.INVISIBLE);
            } else {
                hodler.iv.setVisibility(View.VISIBLE);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    class ViewHodler {
        ImageView iv;
    }

}
