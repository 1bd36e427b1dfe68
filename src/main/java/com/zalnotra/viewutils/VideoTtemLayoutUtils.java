/*
 * Sizes one video tile to the largest 4:3 box that fits either the whiteboard container or a given
 * canvas size, centres it, and offsets it by the activity's margin. The same width and height go
 * to the tile's label, background, group and image views. The renderer is fetched and resized only
 * when the room has a user for the tile's peer id.
 */
package com.zalnotra.viewutils;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalnotra.tools.TkVideoViewCatchUtils;
import com.zalnotra.ui.activity.TKBaseActivity;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.velmeren.room.TKRoomManager;

public class VideoTtemLayoutUtils {


    public static void screenLessThree(Activity activity, VideoItemToMany v, RelativeLayout
            rel_wb_container, double height_labal, int canvasWidth, int canvasHeight, int heightStatusBar) {

        // The container's top is the base that the vertical centring offset is added to.
        int height = rel_wb_container.getTop();
        int w = canvasWidth;
        int h = canvasHeight;
        // A zero canvas width means fit the container: for 1000x600, 750 > 600, so h = 600 and w =
        // 800, and the canvas becomes 1000x600.
        if (canvasWidth == 0) {
            if ((rel_wb_container.getWidth() * 3 / 4) > rel_wb_container.getHeight()) {
                //以高为标准
                h = rel_wb_container.getHeight();
                w = h * 4 / 3;
            } else {
                //以宽为标准
                w = rel_wb_container.getWidth();
                h = w * 3 / 4;
            }

            canvasWidth = rel_wb_container.getWidth();
            canvasHeight = rel_wb_container.getHeight();

        } else {
            // Otherwise the box is fitted inside the given canvas: for 1280x720, 960 > 720, so w =
            // 960 and h = 720.
            int fallH = w * 3 / 4;//正常情况下的高度
            if (fallH > h) {//得用高度适配
                w = h * 4 / 3;
            } else {
                h = fallH;
            }
        }


        // tm is the horizontal centring offset less the status bar height, and hm is the vertical
        // one: (1000 - 800) / 2 = 100.
        int tm = (canvasWidth - w) / 2 - heightStatusBar;
        int hm = (canvasHeight - h) / 2;

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(w, h);

        // Both margins subtract the activity's allMargin; the cast throws ClassCastException if
        // the activity is not a TKBaseActivity.
        param.topMargin = height + hm - ((TKBaseActivity) activity).allMargin;
        param.leftMargin = tm + rel_wb_container.getLeft() - ((TKBaseActivity) activity).allMargin;

        v.parent.setLayoutParams(param);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v
                .rel_video_label.getLayoutParams();
        params.width = w;
        params.height = h;
        v.rel_video_label.setLayoutParams(params);

        ViewGroup.LayoutParams params_img = v.re_background.getLayoutParams();
        params_img.width = w;
        params_img.height = h;
        v.re_background.setLayoutParams(params_img);
        ViewGroup.LayoutParams params_group = v.rel_group.getLayoutParams();
        params_group.width = w;
        params_group.height = h;
        v.rel_group.setLayoutParams(params_group);
        String peerID;
        // The peer id may carry a suffix after its first colon; only the part before it is used
        // for the user lookup.
        if (v.peerid.contains(":")) {

            peerID = v.peerid.substring(0, v.peerid.indexOf(":"));
            String id = v.peerid.substring(v.peerid.indexOf(":") + 1, v.peerid.length());


        } else {
            peerID = v.peerid;
        }
        // The renderer is taken from the cache by the full peer id only when the tile has none
        // yet.
        if (TKRoomManager.getInstance().getUser(peerID) != null) {
            if (v.sf_video == null) {
                v.sf_video = TkVideoViewCatchUtils.getmInstance().getRenderer(activity, v.peerid);

            }
            RelativeLayout.LayoutParams videolp = (RelativeLayout.LayoutParams) v.sf_video.getLayoutParams();
            videolp.width = w;
            videolp.height = h;
            v.sf_video.setLayoutParams(videolp);
            // re_background now shares the video's LayoutParams object, so later changes to one
            // apply to both.
            v.re_background.setLayoutParams(videolp);
        }


        // The back images are sized whether or not the user is present.
        RelativeLayout.LayoutParams img_paramsV = (RelativeLayout.LayoutParams) v.bg_video_back.getLayoutParams();
        img_paramsV.width = w;
        img_paramsV.height = h;
        v.bg_video_back.setLayoutParams(img_paramsV);
        RelativeLayout.LayoutParams img_params = (RelativeLayout.LayoutParams) v.img_video_back.getLayoutParams();
        img_params.width = w;
        img_params.height = h;
        v.img_video_back.setLayoutParams(img_params);

    }

}
