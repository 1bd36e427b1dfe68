/*
 * Lays out a 16:9 live-stream area with a side column for the teacher placeholder and the chat/QA
 * panel, and plays an RTMP stream into its SurfaceView through IjkMediaPlayer. setActivity must be
 * called before any other method, because it stores the layout state and inflates the child views
 * that every other method uses; the pixel sizing runs later, in posted runnables, once the parent
 * has been measured. onPlayLive builds a player whose callbacks (onPrepared, onInfo, onError)
 * switch between the loading spinner, the status text and the video. The isPlay flag blocks
 * overlapping starts, and onError retries playback after a 1s, 2s or 4s delay while class is in
 * session.
 */
package com.zalnotra.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.SkinTool;
import com.talmeno.utils.Tools;
import com.zalnotra.ui.activity.LargeClassRoomActivity;
import com.zalnotra.ui.live.TKLiveChatQAContainer;
import com.velmeren.room.TKRoomManager;

import java.io.IOException;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class LargeClassLiveView extends RelativeLayout implements IMediaPlayer.OnPreparedListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener {
    private View v_bg;
    private TextView tv_load;
    private int imHeight;
    private boolean isClassOver = false;
    private boolean isPause;//用于 onPause 时释放，onResume 时播放
    private RelativeLayout.LayoutParams rlImParams;
    private ImageView ivTeaBg;
    private RelativeLayout rlLiveTeabg;
    private LinearLayout llLiveStatus;
    private TextView tvLiveStatus;
    private int imWidth;
    /**
     * Set when onPlayLive starts a player and cleared on the first rendered frame, on error, on
     * release, on pause or when setDataSource fails; while it is true, further onPlayLive calls
     * return at once.
     */
    private boolean isPlay;
    private int hid;
    private int wid;
    /**
     * Latch set by onStatus(false): once true, later onStatus calls are ignored until onPlayLive
     * resets it to false.
     */
    private boolean isDelClassBegin;
    private IjkMediaPlayer mMediaPlayer;
    private RelativeLayout rlIm;
    private SurfaceView surfaceView;
    private int mVideoWid;
    private int mVideoLeft;
    /**
     * Selects the arrangement: 1 puts the side column on the left, 2 and 4 hide the teacher
     * placeholder, and any other value puts the column on the right.
     */
    private int mLayoutState;
    private LargeClassRoomActivity largeClassRoomActivity;
    private boolean isClickClassbegin;
    private int toolBarHeight;
    private RelativeLayout rl_loadding;
    private ImageView loadingImageView;

    int mTeaVideoHid;

    public LargeClassLiveView(Context context) {
        this(context, null);
    }

    /**
     * Delay before the next automatic retry in onError; it cycles through 1000, 2000 and 4000 ms.
     */
    private int delayMillis = 1000;

    private TKLiveChatQAContainer container;
    private int connectionCount;
    private int xmHei;
    private Context mContext;

    /**
     * Read once by onError, which then replays the stream at once and clears the flag.
     */
    public void setOnClickClassBegin(boolean clickClassbegin) {
        isClickClassbegin = clickClassbegin;
    }

    public void onClassOver(boolean classOver) {
        isClassOver = classOver;
    }

    public LargeClassLiveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LargeClassLiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Fills the parent by default; the real video geometry is set later by initView(int).
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContext = context;
    }

    private View contentView;

    /**
     * The constructors do not inflate anything, so this call must come first; onStatus,
     * onLiveViewState and the player methods all dereference views assigned in initView.
     */
    public void setActivity(LargeClassRoomActivity largeClassRoomActivity, int mLayoutState) {
        this.largeClassRoomActivity = largeClassRoomActivity;
        this.mLayoutState = mLayoutState;
        initView(mContext);
    }

    private void initView(Context context) {
        // Inflating with this view as root attaches the layout's children directly to this
        // RelativeLayout.
        contentView = LayoutInflater.from(context).inflate(R.layout.tk_layout_large_class_live, this);
        surfaceView = contentView.findViewById(R.id.sv_live);
        v_bg = contentView.findViewById(R.id.v_bg);
        ivTeaBg = contentView.findViewById(R.id.iv_live_teabg);
        rlLiveTeabg = contentView.findViewById(R.id.rl_live_teabg);
        llLiveStatus = contentView.findViewById(R.id.ll_live_status);
        tvLiveStatus = contentView.findViewById(R.id.tv_live_status);
        loadingImageView = contentView.findViewById(R.id.loadingImageView);
        SkinTool.getmInstance().setLoadingSkin(mContext, loadingImageView);
        tv_load = contentView.findViewById(R.id.tv_load);
        rlIm = contentView.findViewById(R.id.rl_im);
        rl_loadding = contentView.findViewById(R.id.rl_loadding);
        // Deferred with post so that the parent has been measured by then; initView(int) reads its
        // measured height.
        rl_loadding.post(new Runnable() {
            @Override
            public void run() {
                initView(ScreenScale.getScreenWidth());
            }
        });

        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);// 使得背景透明
        surfaceView.setZOrderMediaOverlay(true); //显示在SurfaceView之上
        //默认，学生不开播
        onStatus(true);
        onLiveViewState(false);
    }

    RelativeLayout.LayoutParams videoParams;

    /**
     * Fits a 16:9 area into the parent's height minus a toolbar band. Example with a 1920x1080
     * parent: toolBarHeight 102, usable height 978, 978*16/9 = 1738, which is less than 1920, so
     * mVideoWid = 1738, mVideoLeft = 91, video height 977 and top 0.
     */
    private void initView(final int screenWidth) {
        this.wid = screenWidth;
        // Assumes a parent is already attached; it is cast to View to read its measured height.
        this.hid = ((View) this.getParent()).getMeasuredHeight();

        // Integer division truncates in order: 1920/7 = 274, then *3 = 822, /4 = 205, and *0.5 =
        // 102.5 cast down to 102.
        toolBarHeight = (int) (wid / 7 * 3 / 4 * 0.5);
        // When the 16:9 width at full height exceeds the screen, the video is width-limited and
        // starts at 0; otherwise it is centred horizontally.
        mVideoLeft = (((hid - toolBarHeight) * 16 / 9 > wid) ? 0 : ((wid - (hid - toolBarHeight) * 16 / 9) / 2));

        mVideoWid = (hid - toolBarHeight) * 16 / 9 > wid ? wid : (hid - toolBarHeight) * 16 / 9;//16:9 直播界面宽
        // Teacher box height is a quarter of the video width scaled by the room's height/width
        // ratio; for a 3:4 ratio, 1738/4 = 434, then 434*3/4 = 325.
        mTeaVideoHid = mVideoWid / 4 * RoomInfo.getInstance().getHid_ratio() / RoomInfo.getInstance().getWid_ratio();

        int top = 0;
        videoParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        videoParams.width = mVideoWid;
        videoParams.height = videoParams.width * 9 / 16;
        //宽度受限时，上下留出的边距居中
        top = (hid - toolBarHeight) * 16 / 9 > wid ? (hid - toolBarHeight - videoParams.height) / 2 : top;
        videoParams.topMargin = top;
        videoParams.leftMargin = mVideoLeft;

        surfaceView.setLayoutParams(videoParams);

        // The chat column is one quarter of the video wide and fills the height left below the
        // teacher box.
        rlImParams = (RelativeLayout.LayoutParams) rlIm.getLayoutParams();
        imWidth = mVideoWid / 4;
        imHeight = videoParams.height - mTeaVideoHid;
        rlImParams.width = imWidth;
        rlImParams.height = imHeight;
        rlImParams.topMargin = mTeaVideoHid + top;

        // States 4 and 2 drop the column background and the teacher placeholder; state 1 docks the
        // column left, inset by mVideoLeft; any other state docks it right.
        if (mLayoutState == 4 || mLayoutState == 2) {
            rlIm.setBackground(null);
            rlLiveTeabg.setVisibility(GONE);
            rlImParams.addRule(ALIGN_PARENT_LEFT);

        } else if (mLayoutState == 1) {
            rlImParams.addRule(ALIGN_PARENT_LEFT);
            rlImParams.leftMargin = mVideoLeft;
        } else {
            rlImParams.rightMargin = mVideoLeft;
            rlImParams.addRule(ALIGN_PARENT_RIGHT);
        }
        rlIm.setLayoutParams(rlImParams);

        RelativeLayout.LayoutParams teaBgParams = (RelativeLayout.LayoutParams) rlLiveTeabg.getLayoutParams();
        teaBgParams.width = rlImParams.width;
        teaBgParams.height = mTeaVideoHid;

        // v_bg covers the three quarters of the video beside the column: to its right in state 1,
        // to its left in the right-docked states; states 2 and 4 leave it unsized.
        if (mLayoutState == 1) {
            //设置为上课时，占住区域
            RelativeLayout.LayoutParams v_bgParams = (RelativeLayout.LayoutParams) v_bg.getLayoutParams();
            v_bgParams.width = mVideoWid - rlImParams.width;
            v_bgParams.height = mVideoWid * 9 / 16;
            v_bgParams.leftMargin = mVideoLeft + imWidth;
            v_bgParams.topMargin = top;
            v_bg.setLayoutParams(v_bgParams);
        } else if (mLayoutState != 2 && mLayoutState != 4) {
            //设置为上课时，占住区域
            RelativeLayout.LayoutParams v_bgParams = (RelativeLayout.LayoutParams) v_bg.getLayoutParams();
            v_bgParams.width = mVideoWid - rlImParams.width;
            v_bgParams.height = mVideoWid * 9 / 16;
            v_bgParams.leftMargin = mVideoLeft ;
            v_bgParams.topMargin = top;
            v_bg.setLayoutParams(v_bgParams);
        }
        // The placeholder follows the column side; in the right-docked case leftMargin is also set
        // to start three column-widths past the video's left edge.
        if (mLayoutState == 1) {
            teaBgParams.removeRule(ALIGN_PARENT_RIGHT);
            teaBgParams.addRule(ALIGN_PARENT_LEFT);
            teaBgParams.leftMargin = mVideoLeft;
        } else {
            teaBgParams.removeRule(ALIGN_PARENT_LEFT);
            teaBgParams.addRule(ALIGN_PARENT_RIGHT);
            teaBgParams.rightMargin = mVideoLeft;
            teaBgParams.leftMargin = mVideoLeft + rlImParams.width * 3;
        }
        teaBgParams.topMargin = top;

        RelativeLayout.LayoutParams ivTeabgParams = (RelativeLayout.LayoutParams) ivTeaBg.getLayoutParams();
        ivTeabgParams.width = rlImParams.width;
        ivTeabgParams.height = mTeaVideoHid * 3 / 5;
        // Posted so that the measured widths of the status text and loading view exist. Both are
        // centred on the full video in states 2/4, or on the 3/4 area: the centre is 5/8 of the
        // width when the column is on the left and 3/8 when it is on the right.
        llLiveStatus.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams textViewParams = (RelativeLayout.LayoutParams) llLiveStatus.getLayoutParams();
                RelativeLayout.LayoutParams loadingViewParams = (RelativeLayout.LayoutParams) rl_loadding.getLayoutParams();
                if (mLayoutState == 4 || mLayoutState == 2) {
                    textViewParams.leftMargin = mVideoLeft + mVideoWid / 2 - llLiveStatus.getMeasuredWidth() / 2;
                    loadingViewParams.leftMargin = mVideoLeft + mVideoWid / 2 - (rl_loadding.getMeasuredWidth() / 2);
                } else if (mLayoutState == 1) {
                    loadingViewParams.leftMargin = mVideoLeft + mVideoWid / 8 * 5 - (rl_loadding.getMeasuredWidth() / 2);
                    textViewParams.leftMargin = mVideoLeft + mVideoWid / 8 * 5 - (llLiveStatus.getMeasuredWidth() / 2);
                } else {
                    loadingViewParams.leftMargin = mVideoLeft + mVideoWid / 8 * 3 - (rl_loadding.getMeasuredWidth() / 2);
                    textViewParams.leftMargin = mVideoLeft + mVideoWid / 8 * 3 - (llLiveStatus.getMeasuredWidth() / 2);
                }
                llLiveStatus.setLayoutParams(textViewParams);
                rl_loadding.setLayoutParams(loadingViewParams);
                // If the real content width differs from the screen width by more than 10 px, the
                // layout is redone with the content width; the next pass compares that width with
                // itself, so it stops there.
                if (contentView.getWidth() > 100 && Math.abs(screenWidth - contentView.getWidth()) > 10) {
                    initView(contentView.getWidth());
                }
            }
        });
    }

    /**
     * Puts the chat view into the side column rlIm.
     */
    public void setImView(RelativeLayout lin_bottom_chat) {
        this.setUpStageChatQaView(rlIm, lin_bottom_chat);
    }

    //聊天，问答区域
    public void setUpStageChatQaView(RelativeLayout rel_control_layout, RelativeLayout lin_bottom_chat) {
        // Does nothing when the room control says the IM list is hidden.
        if (!RoomControler.isShowImList()) {
            return;
        }
        // The chat view is detached first because a View can have only one parent, and addView
        // would throw if it were still attached.
        ViewParent viewParent = lin_bottom_chat.getParent();
        if (viewParent != null && viewParent instanceof ViewGroup) {
            ((ViewGroup) viewParent).removeView(lin_bottom_chat);
        }
        JSONObject roomJsonObj = TKRoomManager.getInstance().getRoomProperties();//获取房间属性

        // Room layouts 3 and 12 wrap the chat in a TKLiveChatQAContainer, which is created once
        // and reused on later calls; any other layout, or missing room properties, adds the chat
        // view directly.
        int mRoomLayout = roomJsonObj != null ? roomJsonObj.optInt("roomlayout") : 0;
        if (roomJsonObj != null && (3 == mRoomLayout || 12 == mRoomLayout)) {
            if (container == null)
                container = new TKLiveChatQAContainer(mContext);
            container.setChatView(lin_bottom_chat);
            ViewParent vp = container.getParent();
            if (vp instanceof ViewGroup) {
                ((ViewGroup) vp).removeView(container);
            }

            // rlImParams is null until initView(int) has run, and the resizing is skipped until
            // then. When this user is publishing, the column loses its outer margin, widens by
            // half of mVideoLeft (e.g. 434 + 45 = 479) and shortens by however much taller the
            // teacher box becomes at that width.
            if (rlImParams != null) {
                if (3 == mRoomLayout) {
                    rlImParams.rightMargin = TKRoomManager.getInstance().getMySelf().publishState > 0 ? 0 : mVideoLeft;
                } else {
                    rlImParams.leftMargin = TKRoomManager.getInstance().getMySelf().publishState > 0 ? 0 : mVideoLeft;
                }
                rlImParams.width = TKRoomManager.getInstance().getMySelf().publishState > 0 ? imWidth + mVideoLeft / 2 : imWidth;
                int height = (imWidth + mVideoLeft / 2) * RoomInfo.getInstance().getHid_ratio() / RoomInfo.getInstance().getWid_ratio();// 此处根据宽度等比算出 高度
                rlImParams.height = TKRoomManager.getInstance().getMySelf().publishState > 0 ? imHeight - (height - mTeaVideoHid) : imHeight;
                // The recalculated rlImParams are applied to the container passed in, which is
                // rlIm when called from setImView.
                rel_control_layout.setLayoutParams(rlImParams);
            }
            rel_control_layout.addView(container);
        } else {
            rel_control_layout.addView(lin_bottom_chat);
        }
    }

    /**
     * 直播 界面状态
     */
    public void onLiveViewState(boolean liveViewState) {
        // true shows the video and hides every placeholder; in states 2 and 4 the teacher
        // placeholder stays hidden either way.
        surfaceView.setVisibility(liveViewState ? VISIBLE : GONE);
        rlLiveTeabg.setVisibility(liveViewState || mLayoutState == 4 || mLayoutState == 2 ? GONE : VISIBLE);
        ivTeaBg.setVisibility(liveViewState ? GONE : VISIBLE);
        v_bg.setVisibility(liveViewState ? GONE : VISIBLE);
        llLiveStatus.setVisibility(liveViewState ? GONE : VISIBLE);
    }


    /**
     * 直播 状态提示是否显示
     */
    public void liveStatus(boolean ShowStatus) {
        llLiveStatus.setVisibility(ShowStatus ? VISIBLE : GONE);
    }

    // 老师上课状态
    boolean isTeaClassBegin;

    /**
     * 设置 直播状态
     */
    public void onStatus(boolean classBegin) {
        // Once class-not-begun has been latched, status updates are ignored until a new playback
        // attempt clears the latch.
        if (isDelClassBegin) {
            return;
        }

        isDelClassBegin = !classBegin;
        if (isDelClassBegin) {
            surfaceView.setVisibility(GONE);
        }
        tvLiveStatus.setText(mContext.getString(classBegin ? R.string.live_statue1 : R.string.live_statue2));
    }

    /**
     * Returns without action on an empty URL or while a start is already in progress; the
     * switch-view flag only picks the loading text.
     */
    public void onPlayLive(String rtmpUrl, boolean isSwitchVideoView) {
        if (TextUtils.isEmpty(rtmpUrl)) {
            return;
        }
        try {
            if (isPlay) {
                return;
            }
            isDelClassBegin = false;
            isPlay = true;
            tv_load.setText(mContext.getResources().getString(isSwitchVideoView ? R.string.help_loading : R.string.please_be_patient));
            isVideoLoadding(true);
            llLiveStatus.setVisibility(GONE);//设置为隐藏
            // Any previous player is released before it is replaced, so that only one native
            // player holds the surface.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = new IjkMediaPlayer();
            /*只输出错误日志*/
            IjkMediaPlayer.native_setLogLevel(IjkMediaPlayer.IJK_LOG_ERROR);

            // Hardware decoding is off, and start-on-prepared is off so that onPrepared starts
            // playback; the small probe size, short analyze duration, packet flushing, zero
            // buffering and frame dropping cut start-up delay for live streams.
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 1);
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 8);
            mMediaPlayer.setOption(1, "analyzemaxduration", 100L);
            mMediaPlayer.setOption(1, "probesize", 10240L);
            mMediaPlayer.setOption(1, "flush_packets", 1L);
            mMediaPlayer.setOption(4, "packet-buffering", 0L);
            mMediaPlayer.setOption(4, "framedrop", 1L);

            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setDisplay(surfaceView.getHolder());
            // Rebinds the player to the holder whenever the surface changes, so the video follows
            // size changes.
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {

                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setDisplay(holder);
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {

                }
            });
            mMediaPlayer.setDataSource(mContext, Uri.parse(rtmpUrl), null);
            // Preparation is asynchronous; onPrepared, onInfo and onError carry on from here.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            isPlay = false;
            isVideoLoadding(false);
        }
    }

    /**
     * Stops playback and the spinner; the player reference is kept and released again by the next
     * onPlayLive.
     */
    public void onRelease() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        isPlay = false;
        isVideoLoadding(false);
    }

    /**
     * Releases the player and records the pause so that onResumeLive knows to restart; the surface
     * is hidden and its overlay Z-order dropped.
     */
    public void onPauseLive() {
        isPause = true;
        isPlay = false;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        surfaceView.setZOrderMediaOverlay(false);
        surfaceView.setVisibility(GONE);
    }

    /**
     * Replays only after onPauseLive, using the room's current RTMP URL; the surface is shown
     * again in every case.
     */
    public void onResumeLive() {
        if (isPause) {
            onPlayLive(RoomInfo.getInstance().getLiveRtmp(), false);
        }
        surfaceView.setVisibility(VISIBLE);
        surfaceView.setZOrderMediaOverlay(true);
        isPause = false;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        rl_loadding.setVisibility(GONE);
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int i, int i1) {
        if (i == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            isVideoLoadding(false);
            //视频流开始播放的时候 再设置
            onLiveViewState(true);
            isPlay = false;
            connectionCount = 0;
        }
        return false;
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        isPlay = false;
        isVideoLoadding(false);
        onLiveViewState(false);
        // One immediate replay after the user started class; the flag is cleared so that this
        // happens only once.
        if (isClickClassbegin) {
            onPlayLive(RoomInfo.getInstance().getLiveRtmp(), false);
            isClickClassbegin = false;
        }
        // On MEDIA_ERROR_IJK_PLAYER with network available, playback is retried after a delay while
        // class is in session. Without network, an offline status is shown.
        if (what == IMediaPlayer.MEDIA_ERROR_IJK_PLAYER) {
            if (Tools.isNetworkAvailable(mContext)) {
                // Passes the inverse of isTeaClassBegin; while that is false, the live_statue1
                // text shows and the latch stays unset.
                onStatus(!isTeaClassBegin);
                onLiveViewState(false);
                if (RoomSession.isClassBegin) {
                    rl_loadding.setVisibility(VISIBLE);
                    llLiveStatus.setVisibility(GONE);
                    rl_loadding.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the retry once the activity is finishing; the cast assumes the
                            // context is an Activity.
                            if (mContext != null && !((Activity) mContext).isFinishing()) {
                                onPlayLive(RoomInfo.getInstance().getLiveRtmp(), false);
                                // 重试间隔 1s -> 2s -> 4s -> 1s 循环
                                delayMillis = delayMillis == 1000 ? 2000 : delayMillis == 2000 ? 4000 : 1000;
                            }
                        }
                    }, delayMillis);
                } else {
                    if (isClassOver && mContext instanceof LargeClassRoomActivity) {
                        /*老师下课时收到下课信令，但是视频还在，将页面状态改为下课*/
                        ((LargeClassRoomActivity) mContext).acceptSignalingClassOver();
                        onStatus(false);
                    }
                }
            } else {
                // Without a network connection, only the offline text live_statue3 is shown and no
                // retry is scheduled.
                onLiveViewState(false);
                tvLiveStatus.setText(mContext.getString(R.string.live_statue3));
            }
        }
        return false;
    }

    /**
     * 设置 视频等待动画
     */
    public void isVideoLoadding(boolean isloadding) {
        rl_loadding.setVisibility(isloadding ? VISIBLE : GONE);
        rlLiveTeabg.setVisibility(isloadding ? (mLayoutState == 4 ? (GONE) : VISIBLE) : GONE);
        tvLiveStatus.setVisibility(isloadding ? GONE : VISIBLE);
    }
}
