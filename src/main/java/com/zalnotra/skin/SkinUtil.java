/*
 * Styles the classroom background and title bar from the room's skin settings in RoomInfo, in
 * either a deep (dark) mode with white assets or a light mode with black or dark-gray assets.
 * isDeepColorMode makes that choice, and each styling method asks it again instead of caching the
 * answer. The two-argument setBackgroundUI with a title bar paints the background first, then the
 * class timer, the speed-mode toggle and the top-right icons. Background images load through Glide
 * with fitCenter; with no image a solid color is used, falling back to black.
 */
package com.zalnotra.skin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.talmeno.utils.TKLog;
import com.zalnotra.R;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.ui.view.ClassRoomTitleBarView;
import com.velmeren.room.TKRoomManager;

public class SkinUtil {
	String TAG = SkinUtil.class.getSimpleName();


	/**
	 * Lazily created shared instance, handed out only through getInstance.
	 */
	private static SkinUtil mInstance;


	/**
	 * Locks on the class object on every call, so concurrent first calls still create just one
	 * instance.
	 */
	public static SkinUtil getInstance() {
		synchronized (SkinUtil.class) {
			if (mInstance == null) {
				mInstance = new SkinUtil();
			}
			return mInstance;
		}
	}

	/**
	 * Deep mode is the default: it applies when both image and color are empty, or when the shade
	 * icon value fails to parse. For example, image "" and color "#FFFFFF" with shade icon "1"
	 * give false (light), "0" gives true, and a null or non-numeric value throws inside parseInt
	 * and falls through to true.
	 */
	public boolean isDeepColorMode(){
		if (TextUtils.isEmpty(RoomInfo.getInstance().getBackgroundimg()) && TextUtils.isEmpty(RoomInfo.getInstance().getBackgroundcolor())){
			return true;
		}
		try {
			return Integer.parseInt(RoomInfo.getInstance().getShadeicon()) == 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * An empty stored color becomes "#000000". Callers pass the result to Color.parseColor, so a
	 * non-empty stored value must be in a format that method accepts, such as "#RRGGBB".
	 */
	public String getBackgroundColor(){
		return TextUtils.isEmpty(RoomInfo.getInstance().getBackgroundcolor()) ? "#000000" : RoomInfo.getInstance().getBackgroundcolor();
	}


	public void setDownloadCallBack(DownloadCallBack downloadCallBack) {
		this.downloadCallBack = downloadCallBack;
	}

	private DownloadCallBack downloadCallBack;

	/**
	 * Single-method callback held by setDownloadCallBack.
	 */
	public interface DownloadCallBack {
		void onSuccess();
	}

	/**
	 * Each of these four calls evaluates isDeepColorMode on its own. If RoomInfo changes between
	 * them, the title bar could mix the two skins.
	 */
	public void setBackgroundUI(ImageView iv_root_bg, ClassRoomTitleBarView titleBarView){
		setClassBackground(iv_root_bg);
		setTopBarTimeUi(titleBarView);
		setSpeedModeUI(titleBarView);
		setTopRightUI(titleBarView);
	}
	/**
	 * Each call touches only one of the two targets: the plain view gets the color, or the image
	 * view gets the picture. Whatever the other target showed before is left as it was.
	 */
	public void setBackgroundUI(View view, ImageView imageView){
		if (TextUtils.isEmpty(RoomInfo.getInstance().getBackgroundimg())){
			view.setBackgroundColor(Color.parseColor(getBackgroundColor()));
		}else {
			RequestOptions options = new RequestOptions().fitCenter();
			Glide.with(imageView).setDefaultRequestOptions(options)
					.load(RoomInfo.getInstance().getBackgroundimg())
					.into(imageView);
		}
	}
	/**
	 * Unlike the overload above, the fallback color goes on the ImageView's own background, behind
	 * any drawable it holds.
	 */
	public void setClassBackground(ImageView imageView){
		String backgroundimg = RoomInfo.getInstance().getBackgroundimg();
		if (TextUtils.isEmpty(backgroundimg)){
			TKLog.d(TAG,"setBackgroundColor:");
			imageView.setBackgroundColor(Color.parseColor(getBackgroundColor()));
		}else {
			TKLog.d(TAG,"setBackgroundImage:"+backgroundimg);
			RequestOptions options = new RequestOptions().fitCenter();
			Glide.with(imageView).setDefaultRequestOptions(options)
					.load(backgroundimg)
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							return false;
						}

						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							return false;
						}
					})
					.into(imageView);

		}
	}

	/**
	 * Visibility is decided first. The report icon shows only when RoomControler allows it, and it
	 * is hidden again when the help-hiding flag is set and the local user's role is 6 or 2.
	 */
	public void setTopRightUI(ClassRoomTitleBarView titleBarView) {
		if (RoomControler.isShowReportProblem()) {
			if (RoomControler.isHideShowHelp()
					&& (TKRoomManager.getInstance().getMySelf().role == 6 || TKRoomManager.getInstance().getMySelf().role == 2)) {
				titleBarView.ivReportProblem.setVisibility(View.GONE);
			} else {
				titleBarView.ivReportProblem.setVisibility(View.VISIBLE);
			}
		} else {
			titleBarView.ivReportProblem.setVisibility(View.GONE);
		}

		// Deep mode uses the default assets with white text. The divider color #80FFFFFF is white
		// with alpha 0x80, about half opaque.
		if (isDeepColorMode()) {
			titleBarView.ivReportProblem.setBackgroundResource(R.drawable.tk_report_problem_white);
			titleBarView.cb_member_list.setBackgroundResource(R.drawable.tk_selector_member_list);
			titleBarView.cb_file_person_media_list.setBackgroundResource(R.drawable.tk_selector_file_person_media_list);
			titleBarView.share.setBackgroundResource(R.drawable.tk_selector_share);
			titleBarView.cb_tool_case.setBackgroundResource(R.drawable.tk_selector_tool_case);
			titleBarView.cb_control.setBackgroundResource(R.drawable.tk_selector_control);
			titleBarView.cb_choose_photo.setBackgroundResource(R.drawable.tk_selector_choose_photo);
			titleBarView.eye_protection.setBackgroundResource(R.drawable.tk_selector_eye_protection);
			titleBarView.cb_setting.setBackgroundResource(R.drawable.tk_selector_setting_protection);
			titleBarView.img_back.setImageResource(R.drawable.icon_back_white);
			titleBarView.flipCamera.setImageResource(R.drawable.tk_flip_camera);
			titleBarView.playBackList.setBackgroundResource(R.drawable.tk_selector_playback_list);
			titleBarView.iv_actionbar_notice.setImageResource(R.drawable.tk_ic_notice);
			titleBarView.tv_actionbar_notice.setTextColor(Color.WHITE);
			titleBarView.view_actionbar_item_notice_line.setBackgroundColor(Color.parseColor("#80FFFFFF"));
		}else {
			titleBarView.ivReportProblem.setBackgroundResource(R.drawable.tk_report_problem_black);
			titleBarView.cb_member_list.setBackgroundResource(R.drawable.tk_selector_member_list_black);
			titleBarView.cb_file_person_media_list.setBackgroundResource(R.drawable.tk_selector_file_person_media_list_black);
			titleBarView.share.setBackgroundResource(R.drawable.tk_selector_share_black);
			titleBarView.cb_tool_case.setBackgroundResource(R.drawable.tk_selector_tool_case_black);
			titleBarView.cb_control.setBackgroundResource(R.drawable.tk_selector_control_black);
			titleBarView.cb_choose_photo.setBackgroundResource(R.drawable.tk_selector_choose_photo_black);
			titleBarView.eye_protection.setBackgroundResource(R.drawable.tk_selector_eye_protection_black);
			titleBarView.cb_setting.setBackgroundResource(R.drawable.tk_selector_setting_protection_black);
			titleBarView.img_back.setImageResource(R.drawable.icon_back_black);
			titleBarView.flipCamera.setImageResource(R.drawable.tk_flip_camera_black);
			titleBarView.playBackList.setBackgroundResource(R.drawable.tk_selector_playback_list_black);
			titleBarView.iv_actionbar_notice.setBackgroundResource(R.drawable.tk_ic_notice_deepcolor);
			titleBarView.tv_actionbar_notice.setTextColor(Color.parseColor("#FF232325"));
			titleBarView.view_actionbar_item_notice_line.setBackgroundColor(Color.parseColor("#80232325"));
		}
	}

	/**
	 * Same deep/light switch as setTopRightUI, for the speed-mode toggle alone.
	 */
	public void setSpeedModeUI(ClassRoomTitleBarView titleBarView) {
		if (isDeepColorMode()) {
			titleBarView.cb_speed_mode.setBackgroundResource(R.drawable.tk_select_speed);
		} else {
			titleBarView.cb_speed_mode.setBackgroundResource(R.drawable.tk_select_speed_black);
		}
	}

	/**
	 * Applies one visibility value to all five clock text views, so the hour, minute, second and
	 * separator parts always show or hide together.
	 */
	public void setTimeVisibility(ClassRoomTitleBarView titleBarView ,int visibility){
		titleBarView.txt_hour.setVisibility(visibility);
		titleBarView.txt_mao_01.setVisibility(visibility);
		titleBarView.txt_min.setVisibility(visibility);
		titleBarView.txt_mao_02.setVisibility(visibility);
		titleBarView.txt_ss.setVisibility(visibility);
	}

	/**
	 * 设置topBar上课计时的UI
	 */
	public void setTopBarTimeUi(ClassRoomTitleBarView titleBarView) {
		// The context comes from a title bar view so colors can be resolved from resources.
		// Context.getColor(int) needs API level 23 or higher.
		Context context = titleBarView.tv_statue.getContext();

		if (isDeepColorMode()) {
			// After class starts, the clock digits replace the status text. Before that, the
			// digits are hidden and only the status text and clock icon are restyled; the status
			// text's visibility is not set here.
			if (RoomSession.isClassBegin) {
				setTimeVisibility(titleBarView,View.VISIBLE);
				titleBarView.tv_statue.setVisibility(View.GONE);
				titleBarView.view_statue.setBackgroundResource(R.drawable.tk_classing_clock);
				titleBarView.txt_hour.setTextColor(Color.WHITE);
				titleBarView.txt_mao_01.setTextColor(Color.WHITE);
				titleBarView.txt_min.setTextColor(Color.WHITE);
				titleBarView.txt_mao_02.setTextColor(Color.WHITE);
				titleBarView.txt_ss.setTextColor(Color.WHITE);
			} else {
				setTimeVisibility(titleBarView,View.GONE);
				titleBarView.tv_statue.setTextColor(Color.WHITE);
				titleBarView.view_statue.setBackgroundResource(R.drawable.tk_classing_clock_gray);
			}
			titleBarView.iv_online_number.setImageResource(R.drawable.tk_icon_people);
			titleBarView.tv_online_number.setTextColor(Color.WHITE);
		} else {
			// The light branch follows the same begun/not-begun split. The started clock uses the
			// green icon and the waiting clock uses the red one.
			if (RoomSession.isClassBegin) {
				setTimeVisibility(titleBarView,View.VISIBLE);
				titleBarView.tv_statue.setVisibility(View.GONE);
				titleBarView.view_statue.setBackgroundResource(R.drawable.tk_classing_clock_green);
				titleBarView.txt_hour.setTextColor(context.getColor(R.color.color_ff232325));
				titleBarView.txt_mao_01.setTextColor(context.getColor(R.color.color_ff232325));
				titleBarView.txt_min.setTextColor(context.getColor(R.color.color_ff232325));
				titleBarView.txt_mao_02.setTextColor(context.getColor(R.color.color_ff232325));
				titleBarView.txt_ss.setTextColor(context.getColor(R.color.color_ff232325));
			} else {
				setTimeVisibility(titleBarView,View.GONE);
				titleBarView.tv_statue.setTextColor(context.getColor(R.color.color_ff232325));
				titleBarView.view_statue.setBackgroundResource(R.drawable.tk_classing_clock_red);
			}

			// In light mode the people icon uses the _deepcolor asset variant, and its count text
			// uses the same dark gray as the clock.
			titleBarView.iv_online_number.setImageResource(R.drawable.tk_icon_people_deepcolor);
			titleBarView.tv_online_number.setTextColor(Color.parseColor("#FF232325"));
		}
	}

	private void setTimeTextColor() {

	}

}
