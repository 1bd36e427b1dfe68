/*
 * Builds ViewPager pages of student tiles. Each page root holds a placeholder layer with a video
 * layer on top. Roots are cached in maps keyed by page number, so a page removed by destroyItem is
 * rebuilt from the same views, and callers reach each layer through the map getters. getCount
 * follows the size of the tile list it was given. getItemPosition lets the ViewPager drop pages
 * past the new count after notifyDataSetChanged. onDestory empties the caches.
 */
package com.zalnotra.ui.view.videoViewPage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.zalnotra.ui.holder.VideoItemToMany;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Pages of student tiles. Each page is a root holding a placeholder layer under a video layer;
 * the views are kept by page ("&lt;page&gt;PAGER_KEY" / "&lt;page&gt;PLACEHOLDER_KEY") so tiles stay put
 * while the ViewPager recycles pages.
 */
public class VideoViewPagerAdapater extends PagerAdapter {
    /**
     * Tiles per page, used only to work out the page count.
     */
    private static final int PAGE_NUMBER = 6;
    private static final String PAGER_KEY = "PAGER_KEY";
    private static final String PLACEHOLDER_KEY = "PLACEHOLDER_KEY";
    private final Context mContext;
    /**
     * The caller's list is kept by reference, so getCount reflects its current size whenever the
     * pager asks.
     */
    private final ArrayList<VideoItemToMany> mList;
    private final Map<String, RelativeLayout> videoRootMap = new HashMap<>();
    private final Map<String, RelativeLayout> videoMap = new HashMap<>();
    /**
     * Keyed "<page>PLACEHOLDER_KEY", while the other two maps share the "<page>PAGER_KEY" key.
     */
    private final Map<String, RelativeLayout> placeRootMap = new HashMap<>();

    public VideoViewPagerAdapater(Context context, ArrayList<VideoItemToMany> list) {
        this.mContext = context;
        this.mList = list;
    }

    public Map<String, RelativeLayout> getVideoRootMap() {
        return videoRootMap;
    }

    public Map<String, RelativeLayout> getVideoMap() {
        return videoMap;
    }

    public Map<String, RelativeLayout> getPlaceRootMap() {
        return placeRootMap;
    }

    @Override
    public int getCount() {
        int size = mList == null ? 0 : mList.size();
        // Always at least one page; above six tiles the count rounds up: 7 gives 2, 13 gives (13 +
        // 5) / 6 = 3.
        return size > PAGE_NUMBER ? (size + PAGE_NUMBER - 1) / PAGE_NUMBER : 1;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        String key = position + PAGER_KEY;
        RelativeLayout root = videoRootMap.get(key);
        if (root == null) {
            root = new RelativeLayout(mContext);
            // The placeholder is added before the video layer, so it is drawn underneath it.
            RelativeLayout place = new RelativeLayout(mContext);
            RelativeLayout video = new RelativeLayout(mContext);
            root.addView(place, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(video, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            videoRootMap.put(key, root);
            videoMap.put(key, video);
            placeRootMap.put(position + PLACEHOLDER_KEY, place);
        }
        // A cached root can still be attached to the pager; adding a view that already has a
        // parent would throw.
        if (root.getParent() == null) {
            container.addView(root);
        }
        return root;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only detaches the view; the maps keep it so instantiateItem can reattach the same root.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Finds the page by matching the root in the cache rather than trusting the position the
        // pager passes.
        for (Map.Entry<String, RelativeLayout> entry : videoRootMap.entrySet()) {
            if (entry.getValue() == object) {
                // Strips the suffix to get the page, for example "3PAGER_KEY" gives 3.
                int page = Integer.parseInt(entry.getKey().substring(0, entry.getKey().length() - PAGER_KEY.length()));
                // Pages at or past the new count return POSITION_NONE so the pager removes them;
                // the others keep their index.
                return page < getCount() ? page : POSITION_NONE;
            }
        }
        // A root not in the cache, for example after onDestory, is always dropped.
        return POSITION_NONE;
    }

    public void onDestory() {
        // Later pages are then rebuilt from new views, so the old layers must not be reused after
        // this call.
        videoRootMap.clear();
        videoMap.clear();
        placeRootMap.clear();
    }
}
