/*
 * Shows the recorded videos of the current room. On start it posts the room serial to the
 * record-list endpoint and parses the reply into playBackListBean, which then shows either a play
 * entry or an empty notice. The user can play the first recording or pick one from a popup list,
 * in a CustomVideoView driven by a MediaController. Path, list index and position are saved in
 * onPause and onSaveInstanceState, and onResume uses them to restart playback. The screen also
 * manages the eye-protection overlay, a share button and a one-time tip. Leaving either just
 * returns result 100 when opened from the large classroom, or first tears down the room, session
 * and whiteboard singletons.
 */
package com.zalnotra.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.talmeno.Config;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.talmeno.manage.WBSession;
import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.entity.CheckRoomBean;
import com.zalnotra.entity.PlayBackListBean;
import com.zalnotra.room.RoomClient;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.room.RoomVariable;
import com.zalnotra.skin.SkinUtil;
import com.zalnotra.tools.FullScreenTools;
import com.zalnotra.tools.FunctionSetManage;
import com.zalnotra.utils.ActivityManagerUtil;
import com.zalnotra.utils.LiveClassPlayBackListPop;
import com.zalnotra.utils.SharePreferenceUtil;
import com.zalnotra.viewutils.CustomVideoView;
import com.zalnotra.viewutils.EyeProtectionUtil;
import com.zalnotra.viewutils.LiveClassPlayBackTipPop;
import com.zalnotra.viewutils.VideoSpeedUtil;
import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.velmeren.room.TKRoomManager;
import com.obnovex.functiondomain.Share.TkShareApi;
import com.obnovex.functiondomain.TKPluginsManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：大班课回放
 */
public class LivePlayBackActivity extends Activity {
    /**
     * Player view; its play and pause callbacks, set in initClick, write the play state of the
     * record at playVideoItem.
     */
    private CustomVideoView mVideoView;
    private MediaController mMediaController;
    /**
     * URL last handed to initMediaPlay; saved across recreation so onResume can reload the same
     * recording.
     */
    private String mMP4Path;
    private View view;

    private CheckBox playbackList, playbackShare, playbackEyeProtection;
    private TextView playBackTv, playBackNotingTv, playBackTitle;
    private LinearLayout playBackLl, playBackLl2;
    private RelativeLayout playBackRl, playBackRl2, playBackTotal;
    private ImageView playBackClose, iv_background, iv_back;

    private PlayBackListBean playBackListBean;
    private LiveClassPlayBackListPop liveClassPlayBackListPop;
    private LiveClassPlayBackTipPop liveClassPlayBackTipPop;
    private CheckRoomBean.ShareBean shareBean;

    private Gson gson;
    private int nRet = -1;
    /**
     * Initial checked state of the eye-protection box, read from the "isEye" extra.
     */
    private boolean isEye;
    /**
     * Index into the record list of the recording in the player; -1 until one is started, and the
     * pause callback skips -1.
     */
    private int playVideoItem = -1;
    /**
     * Milliseconds captured in onPause while playing; a non-zero value makes onResume reopen the
     * video at that point.
     */
    private int videoCurrentPosition = 0;
    /**
     * Half of the width left over beside the video, measured after layout and used as the
     * controller's right margin.
     */
    private int left;
    /**
     * When this extra equals "largeClassRoomActivity", leaving only finishes with a result; any
     * other value also tears the room down.
     */
    private String formActivity;
    private Intent intent;
    /**
     * Set only on the light exit path, so that onStop leaves the eye-protection overlay open.
     */
    private boolean isback;

    /**
     * Static, so the server part comes from RoomClient.webServer as it stands when this class is
     * first loaded.
     */
    private static final String URI = Config.REQUEST_HEADERS + RoomClient.webServer + "/ClientAPI/getmp4recordlist";
    /**
     * Countdown from the last video tap; replaced on every tap so only the newest three-second
     * window runs.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // An intent carrying FLAG_ACTIVITY_BROUGHT_TO_FRONT ends this instance before any view,
        // listener or request is set up.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        view = LayoutInflater.from(this).inflate(R.layout.activity_live_play_back, null);
        setContentView(view);
        // Registered as the current activity here and cleared again in onDestroy.
        ActivityManagerUtil.getInstance().setCurrentActivity(this);
        isEye = getIntent().getBooleanExtra("isEye", false);
        // initView also starts the list request and wires the listeners, so it runs before the
        // saved values are restored below.
        initView();
        // Restored values only take effect in onResume, which needs both a loaded list and a
        // non-zero position.
        if (savedInstanceState != null) {
            mMP4Path = savedInstanceState.getString("mMP4Path");
            videoCurrentPosition = savedInstanceState.getInt("videoCurrentPosition");
            playVideoItem = savedInstanceState.getInt("playVideoItem");
        }
        // The list button's click handler toggles the selected flag to choose between showing and
        // closing the popup, so the flag is cleared shortly after start.
        playbackList.postDelayed(new Runnable() {
            @Override
            public void run() {
                playbackList.setSelected(false);
            }
        }, 50);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These three values are what onResume needs to put the same recording back at the same
        // position.
        outState.putString("mMP4Path", mMP4Path);
        outState.putInt("playVideoItem", playVideoItem);
        outState.putInt("videoCurrentPosition", videoCurrentPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback is restarted only when the list has loaded, the player is idle and a position
        // was captured. For example, pausing at 42000 ms leads, after one second, to
        // initMediaPlay(mMP4Path, 42000).
        if (null != playBackListBean) {
            if (null != mVideoView) {
                if (!mVideoView.isPlaying() && videoCurrentPosition != 0) {
                    playBackLl2.setVisibility(View.GONE);
                    playBackRl2.setVisibility(View.VISIBLE);
                    mVideoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (playBackListBean != null) {
                                playBackListBean.getRecordlist().get(playVideoItem).setPlayState(1);
                                initMediaPlay(mMP4Path, videoCurrentPosition);
                            }
                        }
                    }, 1000);
                }
            }
        }
        // onStop closes the overlay when the screen goes to the background, so it is reopened here
        // if the box is still checked.
        if (playbackEyeProtection.isChecked()) {
            EyeProtectionUtil.openSuspensionWindow(LivePlayBackActivity.this, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Same two exit paths as the back area's click handler in initClick; both return result
        // 100 with the eye-protection state in "isEye".
        if ("largeClassRoomActivity".equals(formActivity)) {
            Intent intent = new Intent();
            intent.putExtra("isEye", playbackEyeProtection.isChecked());
            setResult(100, intent);
            isback = true;
            finish();
        } else {
            // Teardown order: leave the room, detach the room observer, stop and reset the
            // session, release the whiteboard, then destroy the room manager.
            TKRoomManager.getInstance().leaveRoom();
            TKRoomManager.getInstance().registerRoomObserver(null);
            RoomSession.getInstance().onStop();
            RoomSession.getInstance().resetRoomSession();
            //销毁画板信息
            WBSession.getInstance().onRelease();
            //销毁云房间实例
            TKRoomManager.getInstance().destroy();
            Intent intent = new Intent();
            intent.putExtra("isEye", playbackEyeProtection.isChecked());
            setResult(100, intent);
            finish();
        }
        super.onBackPressed();
    }

    private void initView() {
        playBackLl = (LinearLayout) findViewById(R.id.play_back_ll);
        playBackTitle = (TextView) findViewById(R.id.play_back_title);
        playBackRl = (RelativeLayout) findViewById(R.id.play_back_rl);
        playBackTotal = (RelativeLayout) findViewById(R.id.play_back_total);
        mVideoView = (CustomVideoView) findViewById(R.id.play_back_vv);
        playbackList = (CheckBox) findViewById(R.id.playback_list);
        playbackShare = (CheckBox) findViewById(R.id.playback_share);
        playBackTv = (TextView) findViewById(R.id.play_back_tv);
        playBackNotingTv = (TextView) findViewById(R.id.play_back_noting_tv);
        playbackEyeProtection = (CheckBox) findViewById(R.id.playback_eye_protection);
        playBackLl2 = (LinearLayout) findViewById(R.id.play_back_ll2);
        playBackRl2 = (RelativeLayout) findViewById(R.id.play_back_rl2);
        iv_background = (ImageView) findViewById(R.id.iv_background);
        iv_back = (ImageView) findViewById(R.id.iv_back);

        // On notched screens the playback panel's right margin is set to the status bar height, so
        // its content stays clear of the cutout.
        boolean hasNotchInScreen = FullScreenTools.hasNotchInScreen(this);
        boolean hasNotchInOppo = FullScreenTools.hasNotchInOppo(this);
        boolean hasNotchInScreenAtVoio = FullScreenTools.hasNotchInScreenAtVoio(this);
        if (hasNotchInScreen || hasNotchInOppo || hasNotchInScreenAtVoio) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) playBackRl2.getLayoutParams();

            int marginRight = ScreenScale.getStatusBarHeight();
            p.rightMargin = marginRight;
        }

        playBackClose = (ImageView) findViewById(R.id.play_back_close);
        // The share button stays hidden unless both the function setting and the share plugin
        // allow it.
        if (FunctionSetManage.getInstance().isOpenUmengShare()) {
            if (TKPluginsManager.getInstance().getShareApi().isShowShareButton(this)) {
                playbackShare.setVisibility(View.VISIBLE);
            }
        }
        mMediaController = new MediaController(this);
        // formActivity picks the title text here and the exit path later; shareBean supplies link,
        // title, picture and description to the share call.
        intent = getIntent();
        formActivity = intent.getStringExtra("formActivity");
        shareBean = (CheckRoomBean.ShareBean) intent.getSerializableExtra("shareBean");
        if ("largeClassRoomActivity".equals(formActivity)) {
            playBackTitle.setText(R.string.back_to_classroom);
        } else {
            playBackTitle.setText(R.string.leave_the_classroom);
        }

        // A background image URL, loaded with Glide, takes precedence; the room colour is used
        // only when there is no URL and the colour is non-empty.
        String url = RoomInfo.getInstance().getBackgroundimg();
        if (TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(RoomInfo.getInstance().getBackgroundcolor())) {
                iv_background.setBackgroundColor(Color.parseColor(RoomInfo.getInstance().getBackgroundcolor()));
            }
        } else {
            Glide.with(iv_background).load(url).into(iv_background);
        }

        // Icons, title colour and button selectors follow the skin's dark or light mode.
        if (SkinUtil.getInstance().isDeepColorMode()) {
            iv_back.setImageResource(R.drawable.icon_back_white);
            playBackTitle.setTextColor(getColor(R.color.white));
            playbackList.setBackgroundResource(R.drawable.tk_selector_playback_list);
            playbackShare.setBackgroundResource(R.drawable.tk_selector_share);
            playbackEyeProtection.setBackgroundResource(R.drawable.tk_selector_eye_protection);
        } else {
            iv_back.setImageResource(R.drawable.icon_back_black);
            playBackTitle.setTextColor(getColor(R.color.color_ff232325));
            playbackList.setBackgroundResource(R.drawable.tk_selector_playback_list_black);
            playbackShare.setBackgroundResource(R.drawable.tk_selector_share_black);
            playbackEyeProtection.setBackgroundResource(R.drawable.tk_selector_eye_protection_black);
        }

        // The box is checked before initClick attaches its listener, so restoring the state here
        // opens no overlay and asks for no permission.
        playbackEyeProtection.setChecked(isEye);
        initHttpRequest();
        initClick();
        // One-second delay before the first-run tip is anchored to the list button.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                showTipPop();//第一次打开大班课回放的时候提示
            }
        }.start();
    }

    private void initClick() {
        // Marks the current record 1 when playback starts and 2 when it pauses; the size check
        // keeps an index past the list end from being used.
        mVideoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                if (playBackListBean != null && playBackListBean.getRecordlist() != null) {
                    if (playBackListBean.getRecordlist().size() > playVideoItem) {
                        playBackListBean.getRecordlist().get(playVideoItem).setPlayState(1);
                    }
                }
            }

            @Override
            public void onPause() {
                if (playBackListBean != null && playBackListBean.getRecordlist() != null) {
                    if (playBackListBean.getRecordlist().size() > playVideoItem) {
                        if (playVideoItem != -1) {
                            playBackListBean.getRecordlist().get(playVideoItem).setPlayState(2);
                        }
                    }
                }
            }
        });
        // Back area: same behaviour as onBackPressed, but without the call to super.
        playBackLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("largeClassRoomActivity".equals(formActivity)) {
                    Intent intent = new Intent();
                    intent.putExtra("isEye", playbackEyeProtection.isChecked());
                    setResult(100, intent);
                    isback = true;
                    finish();
                } else {
                    TKRoomManager.getInstance().leaveRoom();
                    TKRoomManager.getInstance().registerRoomObserver(null);
                    RoomSession.getInstance().onStop();
                    RoomSession.getInstance().resetRoomSession();
                    //销毁画板信息
                    WBSession.getInstance().onRelease();
                    //销毁云房间实例
                    TKRoomManager.getInstance().destroy();

                    Intent intent = new Intent();
                    intent.putExtra("isEye", playbackEyeProtection.isChecked());
                    setResult(100, intent);
                    finish();
                }
            }
        });
        // Each check opens the share sheet; the dismiss callback unchecks the box again, so the
        // next tap shares again.
        playbackShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    TKPluginsManager.getInstance().getShareApi().onShare(LivePlayBackActivity.this,
                            shareBean.getShare_link(), shareBean.getShare_title(),
                            shareBean.getShare_pic(), shareBean.getShare_description(), new TkShareApi.CallBack() {
                                @Override
                                public void dismiss() {
                                    playbackShare.setChecked(false);
                                }
                            });
                }
            }
        });
        // From API 23 the overlay needs the draw-over-apps permission. Without it the box reverts
        // to unchecked and a dialog is shown, and onActivityResult re-syncs the box later.
        playbackEyeProtection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.canDrawOverlays(LivePlayBackActivity.this)) {
                        playbackEyeProtection.setChecked(false);
                        EyeProtectionUtil.showDialog(LivePlayBackActivity.this);
                    } else {
                        EyeProtectionUtil.openSuspensionWindow(LivePlayBackActivity.this, isChecked);
                    }
                } else {
                    EyeProtectionUtil.openSuspensionWindow(LivePlayBackActivity.this, isChecked);
                }
            }
        });
        // The selected flag, not the checked state, decides whether the popup list opens or
        // closes.
        playbackList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(!view.isSelected());
                if (view.isSelected()) {
                    showPlayBackPop(playBackListBean);
                } else {
                    closePlayBackPop();
                }
            }
        });
        // Starts the first recording from position 0. The offset for the controller is measured in
        // a posted runnable, after the panel switch has been laid out.
        playBackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// 设置视频画面的位置
                if (playBackListBean != null) {
                    if (playBackListBean.getRecordlist() != null) {
                        if (playBackListBean.getRecordlist().size() > 0) {
                            playBackLl2.setVisibility(View.GONE);
                            playBackRl2.setVisibility(View.VISIBLE);
                            mVideoView.post(new Runnable() {
                                public void run() {
                                    left = ((playBackTotal.getMeasuredWidth() - mVideoView.getMeasuredWidth()) / 2);
                                }
                            });
                            playVideoItem = 0;
                            initMediaPlay(playBackListBean.getRecordlist().get(0).getHttps_playpath_mp4(), 0);
                            playBackListBean.getRecordlist().get(0).setPlayState(1);
                        }
                    }
                }
            }
        });
        // Returns to the list panel; suspend releases the player, so a later play reloads the
        // path.
        playBackClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playBackLl2.setVisibility(View.VISIBLE);
                playBackRl2.setVisibility(View.GONE);
                if (null != mVideoView) {
                    mVideoView.suspend();
                }
            }
        });
        // Each tap on the video restarts the three-second lock on the list button.
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initProgressIsShowState();
            }
        });
    }

    /**
     * Stores the path for state saving, seeks before start so playback begins at `time`, and sizes
     * the view and controller only once the media is prepared.
     */
    private void initMediaPlay(String mMP4Path, int time) {
        this.mMP4Path = mMP4Path;
        mVideoView.setVideoPath(mMP4Path);
        mVideoView.setMediaController(mMediaController);
        mVideoView.seekTo(time);
        mVideoView.requestFocus();
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                VideoSpeedUtil.getInstance().onSetSpeed(LivePlayBackActivity.this, mVideoView, mMediaController, mp);
                // adjust media controller
                int width = mp.getVideoWidth();
                int height = mp.getVideoHeight();
                if (height < playBackRl2.getMeasuredHeight()) {
                    width = width * playBackLl2.getMeasuredHeight() / height;
                    height = playBackLl2.getMeasuredHeight();
                    if (width > playBackLl2.getMeasuredWidth()) {
                        height = height * playBackLl2.getMeasuredWidth() / width;
                        width = playBackLl2.getMeasuredWidth();
                    }
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                mVideoView.setLayoutParams(layoutParams);
                FrameLayout.LayoutParams layoutParams1;
                // The controller is given the video's width and centred, with the measured `left`
                // as its right margin.
                layoutParams1 = (FrameLayout.LayoutParams) mMediaController.getLayoutParams();
                layoutParams1.width = width;
                layoutParams1.rightMargin = left;
                layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
                mMediaController.setLayoutParams(layoutParams1);
            }
        });
        mVideoView.start();
    }

    private void showTipPop() {
        //第一次打开大班课回放的时候提示
        if (SharePreferenceUtil.getBoolean(this, "firstIntoLivePlayBack", false)) {
            return;
        }

        if (isFinishing()) {
            return;
        }
        SharePreferenceUtil.putBoolean(this, "firstIntoLivePlayBack", true);
        if (liveClassPlayBackTipPop == null) {
            liveClassPlayBackTipPop = new LiveClassPlayBackTipPop(this);
        }
        liveClassPlayBackTipPop.ShowTipPop(playbackList, getString(R.string.play_back_list));
        // The tip closes itself after three seconds.
        new CountDownTimer(1000 * 3, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                liveClassPlayBackTipPop.closeTipPop();
            }
        }.start();
    }

    private void showPlayBackPop(final PlayBackListBean playBackListBean) {
        int screenWidth = ScreenScale.getScreenWidth();
        int screenHeight = ScreenScale.getScreenHeight();

        // A new popup is built each time with the list passed in; choosing an item switches to the
        // player and starts that record from 0.
        liveClassPlayBackListPop = new LiveClassPlayBackListPop(this, playBackListBean, screenWidth, screenHeight) {
            @Override
            protected void playVideoItem(int item) {
                if (playBackListBean != null && playBackListBean.getRecordlist() != null) {
                    if (playBackListBean.getRecordlist().size() > 0) {
                        playBackLl2.setVisibility(View.GONE);
                        playBackRl2.setVisibility(View.VISIBLE);
                        playVideoItem = item;
                        initMediaPlay(playBackListBean.getRecordlist().get(item).getHttps_playpath_mp4(), 0);
                    }
                }
            }

            @Override
            protected void closePop() {
                // When the popup closes on its own, the list button is unchecked after a short
                // delay.
                playbackList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playbackList.setChecked(false);
                    }
                }, 50);
            }
        };
        // The popup is shown only if the activity is not finishing, since the call can come after
        // a delay.
        if (!isFinishing()) {
            liveClassPlayBackListPop.ShowPlayBackListPop(playBackRl);
        }
    }

    private void closePlayBackPop() {
        // Without a network the user gets a warning, but the popup is still closed.
        if (!isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.udp_alert), Toast.LENGTH_LONG).show();
        }
        playbackList.postDelayed(new Runnable() {
            @Override
            public void run() {
                playbackList.setChecked(false);
            }
        }, 50);
        if (liveClassPlayBackListPop != null) {
            if (liveClassPlayBackListPop.isShowing()) {
                liveClassPlayBackListPop.closePlayBackListPop();
            }
        }
    }

    private void initHttpRequest() {
        // When offline, no request is sent, so neither the play entry nor the empty notice
        // changes.
        if (!isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.udp_alert), Toast.LENGTH_LONG).show();
            return;
        }
        RequestParams params = new RequestParams();
        try {
            // An empty room serial ends the method before any request is sent.
            if (StringUtils.isEmpty(RoomVariable.serial)) {
                return;
            }
            params.put("serial", RoomVariable.serial);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The whole reply is parsed into the bean, which is kept even when "result" is non-zero.
        // The play entry shows only for result 0 with a non-empty record list; otherwise the empty
        // notice shows. A reply without "result" throws JSONException, and then neither view
        // changes.
        HttpHelp.getInstance().post(URI, params, new ResponseCallBack() {
            @Override
            public void success(int statusCode, JSONObject response) {
                try {
                    int result = response.getInt("result");
                    if (gson == null) {
                        gson = new Gson();
                    }
                    playBackListBean = gson.fromJson(response.toString(), PlayBackListBean.class);
                    if (result == 0 && null != playBackListBean) {
                        if (playBackListBean.getRecordlist() != null && playBackListBean.getRecordlist().size() > 0) {
                            playBackTv.setVisibility(View.VISIBLE);
                            playBackNotingTv.setVisibility(View.GONE);
                        } else {
                            playBackNotingTv.setVisibility(View.VISIBLE);
                            playBackTv.setVisibility(View.GONE);
                        }
                    } else {
                        playBackNotingTv.setVisibility(View.VISIBLE);
                        playBackTv.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                // On a failed request the empty notice is shown.
                playBackNotingTv.setVisibility(View.VISIBLE);
                playBackTv.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Layout params of the toolbar row, filled in by initToolBar.
     */
    public RelativeLayout.LayoutParams toolBarParam;
    public RelativeLayout.LayoutParams tool_bar_param;

    /**
     * The toolbar spans the full width; its height comes from the screen width with integer
     * division before the final halving. For example, 1080 gives 1080/7=154, *3=462, /4=115,
     * *0.5=57.
     */
    private void initToolBar() {
        toolBarParam = (RelativeLayout.LayoutParams) playBackRl.getLayoutParams();
        toolBarParam.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        toolBarParam.height = (int) (ScreenScale.getScreenWidth() / 7 * 3 / 4 * 0.5);
        playBackRl.setLayoutParams(toolBarParam);
    }

    // 判断网络连接是否畅通
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The toolbar height is reapplied on every focus change, gained or lost.
        initToolBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 分享
        TKPluginsManager.getInstance().getShareApi().onUmengActivityResult(requestCode, resultCode, data);
        // The overlay settings screen comes back cancelled: the box follows whether the permission is now held.
        if (requestCode == EyeProtectionUtil.REQUEST_OVERLAY) {
            playbackEyeProtection.setChecked(Settings.canDrawOverlays(this));
        }
    }

    /**
     * The position is captured only while playing; if the video is already paused, the previous
     * value is kept.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (null != mVideoView) {
            if (mVideoView.isPlaying()) {
                videoCurrentPosition = mVideoView.getCurrentPosition();
            }
        }
    }

    /**
     * The overlay is closed unless the user is returning to the classroom, and the video is
     * paused; onResume reopens both as needed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playbackEyeProtection.isChecked() && !isback) {
            EyeProtectionUtil.openSuspensionWindow(LivePlayBackActivity.this, false);
        }
        if (null != mVideoView) {
            mVideoView.pause();
        }
    }

    /**
     * Clears the current-activity slot, stops and releases the player, dismisses any open popup,
     * and releases the share plugin and the speed helper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManagerUtil.getInstance().setCurrentActivity(null);
        if (null != mVideoView) {
            mVideoView.stopPlayback();
            mVideoView.suspend();
        }
        if (liveClassPlayBackListPop != null && liveClassPlayBackListPop.isShowing()) {
            liveClassPlayBackListPop.dismiss();
        }
        if (liveClassPlayBackTipPop != null && liveClassPlayBackTipPop.isShowing()) {
            liveClassPlayBackTipPop.dismiss();
        }
        TKPluginsManager.getInstance().getShareApi().onRelease();
        //视频播放停止
        VideoSpeedUtil.getInstance().onDestroy();
    }

    /**
     * Cancels any running countdown before making a new one. With both duration and interval at
     * 3000 ms, the timer's start tick locks the list button, and its finish unlocks it about three
     * seconds later.
     */
    private void initProgressIsShowState() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new CountDownTimer(3000, 3000) {

            @Override
            public void onTick(long millisUntilFinished) {
                playbackList.setEnabled(false);// 3s倒计时未完成
            }

            @Override
            public void onFinish() {// 完成后调用
                playbackList.setEnabled(true);
            }
        };
        timer.start();
    }
}
