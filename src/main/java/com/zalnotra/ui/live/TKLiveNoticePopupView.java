/*
 * Shows an announcement in a popup window. It inflates a notice layout with scrollable content
 * text and a button that dismisses the popup. setNoticeContent fills in the text, and show posts
 * its positioning to the anchor so it runs once the anchor has a laid-out width.
 */
package com.zalnotra.ui.live;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnotra.R;
import com.talmeno.utils.KeyBoardUtil;
import com.talmeno.tools.ScreenScale;

/**
 * 公告弹窗
 */
public class TKLiveNoticePopupView extends PopupWindow {

    private View mView;

    private Context mContext;

    /**
     * 公告内容
     */
    TextView mContentTv;

    /**
     * 去上课按钮
     */
    TextView mNoticeBtn;

    private String mContent;

    public TKLiveNoticePopupView(Context context){
        super(context);
        mContext = context;
        initView();
        initWindowView();
    }

    private void initView(){
        mView = LayoutInflater.from(mContext).inflate(R.layout.tk_layout_live_notice, null);
        ScreenScale.scaleView(mView);
        mContentTv = (TextView)mView.findViewById(R.id.tv_live_notice_content);
        // Lets long notice text scroll inside the TextView instead of being cut off.
        mContentTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        mNoticeBtn = (TextView)mView.findViewById(R.id.tv_live_notice_btn);
        mNoticeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void initWindowView(){
        setContentView(mView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(false);
        // With clipping off, the window may extend past the screen edges instead of being pushed
        // back inside.
        setClippingEnabled(false);
    }

    public void setNoticeContent(String content){
        mContent = content;
        mContentTv.setText(content);
        // When the text is under 8 lines, the view scrolls back to the top so no offset is left
        // over from earlier, longer text.
        int lineCount = mContentTv.getLineCount();
        if(lineCount < 8){
            mContentTv.scrollTo(0, 0);
        }
    }

    /**
     * 显示弹框
     * @param anchor
     */
    public void show(final View anchor){
        // Posting defers the work until the anchor is laid out, so getWidth returns its real
        // width.
        anchor.post(new Runnable() {
            @Override
            public void run() {
                int yStartLocation = ScreenScale.getScaleValueByWidth(380);
                // If the scaled 380 is 380 px and the anchor is 100 px wide, x is 190 minus 50,
                // which is 140; the negated value below moves the popup 140 px left.
                int x = yStartLocation / 2 - anchor.getWidth() / 2;
                // Guards against a second show if show is called again before this runnable runs.
                if (!isShowing()) {
                    // The y offset of negative 8 dp lifts the popup up over the bottom of the
                    // anchor.
                    showAsDropDown(anchor, - x,  - KeyBoardUtil.dp2px(mContext,8), Gravity.CENTER);
                }
            }
        });
    }
}
