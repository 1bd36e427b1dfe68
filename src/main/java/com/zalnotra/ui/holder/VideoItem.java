/*
 * Inflates one one-to-one video tile from its layout and keeps direct handles on the views inside
 * it, so callers can change the tile without looking views up again. The fields are public and the
 * class has no behaviour beyond building them, so callers own how they are changed.
 */
package com.zalnotra.ui.holder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnotra.R;

import org.tkwebrtc.SurfaceViewRenderer;

/** One video tile of the one-to-one classroom, with the retract handles at its sides and a close button. */
public class VideoItem {
    public RelativeLayout parent;
    public RelativeLayout rel_video_label;
    public RelativeLayout rel_group;
    public LinearLayout ll_retract;
    public LinearLayout ll_r_retract;
    public ImageView img_close;
    public ImageView img_video_back;
    public TextView txt_name;
    public SurfaceViewRenderer sf_video;
    /**
     * Starts empty rather than null, so comparing it with a peer id never needs a null check.
     */
    public String peerid = "";
    public boolean isClose;

    public VideoItem(Activity activity) {
        // Inflated with no parent, so the layout root's own layout params are dropped; the caller
        // sets them when it adds parent to a container.
        parent = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.tk_item_video_frame, null);
        rel_video_label = parent.findViewById(R.id.rel_video_label);
        rel_group = parent.findViewById(R.id.rel_group);
        ll_retract = parent.findViewById(R.id.ll_retract);
        ll_r_retract = parent.findViewById(R.id.ll_r_retract);
        img_close = parent.findViewById(R.id.img_close);
        img_video_back = parent.findViewById(R.id.img_video_back);
        txt_name = parent.findViewById(R.id.txt_name);
    }
}
