/*
 * Shows one image per URL string, loading each one through Glide. The constructor wraps every URL
 * in a Picture, and getView reuses item views through a ViewHolder stored in the view's tag.
 */
package com.zalnotra.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalnotra.R;

import java.util.ArrayList;
import java.util.List;

public class SendGiftAdapter extends BaseAdapter {

    /**
     * Holds one image URL; the adapter's items are these wrappers, so getItem returns a Picture,
     * not the string.
     */
    class Picture {

        private String image_url;

        public Picture(String image_url) {
            this.image_url = image_url;
        }

        public String getImageUrl() {
            return image_url;
        }
    }

    class ViewHolder {

        public ImageView image;
        public TextView title;
    }

    private Activity activity;
    private List<Picture> pictures = new ArrayList<>();

    public SendGiftAdapter(Activity activity, List<String> imgs) {
        this.activity = activity;
        // The URLs are copied into the adapter's own list when it is built, so later changes to
        // imgs are not seen.
        for (int i = 0;i<imgs.size();i++) {
            pictures.add(new Picture(imgs.get(i)));
        }
    }

    @Override
    public int getCount() {
        if (pictures != null) {
            return pictures.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return pictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A new view gets its holder stored as its tag, and a recycled view hands its holder back,
        // so findViewById runs once per view.
        if (convertView == null) {

            holder = new ViewHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.tk_layout_send_gift_item, null);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_send_gift_item);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Picture item = pictures.get(position);

        // Glide is started only while the activity is alive; after the activity is destroyed, the
        // image view keeps whatever it showed last.
        if (activity != null && !activity.isDestroyed()) {
            Glide.with(activity)
                    .asDrawable()
                    .load(item.getImageUrl())
                    .into(holder.image);
        }

        return convertView;

    }

}
