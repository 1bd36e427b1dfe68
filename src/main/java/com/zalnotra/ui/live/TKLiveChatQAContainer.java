/*
 * Holds two tabs, chat and Q&A, each with its own content container. Tapping the chat title or the
 * Q&A title area calls setBtnStyle, which records the current tab, gives the tint to the title
 * that is not selected and shows only that tab's container. A dot on the Q&A tab is shown or
 * hidden by broadcasts received while the view is attached, each acting only in the matching
 * state: it appears while chat is current and clears once Q&A is current. Callers supply the chat
 * view, while the Q&A view is created here.
 */
package com.zalnotra.ui.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalnotra.R;
import com.talmeno.tools.ScreenScale;

public class TKLiveChatQAContainer extends LinearLayout {

    /**
     * 通知问答TAG上的圆点显示或隐藏的广播Action
     */
    public static final String TYPE_LIVE_DOT_SHOW = "com.velmeren.plus.live.dot.show";

    /**
     * Broadcast action that hides the dot; senders must use these exact strings for the receiver
     * to react.
     */
    public static final String TYPE_LIVE_DOT_HIDE = "com.velmeren.plus.live.dot.hide";

    private static final int STYLE_CHAT = 0;

    private static final int STYLE_QA = 1;

    /**
     * Starts on chat; only setBtnStyle changes it, and the dot methods read it.
     */
    private int mCurrentType = STYLE_CHAT;

    /**
     * 聊天TAG样式按钮
     */
    private TextView mChatBtn;

    /**
     * 内容容器
     */
    private RelativeLayout mChatRl;

    /**
     * 问答TAG样式按钮
     */
    private RelativeLayout mQaTitleRl;

    /**
     * 问答TAG样式按钮
     */
    private TextView mQABtn;

    /**
     * 内容容器
     */
    private RelativeLayout mQARl;

    private TKLiveQAView qaView;

    private Context mContext;

    /**
     * 问答TAG上的小圆点
     */
    private ImageView mQaDotIv;

    private LiveChatQaReceiver mReceiver;

    public TKLiveChatQAContainer(Context context) {
        this(context, null);
    }

    public TKLiveChatQAContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TKLiveChatQAContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        initView();
        initListener();
        ScreenScale.scaleView(this);
    }

    private void initView() {
        View.inflate(mContext, R.layout.tk_layout_live_chat_qa_container, this);
        mChatBtn = (TextView) findViewById(R.id.btn_live_chat_title);
        mQABtn = (TextView) findViewById(R.id.btn_live_qa_title);
        mChatRl = (RelativeLayout)findViewById(R.id.rl_live_chat_container);
        mQARl = (RelativeLayout)findViewById(R.id.rl_live_qa_container);
        mQaTitleRl = (RelativeLayout) findViewById(R.id.rl_live_qa_title);
        mQaDotIv = (ImageView) findViewById(R.id.iv_live_qa_dot);
        // Sets up the initial chat tab; because the type is chat, this does not touch the dot.
        setBtnStyle(STYLE_CHAT);
        setQAView();
    }

    private void setBtnStyle(int styleType){
        mCurrentType = styleType;
        switch (styleType){
            case STYLE_CHAT:
                // 0 is fully transparent: the selected title is clear and the other gets the tint
                // colour.
                mChatBtn.setBackgroundColor(0);
                mQaTitleRl.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_1affffff));
                mChatRl.setVisibility(VISIBLE);
                mQARl.setVisibility(GONE);

                break;
            case STYLE_QA:
                mQaTitleRl.setBackgroundColor(0);
                mChatBtn.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_1affffff));
                mQARl.setVisibility(VISIBLE);
                mChatRl.setVisibility(GONE);
                // mCurrentType is already STYLE_QA at this point, so the check in hideLiveQaDot
                // passes and opening Q&A clears the dot.
                hideLiveQaDot();
                break;
            default:
                break;
        }
    }

    private void initListener(){
        mChatBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setBtnStyle(STYLE_CHAT);
            }
        });
        // The listener is on the title's RelativeLayout rather than mQABtn, so the whole title
        // area, dot included, switches tabs.
        mQaTitleRl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setBtnStyle(STYLE_QA);
            }
        });
    }

    public void setChatView(ViewGroup chatView){
        // Only the first chat view is added; later calls are ignored while the container has a
        // child.
        if (mChatRl != null && mChatRl.getChildCount() == 0) {
            mChatRl.addView(chatView);
        }
    }

    private void setQAView(){
        // Created once and reused, so only one Q&A view is ever added.
        if (qaView == null) {
            qaView = new TKLiveQAView(mContext);
        }
        if (mQARl != null && mQARl.getChildCount() == 0) {
            mQARl.addView(qaView);
        }
    }

    /**
     * 当前在聊天界面时，显示问答TAG上的圆点
     */
    public void showLiveQaDot(){
        // Acts only while chat is current and the dot is INVISIBLE; a dot in any other state is
        // left alone.
        if(mCurrentType == STYLE_CHAT && mQaDotIv.getVisibility() == INVISIBLE){
            mQaDotIv.setVisibility(VISIBLE);
        }
    }

    /**
     * 当前在问答界面时，隐藏问答TAG上的圆点
     */
    public void hideLiveQaDot(){
        // While chat is current, a hide request is ignored, so the dot stays until the user opens
        // Q&A.
        if(mCurrentType == STYLE_QA && mQaDotIv.getVisibility() == VISIBLE ){
            mQaDotIv.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction(TYPE_LIVE_DOT_SHOW);
        filter.addAction(TYPE_LIVE_DOT_HIDE);
        mReceiver = new LiveChatQaReceiver();
        // A new receiver is registered on each attach and paired with the unregister in
        // onDetachedFromWindow.
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Skipped if attach never ran, so there is nothing to unregister.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
    }

    class LiveChatQaReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A switch on a String compares by equals, so the action must match a constant
            // exactly.
            switch (action) {
                case TYPE_LIVE_DOT_HIDE:
                    hideLiveQaDot();
                    break;
                case TYPE_LIVE_DOT_SHOW:
                    showLiveQaDot();
                    break;

                default:
                    break;
            }
        }
    }
}
