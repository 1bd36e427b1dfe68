/*
 * A centred, full-window popup that shows its layout's default content or, when not hidden, a
 * begin-class reminder. Its buttons either just close it or report a begin or cancel choice to a
 * listener before closing. The constructor inflates and scales the layout and wires all buttons,
 * so only showDownPopwindow and dismissDownPopwindow are needed after that. Showing it makes the
 * activity window half transparent and dismissing restores full opacity, so each show should be
 * paired with a dismiss.
 */
package com.zalnotra.viewutils;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;

import java.util.Timer;

public class ClassOverTipsPop extends PopupWindow{

	private Activity activity;
	private PopupWindow popWindow;
	private TextView textView;
	private View contentView;
	private ImageView iv_close;
	private ImageView tip_img;
	private TextView	tip_tv ;
	private TextView	tip_content;
	private TextView	tv_confirm;
	private TextView	tv_confirm_class;
	private TextView tk_wait_no;
	private LinearLayout llyt_begin_class;
	private int secondMinute;
	/**
	 * Optional, and each callback fires before the popup dismisses itself.
	 */
	public OnItemClickListener onItemClickListener;
	private Timer mTimer;

	public interface OnItemClickListener {
		void onCancleClassClick();
		void onBeginClassClick();
	}
	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	/**
	 * Takes an Activity rather than a plain Context because the activity's window is dimmed on
	 * show.
	 */
	public ClassOverTipsPop(Activity activity) {
			this.activity = activity;
			if (contentView == null) {
				contentView = LayoutInflater.from(activity).inflate(R.layout.class_over_pop ,null);
			}
		ScreenScale.scaleView(contentView ,"");
			if(tv_confirm == null){
				tv_confirm = contentView.findViewById(R.id.tv_confirm);
			}
			if(iv_close == null){
				iv_close = contentView.findViewById(R.id.iv_close);
			}
			if(tip_img == null){
				tip_img = contentView.findViewById(R.id.tip_img);
			}
			if(tip_tv == null){
				tip_tv = contentView.findViewById(R.id.tip_tv);
			}
			if(tip_content == null){
				tip_content = contentView.findViewById(R.id.tip_content);
			}
			if(llyt_begin_class == null){
				llyt_begin_class = contentView.findViewById(R.id.llyt_begin_class);
			}
			if(tk_wait_no == null){
				tk_wait_no = contentView.findViewById(R.id.tv_cancle);
			}

			if(tv_confirm_class == null){
				tv_confirm_class = contentView.findViewById(R.id.tv_confirm_class);
			}
			// tv_confirm and iv_close only dismiss and make no listener call.
			tv_confirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismissDownPopwindow();
				}
			});

			iv_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismissDownPopwindow();
				}
			});

			// The tv_cancle view reports a cancel choice and tv_confirm_class reports a begin
			// choice; both close the popup afterwards.
			tk_wait_no.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					if (onItemClickListener != null) {
						onItemClickListener.onCancleClassClick();
					}
					dismissDownPopwindow();
				}
			});

			tv_confirm_class.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					if (onItemClickListener != null) {
						onItemClickListener.onBeginClassClick();
					}
					dismissDownPopwindow();
				}
			});


	}

	/**
	 * Centres a match-parent popup over the window of the given view. When isHide is true, the
	 * texts are left as they were. Otherwise beginClassTime must be non-null and selects the text:
	 * "5" gives the until_class text, 5 and the minutes resource; "0" shows the begin description
	 * and swaps the confirm button for the begin/cancel row; any other value, such as "3", uses
	 * the singular minute resource.
	 */
	public void showDownPopwindow(View view , boolean isHide ,String beginClassTime) {

		if (popWindow == null) {
			popWindow = new PopupWindow(contentView ,
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		}
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow.setOutsideTouchable(false);
		popWindow.setClippingEnabled(false);
		popWindow.showAtLocation(view, Gravity.CENTER,0,0);
		if(!isHide){
			tv_confirm.setVisibility(View.VISIBLE);
			tip_img.setImageResource(R.drawable.tk_class_begin_tip);
			tip_tv.setText(R.string.begin_class_reminder);
			if(beginClassTime.equals("5")){
				tip_content.setText(this.activity.getResources().getString(R.string.until_class) + beginClassTime + this.activity.getResources().getString(R.string.minutes));
			}else if(beginClassTime.equals("0")){
				tip_content.setText(this.activity.getResources().getString(R.string.tk_begin_class_desc));
				// tv_confirm was made visible above, so this hide lasts only until the next
				// non-hidden show.
				tv_confirm.setVisibility(View.GONE);
				llyt_begin_class.setVisibility(View.VISIBLE);
			}else {
				tip_content.setText(this.activity.getResources().getString(R.string.until_class) + beginClassTime + this.activity.getResources().getString(R.string.minute));
			}
		}

		popOutShadow(0.5f);


	}

	/**
	 * Sets the alpha of the whole activity window: 0.5 dims it behind the popup and 1 restores it.
	 */
	private void popOutShadow(float b) {

		Window window = activity.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = b;
		window.setAttributes(lp);	
	}	
	
	/**
	 * Restores the window alpha even when the popup is not showing, so calling it twice still
	 * leaves the window fully opaque.
	 */
	public void dismissDownPopwindow() {

		popOutShadow(1f);

		if (popWindow != null && popWindow.isShowing()) {
			popWindow.dismiss();
		}
	}
}
