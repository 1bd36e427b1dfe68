/*
 * Shows a full-width popup at the bottom of the screen for typing a question, and builds it again
 * on every showBoardPopupWindow call. Text left unsent when the popup closes is kept in
 * edt_input_content and put back on the next show, with [em_N] tags turned into face images from
 * the assets folder "face". The send button trims the text, shows a toast when it is empty,
 * otherwise clears the field and the cache, hands the text to the listener's ShowText and
 * dismisses. Each edit also reports the trimmed text through textChange. Sending is skipped
 * whenever is_forbid_chat is true.
 */
package com.zalnotra.ui.live;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.talmeno.custom.SoftKeyBoardListenerWb;
import com.talmeno.interfaces.OnSendClickListener;
import com.talmeno.tools.ScreenScale;
import com.talmeno.utils.KeyBoardUtil;
import com.zalnotra.R;
import com.zalnotra.tools.TKToast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TKInputQuestionPopupView {

	private Activity activity;

	public OnSendClickListener onSendClickListener;
	public PopupWindow chat_input_popup;

	private EditText edt_input_small_window;

	/**
	 * Checked on every send tap; while true, taps do nothing and show no toast.
	 */
	private boolean is_forbid_chat = false;
	// 缓存未发出的信息
	private String edt_input_content = "";

	private List<String> staticFacesList;

	private View smallContentView;
	public TKInputQuestionPopupView(Activity activity) {
		this.activity = activity;
		initStaticFaces();
	}

	// get static face list
	private void initStaticFaces() {
		try {
			staticFacesList = new ArrayList<String>();
			staticFacesList.clear();
			// Lists the file names in the assets "face" folder. If listing fails, the list has
			// already been created at this point and stays empty.
			String[] faces = activity.getAssets().list("face");
			for (int i = 0; i < faces.length; i++) {
				staticFacesList.add(faces[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private SpannableStringBuilder getFaceMixed(String str) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str);
        // Matches "[em_", exactly one digit, then "]", so "[em_3]" matches but "[em_12]" does not.
        String regex = "(\\[em_)\\d{1}(\\])";
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(str);
        while (matcher.find()) {
            String key = matcher.group();
            try {
                // Drops the brackets: "[em_3]" becomes "em_3.png", which is then opened from
                // assets under face/.
                String trueName = key.substring(1, key.length() - 1) + ".png";
                Bitmap bitmap = BitmapFactory.decodeStream(activity.getAssets().open("face/" + trueName));
                // 参数为显示的表情大小
                Drawable drawable = new BitmapDrawable(bitmap);
                // Every face is drawn at a fixed 50 by 50 pixels, whatever the text size.
                drawable.setBounds(0, 0, 50, 50);
                ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
                // The span covers only the tag's characters, so the text is unchanged but shows an
                // image. If the asset cannot be opened, the exception is caught and the tag stays
                // plain text.
                spannableStringBuilder.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return spannableStringBuilder;
    }
	
	public void dismissInputPopupWindow(){
		if(chat_input_popup != null){
			chat_input_popup.dismiss();
		}
	}

	/**
	 * 竖屏回顾 输入框
	 *
	 * @param is_show_board
	 */
	public void showBoardPopupWindow(final View view, boolean is_show_board, final OnSendClickListener onSendClickListener) {
		// Closes a popup that is still showing so only one input window is open; an old instance
		// that is not showing is just replaced.
		if (chat_input_popup != null && chat_input_popup.isShowing()) {
			chat_input_popup.dismiss();
			chat_input_popup = null;
		}

		smallContentView = LayoutInflater.from(activity).inflate(R.layout.tk_layout_edit_input_question, null);
		ScreenScale.scaleView(smallContentView, "showBoardPopupWindow");

		chat_input_popup = new PopupWindow(activity);
		chat_input_popup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		chat_input_popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		// Resize mode lets the window move up above the soft keyboard instead of being covered by
		// it.
		chat_input_popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		TextView sendBtn = (TextView) smallContentView.findViewById(R.id.txt_send);
		final ImageView iv_broad = (ImageView) smallContentView.findViewById(R.id.iv_broad);
		edt_input_small_window = (EditText) smallContentView.findViewById(R.id.edt_input_chat);
		// 设置输入获取焦点
		edt_input_small_window.setFocusable(true);
		edt_input_small_window.setFocusableInTouchMode(true);
		edt_input_small_window.setCursorVisible(true);
		edt_input_small_window.requestFocus();

		// This image is shown only when the popup opens without the keyboard; tapping it hides the
		// image and brings up the keyboard for the field.
		iv_broad.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				edt_input_small_window.setFocusableInTouchMode(true);
				iv_broad.setVisibility(View.GONE);
				KeyBoardUtil.showKeyBoard(activity, edt_input_small_window);
			}
		});

		sendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (is_forbid_chat) {
					return;
				}
				sendMessage();
			}

			private void sendMessage() {
				String text = edt_input_small_window.getText().toString().trim();
				if (TextUtils.isEmpty(text)) {
					TKToast.showToast(activity, activity.getString(R.string.enter_your_question));
					return;
				}
				// The field and the cache are cleared before dismiss, so the dismiss listener
				// caches an empty string rather than the sent text.
				edt_input_small_window.setText("");
				edt_input_content = "";
				if (onSendClickListener != null) {
					onSendClickListener.ShowText(text);
				}
				chat_input_popup.dismiss();
			}
		});

		// Restores the cached draft with its face images and puts the cursor at the end.
		edt_input_small_window.setText(getFaceMixed(edt_input_content));
		edt_input_small_window.setSelection(edt_input_small_window.getText().length());

		chat_input_popup.setContentView(smallContentView);
		chat_input_popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		chat_input_popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		chat_input_popup.setFocusable(true);

		chat_input_popup.setOutsideTouchable(false);
		chat_input_popup.setTouchable(true);

		// A window cannot be shown for an activity that is finishing, so the show is skipped then;
		// the rest of the setup still runs.
		if (!activity.isFinishing()) {
			chat_input_popup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		}
		chat_input_popup.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Caches the untrimmed text so the next showBoardPopupWindow call can restore it.
				edt_input_content = edt_input_small_window.getText().toString();

				if (SoftKeyBoardListenerWb.isSoftShowing(activity)) {
					// 强制隐藏键盘
					KeyBoardUtil.hideKeyBoard(activity, edt_input_small_window);
				}
			}
		});
		// Without the keyboard, the field is made non-focusable so a tap does not open it, and the
		// image becomes the way to open it.
		if (!is_show_board) {
			edt_input_small_window.setFocusable(false);
			iv_broad.setVisibility(View.VISIBLE);
			KeyBoardUtil.hideKeyBoard(activity,edt_input_small_window);
		} else {
			KeyBoardUtil.showKeyBoard(activity,edt_input_small_window);
		}
		// Added after the draft is restored, so restoring it does not fire textChange.
		edt_input_small_window.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (onSendClickListener != null) {
					// Reads the whole field and trims it, rather than using s.
					String content = edt_input_small_window.getText().toString().trim();
					onSendClickListener.textChange(content);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}
}
