/*
 * Plays a video whose address comes from RoomInfo, centred and scaled in the content area, and
 * shows a small tile for the local user in the lower right corner. For role 0 the tile shows a
 * placeholder image; for role 2 it shows the user's own camera and a microphone level meter.
 * Control runs from onCreate, which sizes the views after layout and builds the tile, to
 * notification 117, which builds and prepares the player through initView, initRemoteVideoView and
 * initMediaPlayer. When playback ends, a dialog leads to TKEndClassActivity with the video length.
 * Leaving through the back key or the back image asks for confirmation, then release tears down
 * the player, the room and the recorder. The lifecycle methods and the player callbacks share the
 * flags isPrepared and isCompletion.
 */
package com.zalnotra.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmeno.manage.WBSession;
import com.talmeno.utils.NotificationCenter;
import com.zalnotra.R;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.skin.SkinUtil;
import com.talmeno.utils.KeyBoardUtil;
import com.talmeno.tools.ScreenScale;
import com.zalnotra.tools.TkVideoViewCatchUtils;
import com.talmeno.utils.Tools;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.velmeren.room.TKRoomManager;

import java.io.IOException;
import java.util.Locale;

import org.tkwebrtc.RendererCommon;

public class WarmFieldVideoActivity extends TKBaseActivity implements NotificationCenter.NotificationCenterDelegate, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    String TAG = WarmFieldVideoActivity.class.getSimpleName();
    SurfaceView surfaceView;
    private ImageView ivLoading;
    LinearLayout titleBarLayout;
    private RelativeLayout rlContent;
    TextView tvClassTime;
    int screenWidth;
    /**
     * Start as a 1280x720 aspect ratio; onCreate's posted task replaces them with the pixel size
     * that fits that ratio inside rlContent.
     */
    int videoWidth = 1280;
    int videoHeight = 720;
    private MediaPlayer mediaPlayer;
    /**
     * Set only in onPrepared; onResume and onStop check it so they never start or pause a player
     * that is still preparing.
     */
    private boolean isPrepared = false;
    private final Object mediaPlayerLock = new Object();
    /**
     * Set by notification 3 with status 23; the next onResume binds the local camera to its view
     * again and clears it.
     */
    private boolean cameraLost = false;
    private Handler mHandler;
    /**
     * Length in milliseconds, read once in onPrepared and formatted by intentEndClass.
     */
    private int videoDuration;
    VideoItemToMany videoItemToMany;
    static final int SAMPLE_RATE_IN_HZ = 8000;
    /**
     * Smallest recorder buffer for 8000 Hz, default channel and 16-bit PCM; the same value sizes
     * the AudioRecord and the sample array.
     */
    static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_CONFIGURATION_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    AudioRecord mAudioRecord;
    /**
     * Stops startAudioRecord from creating a second recorder.
     */
    boolean isGetVoiceRun;
    short[] buffer = new short[BUFFER_SIZE];
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 布局占满整个屏幕
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

        this.mHandler = new Handler(getMainLooper());
        setContentView(R.layout.tk_activity_warm_field_video);
        tvClassTime = (TextView) findViewById(R.id.tv_class_time);
        rlContent = (RelativeLayout) findViewById(R.id.tk_rl_content);
        titleBarLayout = (LinearLayout) findViewById(R.id.title_bar);
        ivLoading = (ImageView) findViewById(R.id.iv_loading);
        TextView tvRoomNumber = (TextView) findViewById(R.id.tv_room_number);
        tvRoomNumber.setText(getString(R.string.wifi_roomid) + RoomInfo.getInstance().getSerial());

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExitDialog();
            }
        });

        ImageView iv = (ImageView) findViewById(R.id.iv_root_bg);
        SkinUtil.getInstance().setClassBackground(iv);

        NotificationCenter.getInstance().addObserver(this, 117);
        NotificationCenter.getInstance().addObserver(this, 3);
        // Runs after the first layout pass, so rlContent has its real width and height.
        rlContent.post(new Runnable() {
            @Override
            public void run() {
                screenWidth = Math.max(ScreenScale.getScreenWidth(), rlContent.getWidth());

                int rlContentWidth = rlContent.getWidth();
                int rlContentHeight = rlContent.getHeight();
                // The larger ratio fits the whole video inside the area without cropping. For a
                // 1920x1000 area: max(1280/1920, 720/1000) = 0.72, giving 1778x1000.
                float scale = Math.max((float) videoWidth / rlContentWidth, (float) videoHeight / rlContentHeight);
                videoWidth = (int) Math.ceil(videoWidth / scale);
                videoHeight = (int) Math.ceil(videoHeight / scale);
                // Called here because the tile's margins depend on the scaled video size and the
                // title bar height, which are known only after layout.
                initLocalSurfaceView();

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                ivLoading.setLayoutParams(params);
            }
        });

    }

    @Override
    public void didReceivedNotification(int id, final Object... args) {
        // Preparing the video is delayed 1500 ms after notification 117; the player is never built
        // before that.
        if (id == 117) {
            rlContent.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initView();
                }
            }, 1500);
        }else if (id == 3) {
            int userstatus = (Integer) args[0];
            if (userstatus == 23) {
                cameraLost = true;
            }
        }
    }

    @Override
    public void onRoomLeave() {
        Log.d(TAG, "onRoomLeave: ");
        super.onRoomLeave();
    }

    private void initView(){
        url = RoomInfo.getInstance().getWarmVideo();
        // Inserts "-1" before the last dot, so ".../intro.mp4" becomes ".../intro-1.mp4"; an
        // address without a dot is used unchanged.
        int index = url.lastIndexOf('.');
        if (index != -1) {
            String name = url.substring(0, index);
            String ext = url.substring(index);
            url = String.format(Locale.US, "%s-%d%s", name, 1, ext);
        }

        initRemoteVideoView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finished video is not restarted when the screen comes back.
        if(mediaPlayer != null && isPrepared && !isCompletion){
            mediaPlayer.start();
        }
        if(cameraLost && videoItemToMany != null && videoItemToMany.sf_video != null) {
            // The own stream is unbound before it is played again into the same view, so it plays
            // only once.
            TKRoomManager.getInstance().unPlayVideo(TKRoomManager.getInstance().getMySelf().peerId);
            TKRoomManager.getInstance().playVideo(TKRoomManager.getInstance().getMySelf().peerId, videoItemToMany.sf_video, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
            cameraLost = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses only; the player is kept so onResume can continue from the same point.
        if(mediaPlayer != null && isPrepared){
            mediaPlayer.pause();
        }

    }

    private void initLocalSurfaceView() {
        videoItemToMany = new VideoItemToMany(this);
        videoItemToMany.bg_img_pen.setVisibility(View.GONE);
        videoItemToMany.bg_video_back.setVisibility(View.GONE);
        videoItemToMany.re_background.setVisibility(View.GONE);
        videoItemToMany.rlyt_video_back.setVisibility(View.GONE);
        videoItemToMany.img_video_back.setVisibility(View.GONE);

        // The tile takes a fixed share of the scaled video plus 2 px. For 1778x1000: 471 + 2 = 473
        // wide and 349 + 2 = 351 high.
        int width = (int) (videoWidth * 0.265f) + 2;
        int height = (int) (videoHeight * 0.349f) + 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        // The right margin is the empty side band beside the centred video plus 0.8% of its width.
        // With a 1920 px screen: (1920 - 1778) / 2 + 14.2, which gives 85, so the tile sits inside
        // the video's right edge.
        params.rightMargin = (int) (((screenWidth - videoWidth) / 2.0f) + (videoWidth * 0.008f));
        float scale = ScreenScale.getScreenHeight() - titleBarLayout.getHeight();
        // Same idea vertically, using the screen height minus the title bar as the height of the
        // area.
        params.bottomMargin = (int) (((scale - videoHeight) / 2.0f) + (videoHeight * 0.131f));
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // 老师只显示占位图
        if (TKRoomManager.getInstance().getMySelf().role == 0) {
            // Only roles 0 and 2 get a tile; for any other role nothing is added and the
            // microphone is not opened.
            rlContent.addView(videoItemToMany.parent, params);
            videoItemToMany.img_video_back.setVisibility(View.VISIBLE);
            videoItemToMany.lin_name_label.setVisibility(View.GONE);
            videoItemToMany.lin_gift.setVisibility(View.GONE);
            videoItemToMany.bg_video_back.setVisibility(View.VISIBLE);
            videoItemToMany.img_video_back.setImageResource(R.drawable.icon_zhanwei_teacher);
        } else if (TKRoomManager.getInstance().getMySelf().role == 2) {
            rlContent.addView(videoItemToMany.parent, params);
            videoItemToMany.lin_name_label.setVisibility(View.VISIBLE);
            videoItemToMany.txt_name.setText(TKRoomManager.getInstance().getMySelf().nickName);

            // The renderer comes from TkVideoViewCatchUtils, keyed by the own peer id, and is
            // placed at index 1 of rel_group.
            videoItemToMany.sf_video = TkVideoViewCatchUtils.getmInstance().getRenderer(this, TKRoomManager.getInstance().getMySelf().peerId, KeyBoardUtil.dp2px(this, 8));
            videoItemToMany.rel_group.addView(videoItemToMany.sf_video, 1, new ViewGroup.LayoutParams(width, height));
            videoItemToMany.sf_video.setZOrderMediaOverlay(true);
            // Sets the own user's "publishstate" property to 1 before the stream is bound to the
            // view.
            TKRoomManager.getInstance().changeUserProperty(TKRoomManager.getInstance().getMySelf().peerId, TKRoomManager.getInstance().getMySelf().peerId, "publishstate", 1);
            videoItemToMany.sf_video.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so playVideo runs after the renderer has been attached to the view
                    // tree.
                    TKRoomManager.getInstance().playVideo(TKRoomManager.getInstance().getMySelf().peerId, videoItemToMany.sf_video, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                }
            });
            startAudioRecord();
        }

    }

    public void initRemoteVideoView() {
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(params);
        // With an empty address no player is built, and ivLoading stays visible.
        if (!TextUtils.isEmpty(url)) {
            initMediaPlayer();
        }
    }

    private void initMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            isPrepared = false;
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setDataSource(this, Uri.parse(url),null);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The display is attached when the surface exists; prepareAsync runs at once and calls
            // onPrepared later on success.
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    mediaPlayer.setDisplay(surfaceHolder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplay(surfaceHolder);
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

                }
            });
            // Preparation is asynchronous; onPrepared sets isPrepared and starts playback.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showPlayCompleteDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.color.nothing);
        View inflate = View.inflate(this, R.layout.tk_warm_field_video_finish_dialog, null);

        TextView tv_dialog_xiding = (TextView) inflate.findViewById(R.id.tv_dialog_title);
        TextView tv_message = (TextView) inflate.findViewById(R.id.tv_exit_dialog_message);
        tv_dialog_xiding.setText(R.string.remind);
        tv_message.setText(R.string.class_closeed);

        inflate.findViewById(R.id.bt_ok_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tears down the player and the room first, then opens the end screen and closes
                // this one.
                release();
                intentEndClass();
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(inflate);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = (screenWidth / 2);
        // Keeps a 500:314 aspect; for a 1920 px screen the dialog is 960 wide and 960*314/500 =
        // 602 high.
        lp.height = (lp.width * 314) / 500;
        dialogWindow.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();// 显示对话框
    }

    private void intentEndClass() {
        // Whole seconds, then split into h:m:s with each field padded to two digits. For 3725000
        // ms: 3725 s, 62 whole minutes and 5 s, so 1 hour and 2 minutes, giving "01:02:05".
        long second = videoDuration / 1000;

        // At this point "hour" holds the total minutes; it becomes hours three lines below.
        long hour = second / 60;
        second = second % 60;
        long minute = hour % 60;
        hour = hour / 60;
        String tHour;
        String tMinute;
        String tSecond;
        if (hour == 0) {
            tHour = "00";
        } else {
            tHour = hour >= 10 ? hour + "" : "0" + hour;
        }
        if (minute == 0) {
            tMinute = "00";
        } else {
            tMinute = minute >= 10 ? minute + "" : "0" + minute;
        }
        if (second == 0) {
            tSecond = "00";
        } else {
            tSecond = second >= 10 ? second + "" : "0" + second;
        }
        Intent intent_end = new Intent(this, TKEndClassActivity.class);
        intent_end.putExtra("roomTime", tHour + ":" + tMinute + ":" + tSecond);
        startActivity(intent_end);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void release() {
        if (mediaPlayer != null){
            // Stops and releases under the lock also taken in onPrepared, then clears the field so
            // the other paths that check it skip the player.
            synchronized (mediaPlayerLock){
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer = null;
            }
        }
        WBSession.getInstance().onRelease();
        if(videoItemToMany != null){
            TkVideoViewCatchUtils.getmInstance().onClearSurfaceViewPeerid(videoItemToMany.sf_video);
        }
        TkVideoViewCatchUtils.getmInstance().onClearAllSurfaceViewPeerid();
        TKRoomManager.getInstance().unPlayVideo(TKRoomManager.getInstance().getMySelf().peerId);
        TKRoomManager.getInstance().leaveRoom();

        // The room manager is destroyed only when RoomSession reports that no room is still in
        // use.
        if (!RoomSession.isInRoom) {
            TKRoomManager.getInstance().destroy();
        }
        RoomSession.getInstance().resetRoomSession();
        if (mHandler != null) {
            // Removing pending callbacks and clearing the handler ends the mic meter loop, because
            // getMicVolume posts itself again only while mHandler is set.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {

    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Duration is read once the player is prepared, since it is not known before.
        if(mediaPlayer != null) {
            synchronized (mediaPlayerLock) {
                isPrepared = true;
                mediaPlayer.start();
                videoDuration = mediaPlayer.getDuration();
            }
        }
        // The loading image is swapped for the video surface only after preparation.
        ivLoading.setVisibility(View.GONE);
        surfaceView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion and the end dialog is not shown for a failed video.
        return true;
    }

    public void startAudioRecord() {
        if (isGetVoiceRun) {
            return;
        }
        // Mono-default 16-bit recording from the microphone at 8000 Hz; getMicVolume then starts
        // polling it.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_CONFIGURATION_DEFAULT, AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
        isGetVoiceRun = true;
        mAudioRecord.startRecording();
        getMicVolume();
    }

    private void getMicVolume() {
        // Once release clears the recorder, a pending timer tick ends here without posting again.
        if (mAudioRecord == null)
            return;

        // From Android 6 the read takes only the samples already recorded, so the main thread
        // does not wait for the microphone. It is repeated every 200 ms while the meter runs.
        int r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? mAudioRecord.read(buffer, 0, BUFFER_SIZE, AudioRecord.READ_NON_BLOCKING)
                : mAudioRecord.read(buffer, 0, BUFFER_SIZE);
        long v = 0;
        // Only the samples read are summed. The products are added into a long, so 16-bit squares
        // do not overflow.
        for (int i = 0; i < r; i++) {
            v += buffer[i] * buffer[i];
        }
        // The mean power is turned into decibels: 10*log10(sum/r). A sum of 1,000,000 over 1000
        // samples gives 30. The progress value is that level multiplied by 150. A round with no
        // new samples leaves the meter as it is.
        int volumeLevel = (int) (Math.log10(v / (double) r) * 10);
        if (videoItemToMany != null && r > 0) {
            videoItemToMany.volume_bar.setVisibility(View.VISIBLE);
            videoItemToMany.volume_bar.setProgress(volumeLevel * 150);
        }
        if (mHandler != null) {
            // Re-schedules itself, so the meter is refreshed every 200 ms on the main thread.
            mHandler.postDelayed(mUpdateMicStatusTimer, 200);
        }
    }

    /**
     * Each run takes one reading; getMicVolume posts this runnable again to continue the loop.
     */
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        @Override
        public void run() {
            getMicVolume();
        }
    };

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false leaves info events unhandled.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The guard shows the dialog only once, and the flag also stops onResume from restarting
        // the player.
        if (!isCompletion){
            isCompletion = true;
            showPlayCompleteDialog();
        }
    }

    public void showExitDialog() {
        Tools.showDialog(this, R.string.remind,
                getString(R.string.logouts), new Tools.OnDialogClick() {
                    @Override
                    public void dialog_ok(Dialog dialog) {
                        // The whole room and player teardown runs before the screen closes.
                        release();
                        finish();
                    }
                });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            // Consumes the back key so the screen closes only through the confirm dialog.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Set in onCompletion; never cleared in this class.
     */
    boolean isCompletion = false;
}
