/*
 * Moves and scales free tiles by rewriting the RelativeLayout params of the tile's parent view.
 * layoutVideo only sets margins; zoomMouldVideoItem works out a new size and position and passes
 * them to OneToManyFreeLayoutUtil.doLayout. Alignment rules are stripped first because a rule such
 * as centring would override the margins.
 */
package com.zalnotra.viewutils;

import android.widget.RelativeLayout;

import com.zalnotra.ui.holder.VideoItemToMany;

/** Moves and zooms a tile that the teacher took off the stage. */
public class LayoutZoomOrIn {

    public static void layoutVideo(VideoItemToMany item, int left, int top) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) item.parent.getLayoutParams();
        // A view not yet added to a layout can have null params; start from wrap content.
        if (lp == null) {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        }
        OnetoManyLayoutUtil.removeRules(lp);
        lp.leftMargin = left;
        lp.topMargin = top;
        item.parent.setLayoutParams(lp);
    }

    /**
     * Scales the tile about its centre by scale, no larger than the whiteboard and kept inside the
     * container it was dragged into.
     */
    public static void zoomMouldVideoItem(VideoItemToMany item, float scale, RelativeLayout students, RelativeLayout wb, int layoutState) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) item.parent.getLayoutParams();
        // The measured size is preferred; before layout it is 0, so the size set in the params is
        // used.
        int oldWidth = item.parent.getWidth() > 0 ? item.parent.getWidth() : lp.width;
        int oldHeight = item.parent.getHeight() > 0 ? item.parent.getHeight() : lp.height;
        // With no known size there is nothing to scale from.
        if (oldWidth <= 0 || oldHeight <= 0) {
            return;
        }
        // E.g. scale 3 on a 300x200 tile with an 800x450 whiteboard: min(3, min(2.67, 2.25)) =
        // 2.25, giving 675x450.
        float fit = Math.min(scale, Math.min((float) wb.getWidth() / oldWidth, (float) wb.getHeight() / oldHeight));
        // An unmeasured whiteboard makes the ratios 0, which would shrink the tile to nothing, so
        // the requested scale is used unchanged.
        if (wb.getWidth() <= 0 || wb.getHeight() <= 0) {
            fit = scale;
        }
        int width = Math.round(oldWidth * fit);
        int height = Math.round(oldHeight * fit);
        RelativeLayout.LayoutParams label = (RelativeLayout.LayoutParams) item.rel_video_label.getLayoutParams();
        // Half the gap between tile and video label, e.g. 300 and 260 give 20, passed to doLayout
        // as the inset.
        int margin = label.width > 0 ? Math.max(0, (oldWidth - label.width) / 2) : 0;
        // Shifts by half the growth to keep the centre still, e.g. 300 to 675 moves left by 187.
        int left = lp.leftMargin - (width - oldWidth) / 2;
        int top = lp.topMargin - (height - oldHeight) / 2;
        // Keeps the tile inside the container, e.g. width 1000 with a 675 tile clamps left -50 to
        // 0 and 500 to 325.
        if (students.getWidth() > 0) {
            left = Math.max(0, Math.min(left, students.getWidth() - width));
        }
        if (students.getHeight() > 0) {
            top = Math.max(0, Math.min(top, students.getHeight() - height));
        }
        OneToManyFreeLayoutUtil.getInstance().doLayout(width, height, item, top, left, margin);
    }
}
