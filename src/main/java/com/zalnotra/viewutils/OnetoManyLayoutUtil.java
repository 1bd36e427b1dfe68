/*
 * Applies cell and video sizes to a VideoItemToMany by writing layout params: the tile's parent
 * gets the cell size with its RelativeLayout rules cleared, and sizeVideo gives one width and
 * height to the label and to each of five inner layers so they line up. sizeVideo and removeRules
 * are also used by the free-layout helpers of this package.
 */
package com.zalnotra.viewutils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalnotra.ui.holder.VideoItemToMany;

/** Sizes the tiles of the one-to-many stage. */
public class OnetoManyLayoutUtil {

    /** The tile fills its stage cell (cellWidth x cellHeight); the video sits centred in it at videoWidth x videoHeight. */
    public static void videoLayout(Context context, VideoItemToMany item, int cellWidth, int cellHeight, int videoWidth, int videoHeight) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) item.parent.getLayoutParams();
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
        }
        // Clears alignment rules so size and margins alone place the tile in its cell.
        removeRules(lp);
        lp.width = cellWidth;
        lp.height = cellHeight;
        item.parent.setLayoutParams(lp);
        sizeVideo(item, videoWidth, videoHeight);
    }

    static void sizeVideo(VideoItemToMany item, int width, int height) {
        RelativeLayout.LayoutParams label = (RelativeLayout.LayoutParams) item.rel_video_label.getLayoutParams();
        label.width = width;
        label.height = height;
        // Centres the video inside the tile, so any spare cell space splits evenly around it.
        label.addRule(RelativeLayout.CENTER_IN_PARENT);
        item.rel_video_label.setLayoutParams(label);
        // A layer that is null or has no params is skipped, so layouts without one of these views
        // still work.
        resize(item.rel_group, width, height);
        resize(item.re_background, width, height);
        resize(item.bg_video_back, width, height);
        resize(item.img_video_back, width, height);
        resize(item.sf_video, width, height);
    }

    private static void resize(View view, int width, int height) {
        if (view == null || view.getLayoutParams() == null) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    public static void removeRules(RelativeLayout.LayoutParams lp) {
        // getRules returns one slot per verb; removing every index clears all rules, such as
        // CENTER_IN_PARENT or ALIGN_PARENT_LEFT.
        int[] rules = lp.getRules();
        for (int verb = 0; verb < rules.length; verb++) {
            lp.removeRule(verb);
        }
    }
}
