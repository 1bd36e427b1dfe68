package com.zalnotra.viewutils;

import android.widget.RelativeLayout;

import com.zalnotra.ui.holder.VideoItemToMany;

/** Lays out a tile that is off its stage slot (dragged onto the whiteboard or in the collection grid). */
public class OneToManyFreeLayoutUtil {
    /**
     * Created eagerly; it holds no state.
     */
    private static final OneToManyFreeLayoutUtil instance = new OneToManyFreeLayoutUtil();

    public static OneToManyFreeLayoutUtil getInstance() {
        return instance;
    }

    /** The tile becomes width x height with the video inset by margin; a top or left of -1 keeps the tile where it is. */
    public void doLayout(int width, int height, VideoItemToMany item, int top, int left, int margin) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) item.parent.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(width, height);
        }
        // Alignment rules are cleared so the margins alone place the tile.
        OnetoManyLayoutUtil.removeRules(lp);
        lp.width = width;
        lp.height = height;
        if (top != -1) {
            lp.topMargin = top;
        }
        if (left != -1) {
            lp.leftMargin = left;
        }
        item.parent.setLayoutParams(lp);
        // The video is inset by margin on each side, never below 0. 200x150 with margin 20 gives
        // 160x110.
        OnetoManyLayoutUtil.sizeVideo(item, Math.max(0, width - margin * 2), Math.max(0, height - margin * 2));
    }
}
