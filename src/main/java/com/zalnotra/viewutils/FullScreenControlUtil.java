/*
 * Sets the visibility of views inside a full-screen video container. One method decides whether a
 * user's camera stream is rendered there, and two overloads show or hide an in-background overlay
 * whose text depends on the room role. No state is kept, so callers pass the container or holder
 * each time.
 */
package com.zalnotra.viewutils;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnotra.room.RoomControler;
import com.zalnotra.R;
import com.zalnotra.ui.holder.TKBaseRootHolder;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.SurfaceViewRenderer;

public class FullScreenControlUtil {
	
	/**
	 * The container is shown only when isPaper is true, RoomControler allows full-screen video and
	 * the user has a non-empty peerId. In every other case, the container and its three child
	 * views are hidden.
	 */
	public static void changeFullSreenSate(RelativeLayout rel_fullscreen_videoitem,final RoomUser user,boolean isPaper)
	{
		if (rel_fullscreen_videoitem == null) {
			return;
		}
		SurfaceViewRenderer fullscreen_sf = (SurfaceViewRenderer) rel_fullscreen_videoitem
				.findViewById(R.id.fullscreen_sf_video);
		ImageView fullscreen_bg_video_back = (ImageView) rel_fullscreen_videoitem
				.findViewById(R.id.fullscreen_bg_video_back);
		ImageView fullscreen_img_video_back = (ImageView) rel_fullscreen_videoitem
				.findViewById(R.id.fullscreen_img_video_back);
		if(isPaper && RoomControler.isFullScreenVideo()&& user != null && !user.peerId.isEmpty()){
			rel_fullscreen_videoitem.setVisibility(View.VISIBLE);
			// Renders only with publishState 2 or 3, video not disabled and a camera present.
			// Otherwise the container is hidden even though the outer test passed.
			if (user.publishState > 1 && user.publishState < 4 && !user.disablevideo && user.hasVideo) {
				fullscreen_sf.setVisibility(View.VISIBLE);
				fullscreen_bg_video_back.setVisibility(View.INVISIBLE);
				fullscreen_img_video_back.setVisibility(View.INVISIBLE);
				// Mirroring follows the room setting only for remote users; for the local user the
				// renderer's mirror state is left unchanged.
				if (!TKRoomManager.getInstance().getMySelf().peerId.equals(user.peerId)) {
					if (com.zalnotra.room.RoomControler.isRemoteVideoMirror()) {
						fullscreen_sf.setMirror(true);
					} else {
						fullscreen_sf.setMirror(false);
					}
				}

				// A non-null tk_maincamera property picks which of the user's cameras to play;
				// without it, the default stream is played.
				if (user.properties.containsKey("tk_maincamera") && user.properties.get("tk_maincamera") != null) {
					TKRoomManager.getInstance().playVideo(user.peerId,
							fullscreen_sf,
							RendererCommon.ScalingType.SCALE_ASPECT_BALANCED,
							(String) user.properties.get("tk_maincamera"));
				}else {
					TKRoomManager.getInstance().playVideo(user.peerId,
							fullscreen_sf,
							RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
				}
			} else {
				fullscreen_sf.setVisibility(View.INVISIBLE);
				fullscreen_img_video_back.setVisibility(View.INVISIBLE);
				fullscreen_bg_video_back.setVisibility(View.INVISIBLE);
				rel_fullscreen_videoitem.setVisibility(View.GONE);
			}
		}else {
			fullscreen_sf.setVisibility(View.INVISIBLE);
			fullscreen_img_video_back.setVisibility(View.INVISIBLE);
			fullscreen_bg_video_back.setVisibility(View.INVISIBLE);
			rel_fullscreen_videoitem.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses the holder's overlay views: roomRole 0 selects the tea_background text and any other
	 * value selects stu_background.
	 */
	public static void changeInBackground(final Context context , TKBaseRootHolder mHolder , boolean inback  ,int roomRole) {
		if(inback){
			mHolder.fullscreen_inback.setVisibility(View.VISIBLE);
			if(roomRole == 0){
				mHolder.fullscreen_inback_txt.setText(R.string.tea_background);
			}else{
				mHolder.fullscreen_inback_txt.setText(R.string.stu_background);
			}

		}else{
			mHolder.fullscreen_inback.setVisibility(View.GONE);
		}
	}

	/**
	 * Does the same as the holder variant, but finds the overlay and its text inside the given
	 * container, and does nothing when the container is null.
	 */
	public static void changeInBackground (RelativeLayout rel_fullscreen_videoitem , boolean inback  ,int roomRole){

		if (rel_fullscreen_videoitem == null) {
			return;
		}
		RelativeLayout re_suf_background = (RelativeLayout)rel_fullscreen_videoitem.findViewById(R.id.re_suf_background);
		TextView inback_txt = rel_fullscreen_videoitem .findViewById(R.id.tv_inback);
		if(inback){
			re_suf_background.setVisibility(View.VISIBLE);
			if(roomRole == 0){
				inback_txt.setText(R.string.tea_background);
			}else{
				inback_txt.setText(R.string.stu_background);
			}

		}else{
			re_suf_background.setVisibility(View.GONE);
		}
	}
}
