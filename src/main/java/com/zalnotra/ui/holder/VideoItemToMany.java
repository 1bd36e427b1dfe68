/*
 * Inflates one one-to-many video tile and keeps handles on its views, together with plain state
 * describing the user shown and the tile's place. The state fields are public and are read and
 * written by the screen that lays tiles out. The class does no layout or rendering of its own, so
 * all changes to where a tile sits come from outside.
 */
package com.zalnotra.ui.holder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnotra.R;

import org.tkwebrtc.SurfaceViewRenderer;

/** One video tile of the one-to-many classroom: the user it shows, its views and where it sits. */
public class VideoItemToMany {

    /** defult: in its stage/pager slot; Move: dragged onto the whiteboard; VideoCollection: in the collection grid. */
    public enum VideoState {
        defult, Move, VideoCollection
    }

    public RelativeLayout parent;
    public RelativeLayout rel_video_label;
    public RelativeLayout rel_group;
    public RelativeLayout re_background;
    public RelativeLayout rlyt_video_back;
    public ImageView bg_video_back;
    public ImageView img_video_back;
    public ImageView bg_img_pen;
    public View lin_name_label;
    public View lin_gift;
    public TextView txt_name;
    public ProgressBar volume_bar;
    public View view_choose_selected;
    public SurfaceViewRenderer sf_video;

    /** "peerId" or "peerId:streamId" for a second camera; empty for a placeholder tile. */
    public String peerid = "";
    /**
     * -1 until the tile is bound to a user, so a placeholder tile never matches a real role value.
     */
    public int role = -1;
    public int page;
    public int number;
    public boolean canMove;
    public double moveScale;
    public boolean isOnlyShowTeachersAndVideos;
    public String tk_maincamera;
    public String tk_vicecamera;
    /**
     * Every new tile starts in its slot; callers move it to Move or VideoCollection as it is
     * dragged or grouped.
     */
    public VideoState videoState = VideoState.defult;

    public VideoItemToMany(Activity activity) {
        // Inflated with no parent, so the caller must give parent layout params when it places the
        // tile.
        parent = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.tk_item_video_frame_many, null);
        rel_video_label = parent.findViewById(R.id.rel_video_label);
        rel_group = parent.findViewById(R.id.rel_group);
        re_background = parent.findViewById(R.id.re_background);
        rlyt_video_back = parent.findViewById(R.id.rlyt_video_back);
        bg_video_back = parent.findViewById(R.id.bg_video_back);
        img_video_back = parent.findViewById(R.id.img_video_back);
        bg_img_pen = parent.findViewById(R.id.bg_img_pen);
        lin_name_label = parent.findViewById(R.id.lin_name_label);
        lin_gift = parent.findViewById(R.id.lin_gift);
        txt_name = parent.findViewById(R.id.txt_name);
        volume_bar = parent.findViewById(R.id.volume_bar);
        view_choose_selected = parent.findViewById(R.id.view_choose_selected);
    }

    /**
     * Returns the raw field, so a second-camera tile yields "peerId:streamId" and a placeholder
     * yields an empty string.
     */
    public String getPeerid() {
        return peerid;
    }
}
