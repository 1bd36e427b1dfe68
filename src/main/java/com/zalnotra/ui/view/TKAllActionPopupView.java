/*
 * A popup of class-wide controls: reward all, reset all, microphones on or off, drawing
 * permission, page turning, student speakers, isolation switches and a video-collection entry. The
 * constructor inflates the layout, wraps it in the window, hides rows by room type and room
 * settings, wires clicks to the single onClick, then greys items out when no one is publishing.
 * show() measures the content on the parent's next frame, may restack the top row, places the
 * popup beneath the parent and refreshes that greyed state. Most actions send room messages
 * through TKRoomManager and walk RoomSession.playingList, while reward, reset and video collection
 * go to the listener set by setTKAllActionItemClickListener.
 */
package com.zalnotra.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talmeno.bean.ShareDoc;
import com.talmeno.common.Packager;
import com.talmeno.manage.WhiteBoradManager;
import com.talmeno.tools.VersionJudgeUtil;
import com.talmeno.utils.TKLog;
import com.zalnotra.R;
import com.zalnotra.TkStatisticsManager;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.talmeno.tools.ScreenScale;
import com.zalnotra.tools.TKToast;
import com.talmeno.utils.Tools;
import com.zalnotra.utils.AliYunBuryingPoint;
import com.zalnotra.utils.DoubleShotUtils;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All action的view
 */
public class TKAllActionPopupView extends PopupWindow implements View.OnClickListener {

    /**
     * Row containers and their toggle images, looked up in initView; the Ll views are shown or
     * hidden per room, and the Iv views take the clicks and show switch state.
     */
    LinearLayout mJiangliLl;
    LinearLayout mFuweiLl;
    LinearLayout mMicrophoneLl;
    ImageView mMicrophoneOffIv;
    ImageView mMicrophoneOpenIv;
    LinearLayout mBrushLl;
    ImageView mBrushOffIv;
    ImageView mBrushOpenIv;
    /**
     * Student-speaker switch image; onClick compares click ids against its id, and
     * setmSwitchSpeaker updates its icon from outside.
     */
    ImageView mSwitchPpeaker;
    LinearLayout mSwitchSpeaker;
    LinearLayout mFanyeLl;
    LinearLayout mVideoIsolationLl;
    LinearLayout mAudioIsolationLl;
    ImageView mFanyeIv;
    ImageView mVideoIsolationIv;
    ImageView mAudioIsolationIv;
    private View mView;
    private Context mContext;
    private OnTKAllActionItemClickListener mItemListener;
    /**
     * Mirrors the page-turn switch; set by setAllTurnPageState and flipped in onClick, so the icon
     * and the next message sent stay in step.
     */
    private boolean isAllTurnPageState;
    private boolean isAudioIsolation;             // 是否开启音频隔离 默认关闭
    private boolean isVideoIsolation;             // 是否开启视频隔离 默认关闭
    /**
     * True while the speaker-control message is published; this state shows the close icon and the
     * false state shows the open icon.
     */
    private boolean isOpenSpeaker = false; //是否开启扬声器

    private ImageView ivRewardAll;
    private ImageView ivReset;
    private TextView tvRewardAll;
    private TextView tvRewardAllDesc;
    private TextView tvReset;
    private TextView tvMicrophone;
    private TextView tvMicrophoneDesc;
    private TextView tvCoursewaWare;
    private TextView tvCoursewaWareDesc;
    private ImageView ivViewCollection;
    private TextView tvViewCollection;
    /**
     * Top row holding the reward and reset items; show() may turn it vertical when the description
     * text is too wide.
     */
    private LinearLayout llyt_layout_top;

    /**
     * The order matters: initView must fill the fields before initWindowView sets the content and
     * initData or initListener touch those views.
     */
    public TKAllActionPopupView(Context context) {
        super(context);
        mContext = context;
        initView();
        initWindowView();
        initData();
        initListener();

        // Applies the enabled or greyed look right away, then show() applies it again each time
        // the popup opens.
        setImageDisable();
    }

    /**
     * Picks normal or greyed icons and text colours for reward, reset, microphone, brush, video
     * collection and courseware from whether RoomSession.publishState has any entries; only looks
     * change, because clicks are gated later in onClick.
     */
    private void setImageDisable() {
        // Called first so that publishState is filled before its size is read below.
        RoomSession.getInstance().getUserPublishStateList();

        // A non-empty publishState means at least one publisher to act on, so the normal resources
        // are used; at size 0 every item switches to the disabled drawables and the p30 colours.
        if (RoomSession.publishState.size() > 0) {
            ivRewardAll.setImageResource(R.drawable.tk_allaction_jiangli_icon);
            tvRewardAll.setTextColor(mContext.getResources().getColor(R.color.color_ff232325));
            tvRewardAllDesc.setTextColor(mContext.getResources().getColor(R.color.color_232325_p50));

            ivReset.setImageResource(R.drawable.tk_allaction_fuwei_icon);
            tvReset.setTextColor(mContext.getResources().getColor(R.color.color_ff232325));

            tvMicrophone.setTextColor(mContext.getResources().getColor(R.color.color_ff232325));
            tvMicrophoneDesc.setTextColor(mContext.getResources().getColor(R.color.color_232325_p50));
            mMicrophoneOpenIv.setImageResource(R.drawable.tk_allaction_microphone_open_default);
            mMicrophoneOffIv.setImageResource(R.drawable.tk_allaction_microphone_off_default);
            mBrushOpenIv.setImageResource(R.drawable.tk_allaction_brush_open_default);
            mBrushOffIv.setImageResource(R.drawable.tk_allaction_brush_off_default);


            ivViewCollection.setImageResource(R.drawable.tk_allaction_video_collection_icon);
            tvViewCollection.setTextColor(mContext.getResources().getColor(R.color.color_ff232325));


            tvCoursewaWare.setTextColor(mContext.getResources().getColor(R.color.color_ff232325));
            tvCoursewaWareDesc.setTextColor(mContext.getResources().getColor(R.color.color_232325_p50));
        } else {
            ivRewardAll.setImageResource(R.drawable.tk_allaction_jiangli_icon_disabled);
            tvRewardAll.setTextColor(mContext.getResources().getColor(R.color.color_232325_p30));
            tvRewardAllDesc.setTextColor(mContext.getResources().getColor(R.color.color_232325_p30));

            ivReset.setImageResource(R.drawable.tk_allaction_fuwei_icon_disabled);
            tvReset.setTextColor(mContext.getResources().getColor(R.color.color_232325_p30));

            tvMicrophone.setTextColor(mContext.getResources().getColor(R.color.color_232325_p30));
            tvMicrophoneDesc.setTextColor(mContext.getResources().getColor(R.color.color_232325_p30));
            mMicrophoneOpenIv.setImageResource(R.drawable.tk_allaction_microphone_open_default_disabled);
            mMicrophoneOffIv.setImageResource(R.drawable.tk_allaction_microphone_off_default_disabled);
            mBrushOpenIv.setImageResource(R.drawable.tk_allaction_brush_open_default_disabled);
            mBrushOffIv.setImageResource(R.drawable.tk_allaction_brush_off_default_disabled);

            ivViewCollection.setImageResource(R.drawable.tk_allaction_video_collection_icon_disabled);
            tvViewCollection.setTextColor(mContext.getResources().getColor(R.color.color_232325_p30));

            tvCoursewaWare.setTextColor(mContext.getResources().getColor(R.color.color_232325_p30));
            tvCoursewaWareDesc.setTextColor(mContext.getResources().getColor(R.color.color_232325_p30));
        }
        // The items stay clickable in both branches; onClick dismisses without acting when
        // publishState is empty.
        mJiangliLl.setClickable(true);
        mFuweiLl.setClickable(true);
        mMicrophoneOffIv.setClickable(true);
        mMicrophoneOpenIv.setClickable(true);
        mBrushOffIv.setClickable(true);
        mBrushOpenIv.setClickable(true);
        ll_video_collection_click.setClickable(true);
    }

    /**
     * One listener, this popup, serves every clickable view, and onClick tells them apart by view
     * id.
     */
    private void initListener() {
        mJiangliLl.setOnClickListener(this);
        mFuweiLl.setOnClickListener(this);
        mMicrophoneOffIv.setOnClickListener(this);
        mMicrophoneOpenIv.setOnClickListener(this);
        mBrushOffIv.setOnClickListener(this);
        mBrushOpenIv.setOnClickListener(this);
        mFanyeIv.setOnClickListener(this);
        mVideoIsolationIv.setOnClickListener(this);
        mAudioIsolationIv.setOnClickListener(this);
        mSwitchPpeaker.setOnClickListener(this);

        // This click area is found in initView as well, so it must be looked up there before this
        // runs.
        ll_video_collection_click.setOnClickListener(this);
    }


    /**
     * 初始化view
     */
    private void initView() {
        // Inflated with no parent because the view becomes the PopupWindow content, and its size
        // comes from measuring in show().
        mView = LayoutInflater.from(mContext).inflate(R.layout.tk_layout_all_action, null);
        // Scales the whole tree to the screen before any sizes are read; show() uses ScreenScale
        // values in the same scaled units.
        ScreenScale.scaleView(mView);
        mJiangliLl = (LinearLayout) mView.findViewById(R.id.ll_aa_jiangli_container);
        mFuweiLl = (LinearLayout) mView.findViewById(R.id.ll_aa_fuwei_container);
        mSwitchSpeaker = (LinearLayout) mView.findViewById(R.id.ll_switch_speaker);
        llyt_layout_top = (LinearLayout) mView.findViewById(R.id.llyt_layout_top);

        mMicrophoneLl = (LinearLayout) mView.findViewById(R.id.ll_aa_microphone_container);

        ll_video_collection = (LinearLayout) mView.findViewById(R.id.ll_video_collection);
        ll_video_collection_click = (LinearLayout) mView.findViewById(R.id.ll_video_collection_click);

        mMicrophoneOffIv = (ImageView) mView.findViewById(R.id.iv_aa_microphone_off);
        mMicrophoneOpenIv = (ImageView) mView.findViewById(R.id.iv_aa_microphone_open);
        mBrushLl = (LinearLayout) mView.findViewById(R.id.ll_aa_brush_container);
        mBrushOffIv = (ImageView) mView.findViewById(R.id.iv_aa_brush_off);
        mBrushOpenIv = (ImageView) mView.findViewById(R.id.iv_aa_brush_open);
        mSwitchPpeaker = (ImageView) mView.findViewById(R.id.iv_switch_speaker);
        mFanyeLl = (LinearLayout) mView.findViewById(R.id.ll_aa_fanye);
        mFanyeIv = (ImageView) mView.findViewById(R.id.iv_aa_fanye);
        mVideoIsolationLl = (LinearLayout) mView.findViewById(R.id.ll_aa_video_isolation);
        mVideoIsolationIv = (ImageView) mView.findViewById(R.id.iv_aa_video_isolation);


        ivRewardAll = (ImageView) mView.findViewById(R.id.iv_reward_all);
        ivReset = (ImageView) mView.findViewById(R.id.iv_reset);
        tvRewardAll = (TextView) mView.findViewById(R.id.tv_reward_all);
        tvRewardAllDesc = (TextView) mView.findViewById(R.id.tv_reward_all_desc);
        tvReset = (TextView) mView.findViewById(R.id.tv_reset);
        tvMicrophone = (TextView) mView.findViewById(R.id.tv_microphone);
        tvMicrophoneDesc = (TextView) mView.findViewById(R.id.tv_microphone_desc);
        tvCoursewaWare = (TextView) mView.findViewById(R.id.tv_coursewa_ware);
        tvCoursewaWareDesc = (TextView) mView.findViewById(R.id.tv_coursewa_ware_desc);

        ivViewCollection = (ImageView) mView.findViewById(R.id.iv_view_collection);
        tvViewCollection = (TextView) mView.findViewById(R.id.tv_view_collection);

        mAudioIsolationLl = (LinearLayout) mView.findViewById(R.id.ll_aa_audio_isolation);
        mAudioIsolationIv = (ImageView) mView.findViewById(R.id.iv_aa_audio_isolation);

        // The speaker row exists only when the room enables control of student speakers;
        // setmSwitchSpeaker checks the same flag.
        mSwitchSpeaker.setVisibility(RoomControler.isControlStudentSpeakers() ? View.VISIBLE : View.GONE);

        TextView tv_courseware_flip_desc = (TextView) mView.findViewById(R.id.tv_courseware_flip_desc);
        // Caps the page-turn description at 298 scaled width units so long text wraps rather than
        // widening the popup.
        tv_courseware_flip_desc.setMaxWidth(ScreenScale.getScaleValueByWidth(298));

    }

    /**
     * 显示and隐藏相应的view
     */
    private void initData() {
        // Uses the talmeno RoomControler, not the zalnotra one imported above.
        ll_video_collection.setVisibility(com.zalnotra.room.RoomControler.isVideoCollection() ? View.VISIBLE : View.GONE);

        // Room type 0 hides microphone, reward, reset and page-turn rows; any other type hides the
        // two isolation rows and shows the class-wide controls instead.
        if (RoomInfo.getInstance().getRoomType() == 0) {
            mMicrophoneLl.setVisibility(View.GONE);
            mJiangliLl.setVisibility(View.GONE);
            mFuweiLl.setVisibility(View.GONE);
            mFanyeLl.setVisibility(View.GONE);
        } else {
            mVideoIsolationLl.setVisibility(View.GONE);
            mAudioIsolationLl.setVisibility(View.GONE);
            mMicrophoneLl.setVisibility(View.VISIBLE);
            mJiangliLl.setVisibility(View.VISIBLE);
            mFuweiLl.setVisibility(View.VISIBLE);

            if (com.zalnotra.room.RoomControler.isHiddenPageFlipButton()) {
                mFanyeLl.setVisibility(View.GONE);
            } else {
                mFanyeLl.setVisibility(View.VISIBLE);
            }
            // INVISIBLE rather than GONE keeps the brush row's space, so the layout around it does
            // not shift when drawing is turned off.
            if (RoomControler.isShowAllDraw()) {
                mBrushLl.setVisibility(View.VISIBLE);
            } else {
                mBrushLl.setVisibility(View.INVISIBLE);
            }
        }
        // The page-turn icon is synced from the room setting only after class has begun; before
        // that it keeps the layout's default image and isAllTurnPageState stays false.
        if (RoomSession.isClassBegin) {
            if (com.zalnotra.room.RoomControler.isStudentCanTurnPage()) {
                setAllTurnPageState(true);
            } else {
                setAllTurnPageState(false);
            }
        }
    }

    /**
     * Stores the page-turn state and swaps the switch icon, so onClick toggles from the right
     * value; callers can use it to sync the switch with state received elsewhere.
     */
    public void setAllTurnPageState(boolean state) {
        isAllTurnPageState = state;
        if (state) {//全员翻页
            mFanyeIv.setImageResource(R.drawable.tk_allaction_switch_open_icon);
        } else {
            mFanyeIv.setImageResource(R.drawable.tk_allaction_switch_close_icon);
        }
    }

    /**
     * 窗口view的一些设置
     */
    private void initWindowView() {
        // Height wraps the content; no width is set here, so the width comes from the PopupWindow
        // construction and defaults.
        setContentView(mView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background drawable together with outside-touchable lets a tap outside the
        // popup close it.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
        setAnimationStyle(android.R.style.Animation_Dialog);
    }

    /**
     * 展示view
     *
     * @param parent
     */
    public void show(final View parent) {
        // Posted to the parent's queue so the parent has been laid out and getWidth() returns its
        // real width instead of 0.
        parent.post(new Runnable() {
            @Override
            public void run() {
                // Measures with UNSPECIFIED specs because the popup is not attached yet, so the
                // content reports its natural width.
                mView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                TKLog.d("goyw", "mView:" + mView.getMeasuredWidth() + " parent :" + parent.getWidth() / 2);
                // Horizontal shift to line the popup up with the parent; for example, with a
                // measured width of 600, 10 scaled units equal to 10 and a parent width of 100,
                // offset = 590*3/4 - 50 = 442 - 50 = 392, and the popup is shown at x -392.
                int offset = (mView.getMeasuredWidth() - ScreenScale.getScaleValueByWidth(10)) * 3 / 4 - parent.getWidth() / 2;
                // A second call while the popup is already open does nothing, so the layout
                // changes below are not applied again.
                if (!isShowing()) {
                    Paint paint = new Paint();
                    paint.setTextSize(tvRewardAllDesc.getTextSize());

                    // 描述文字放不下时改为上下排列
                    if (paint.measureText(tvRewardAllDesc.getText().toString()) >= (mView.getMeasuredWidth() - ScreenScale.getScaleValueByWidth(240)) / 2) {
                        // Stacked vertically, reward and reset each take the full width so their
                        // descriptions fit; once set, the row stays vertical for later shows.
                        llyt_layout_top.setOrientation(LinearLayout.VERTICAL);
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mJiangliLl.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        mJiangliLl.setLayoutParams(layoutParams);

                        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) mFuweiLl.getLayoutParams();
                        layoutParams2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        mFuweiLl.setLayoutParams(layoutParams2);
                    }

                    // Drops 14 scaled height units below the parent, moved left by the offset
                    // computed above.
                    showAsDropDown(parent, -offset, ScreenScale.getScaleValueByHeight(14), Gravity.CENTER);

                    if (mView != null) {
                        // Refreshes the enabled or greyed look at each show, since publishState
                        // may have changed since construction.
                        setImageDisable();
                    }
                }
            }
        });

    }


    @Override
    public void onClick(View v) {
        // Page turning is refused with a toast unless
        // VersionJudgeUtil.allStudentUpdateNewVersion(3) reports that every student can handle it,
        // so an older client never receives the message.
        if (v.getId() == R.id.iv_aa_fanye) {
            if (!VersionJudgeUtil.allStudentUpdateNewVersion(3)) {
                TKToast.customToastTop(mContext, mContext.getString(R.string.old_version_unuse_tip));
                return;
            }
            if (isAllTurnPageState) {//关闭全体翻页
                isAllTurnPageState = false;
                TKToast.customToastTop(mContext, mContext.getString(R.string.no_flipping));
                allFlipping(false);
                mFanyeIv.setImageResource(R.drawable.tk_allaction_switch_close_icon);
                // When page turning is turned off, a user who can draw also republishes the
                // current document page to everyone, so all clients return to the page shown here.
                if (TKRoomManager.getInstance().getMySelf().canDraw) {
                    JSONObject showPage = Packager.pageSendData(WhiteBoradManager.getInstance().getCurrentFileDoc());

                    TKRoomManager.getInstance().pubMsg("ShowPage", "DocumentFilePage_ShowPage", "__all", showPage.toString(),
                            true, null,
                            null);
                }
                TkStatisticsManager.getInstance().onEventAllControlClick("click_forbid_allpaging", "禁止全体翻页");
            } else {//开启全体翻页
                isAllTurnPageState = true;
                TKToast.customToastTop(mContext, (mContext.getString(R.string.turn_the_page)));
                allFlipping(true);
                mFanyeIv.setImageResource(R.drawable.tk_allaction_switch_open_icon);
                TkStatisticsManager.getInstance().onEventAllControlClick("click_allow_allpaging", "全体翻页");
            }
        } else if (v.getId() == mSwitchPpeaker.getId()) {
            if (isOpenSpeaker) {
                isOpenSpeaker = false;
                mSwitchPpeaker.setImageResource(R.drawable.tk_allaction_switch_open_icon);
                TKRoomManager.getInstance().delMsg
                        ("ControlStudentSpeakers", "ControlStudentSpeakers",
                                "__allExceptAuditor",
                                "");

            } else {
                isOpenSpeaker = true;
                mSwitchPpeaker.setImageResource(R.drawable.tk_allaction_switch_close_icon);
                TKRoomManager.getInstance().pubMsg
                        ("ControlStudentSpeakers", "ControlStudentSpeakers",
                                "__allExceptAuditor",
                                "", true, "",
                                "");
            }
        }

        // Runs after the page-turn and speaker branches, so those still act and then close the
        // popup at size 0; every item below is skipped when no one is publishing.
        if (RoomSession.publishState.size() == 0) {
            this.dismiss();
            return;
        }

        // Reward and reset only log events and hand off to the listener, which may be null, and
        // the popup closes either way.
        if (v.getId() == R.id.ll_aa_jiangli_container) {
            AliYunBuryingPoint.BuryingPointEvent("android_tool_013");

            if (mItemListener != null) {
                mItemListener.sendAllGift();
            }
            this.dismiss();
        } else if (v.getId() == R.id.ll_aa_fuwei_container) {
            AliYunBuryingPoint.BuryingPointEvent("android_tool_014");
            TkStatisticsManager.getInstance().onEventAllControlClick("click_allreset", "全体复位");
            TKToast.customToastTop(mContext, (mContext.getString(R.string.reset_all_ready)));
            if (mItemListener != null) {
                mItemListener.recoveryAll();
            }
            this.dismiss();
        } else if (v.getId() == R.id.iv_aa_microphone_off) {
            AliYunBuryingPoint.BuryingPointEvent("android_tool_011");
            TkStatisticsManager.getInstance().onEventAllControlClick("click_close_allmic", "全体关麦");
            allMute();
            this.dismiss();
        } else if (v.getId() == R.id.iv_aa_microphone_open) {
            AliYunBuryingPoint.BuryingPointEvent("android_tool_012");
            TkStatisticsManager.getInstance().onEventAllControlClick("click_open_allmic", "全体开麦");
            allUnmute();
            this.dismiss();
        } else if (v.getId() == R.id.iv_aa_brush_off) {
            allDraw(false);
            this.dismiss();
        } else if (v.getId() == R.id.iv_aa_brush_open) {
            allDraw(true);
            this.dismiss();
        } else if (v.getId() == R.id.iv_aa_video_isolation) {
            if (isVideoIsolation) {
                isVideoIsolation = false;

                mVideoIsolationIv.setImageResource(R.drawable.tk_allaction_switch_close_icon);

                setVideoIsolation(false);
            } else {
                isVideoIsolation = true;

                mVideoIsolationIv.setImageResource(R.drawable.tk_allaction_switch_open_icon);
                setVideoIsolation(true);
            }
        } else if (v.getId() == R.id.iv_aa_audio_isolation) {
            if (isAudioIsolation) {
                isAudioIsolation = false;

                mAudioIsolationIv.setImageResource(R.drawable.tk_allaction_switch_close_icon);
                setAudioIsolation(false);
            } else {
                isAudioIsolation = true;

                mAudioIsolationIv.setImageResource(R.drawable.tk_allaction_switch_open_icon);
                setAudioIsolation(true);
            }
        } else if (v.getId() == ll_video_collection_click.getId()) {
            if (mItemListener != null) {
                mItemListener.onVideoCollection();
            }
        }
    }

    /**
     * 全员翻页课件
     * allTurnPage 控制变量true为全体翻页  false为禁止全体翻页
     */
    public void allFlipping(boolean allTurnPage) {
        // Publishes allTurnPage with the flag to everyone; the true argument and the ClassBegin
        // name passed to pubMsg tie the message to the class-begin message.
        JSONObject allTurnPageObj = new JSONObject();
        try {
            allTurnPageObj.put("allTurnPage", allTurnPage);
            TKRoomManager.getInstance().pubMsg("allTurnPage", "allTurnPage", "__all", allTurnPageObj.toString(),
                    true, "ClassBegin", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 涂鸦
     */
    private void allDraw(boolean openDraw) {
        // 给所有学生设置画笔权限
        JSONObject templateJson = new JSONObject();
        // Sends an AllGraffitiPermissions message whose type is openGraffiti or closeGraffiti to
        // all but auditors; a JSON failure is only printed, and the per-user changes below still
        // run.
        try {
            templateJson = new JSONObject();
            if (openDraw) {
                templateJson.put("type", "openGraffiti");
            } else {
                templateJson.put("type", "closeGraffiti");
            }
            TKRoomManager.getInstance().pubMsg("AllGraffitiPermissions", " ",
                    "__allExceptAuditor", templateJson.toString(), false, "AllGraffitiPermissions", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Refreshes RoomSession.playingList before the loop reads it.
        RoomSession.getInstance().getPlatformMemberList();
        for (int i = 0; i < RoomSession.playingList.size(); i++) {
            RoomUser user = RoomSession.playingList.get(i);

            if (openDraw) {
                // When opening, any user without a candraw property or whose candraw is not true
                // gets it set to true, whatever the role; users already allowed are left
                // unchanged.
                if (!user.properties.containsKey("candraw")
                        || (user.properties.containsKey("candraw") && !Tools.isTure(user.properties
                        .get("candraw")))) {
                    TKRoomManager.getInstance().changeUserProperty(user.peerId, "__allExceptAuditor", "candraw", true);
                }
            } else {
                // When closing, only users with role 2 lose candraw, so users with other roles
                // keep their drawing permission.
                if (user.role == 2) {
                    TKRoomManager.getInstance().changeUserProperty(user.peerId,
                            "__allExceptAuditor", "candraw", false);
                }
            }
        }
        // Republishes the current document page to everyone after the permission change;
        // showPageJSon is built but not sent.
        ShareDoc currentShareDoc = WhiteBoradManager.getInstance().getCurrentFileDoc();
        JSONObject showPageJSon = new JSONObject();
        JSONObject showPage = Packager.pageSendData(currentShareDoc);
        TKRoomManager.getInstance().pubMsg("ShowPage", "DocumentFilePage_ShowPage",
                "__all", showPage.toString(), true, null,
                null);
    }

    /**
     * 全员开麦!!
     */
    private void allUnmute() {
        // Publishes the allMute message with the value true to everyone, then updates each role 2
        // user in playingList through DoubleShotUtils.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("allMute", true);
            TKRoomManager.getInstance().pubMsg("allMute", "allMute",
                    "__all", jsonObject.toString(),
                    true, "allMute", null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        //获取所有会议成员列表
        RoomSession.getInstance().getPlatformMemberList();
        for (int i = 0; i < RoomSession.playingList.size(); i++) {
            RoomUser user = RoomSession.playingList.get(i);
            if (user.role == 2) {//控制的为非助教身份
                // Maps publish state 2 to 3 and 4 to 1; users in any other state and users with
                // other roles are left as they are.
                if (user.getPublishState() == 2) {
                    DoubleShotUtils.getInstance().pushNewState(user, "__all", 3);
                } else if (user.getPublishState() == 4) {
                    DoubleShotUtils.getInstance().pushNewState(user, "__all", 1);
                }
            }
        }
    }

    /**
     * 全员禁麦!!!
     */
    private void allMute() {
        // Publishes the allMute message with the value false, then moves role 2 users to a new
        // publish state unless their totalauthority property is true.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("allMute", false);
            TKRoomManager.getInstance().pubMsg("allMute", "allMute",
                    "__all", jsonObject.toString(),
                    true, "allMute", null);

        } catch (Exception e) {
            e.printStackTrace();
        }
        //获取所有会议成员列表
        RoomSession.getInstance().getPlatformMemberList();
        for (int i = 0; i < RoomSession.playingList.size(); i++) {
            RoomUser user = RoomSession.playingList.get(i);
            //若该用户不具有全体权限时
            if (!user.properties.containsKey("totalauthority") || (user.properties.containsKey
                    ("totalauthority") && !Tools.isTure(user.properties.get("totalauthority")))) {
                if (user.role == 2) {//控制的为非助教身份
                    // Maps publish state 3 to 2 and 1 to 4, the reverse of the mapping in
                    // allUnmute.
                    if (user.getPublishState() == 3) {
                        DoubleShotUtils.getInstance().pushNewState(user, "__all", 2);
                    } else if (user.getPublishState() == 1) {
                        DoubleShotUtils.getInstance().pushNewState(user, "__all", 4);
                    }

                }

            }

        }
    }


    /**
     * 同步扬声器开关的显示状态
     */
    public void setmSwitchSpeaker(boolean iscontrol) {
        // Changes nothing unless the speaker row is enabled for the room; otherwise it stores the
        // state and shows the same icon mapping that onClick uses.
        if (mSwitchPpeaker != null && RoomControler.isControlStudentSpeakers()) {
            isOpenSpeaker = iscontrol;
            mSwitchPpeaker.setImageResource(iscontrol ? R.drawable.tk_allaction_switch_close_icon :
                    R.drawable.tk_allaction_switch_open_icon);
        }
    }

    /**
     * Enables or blocks clicks on both brush images together; the images and text colours set by
     * setImageDisable are not changed.
     */
    public void setAllDraw(boolean isDraw) {
        if (isDraw) {
            if (mBrushOffIv != null && mBrushOpenIv != null) {
                mBrushOffIv.setClickable(true);
                mBrushOpenIv.setClickable(true);
            }
        } else {
            if (mBrushOffIv != null && mBrushOpenIv != null) {
                mBrushOffIv.setClickable(false);
                mBrushOpenIv.setClickable(false);
            }
        }

    }

    /**
     * 音频隔离
     */
    private void setAudioIsolation(boolean status) {
    }

    /**
     * 视频隔离
     */
    private void setVideoIsolation(boolean status) {
    }

    /**
     * Replaces any earlier listener; until one is set, reward, reset and video-collection clicks
     * do nothing except close the popup, or leave it open for video collection.
     */
    public void setTKAllActionItemClickListener(OnTKAllActionItemClickListener listener) {
        mItemListener = listener;
    }

    /**
     * Visibility of the whole video-collection row follows the room setting in initData, while
     * clicks go to the inner click area.
     */
    LinearLayout ll_video_collection; //看课界面
    LinearLayout ll_video_collection_click; //点击的区域

    /**
     * Callbacks for the actions the popup cannot do by itself; onClick calls each one only when a
     * listener is set.
     */
    public interface OnTKAllActionItemClickListener {

        /**
         * 全员发奖励
         */
        void sendAllGift();

        /**
         * 全员复位
         */
        void recoveryAll();

        /**
         * Called when the video-collection area is tapped; unlike the other two callbacks, the
         * popup is not dismissed afterwards.
         */
        void onVideoCollection();
    }
}
