/*
 * Plays an mp4 URL from the intent in full screen, starting at a given second. Playback-speed
 * control is attached once the video is prepared. If no URL is given, it shows a toast and closes.
 * When a break URL is also supplied, a 30-second timer started on play sends the current position
 * and duration by HTTP GET until pause or exit.
 */
package com.zalnotra.ui.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;

import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.zalnotra.R;
import com.talmeno.tools.ScreenScale;
import com.zalnotra.utils.BreakUrlMachining;
import com.zalnotra.viewutils.CustomVideoView;
import com.zalnotra.viewutils.VideoSpeedUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class VideoViewPlayActivity extends TKBaseActivity {

    private CustomVideoView mVideoView;
    MediaController mMediaController;
    /**
     * Start offset in seconds as text. It is replaced only when both the breakUrl and skipTime
     * extras are present.
     */
    private String skipTime = "0";
    /**
     * Stays empty unless the breakUrl extra is given; empty disables progress reporting.
     */
    private String breakUrl = "";
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_view_play);
        mVideoView = (CustomVideoView) findViewById(R.id.video_view);
        mMediaController = new MediaController(this);
        mMediaController.getLayoutParams().width = ScreenScale.getScreenWidth();
        Intent intent = getIntent();
        String mMP4Path = intent.getStringExtra("mp4Url");
        if (mMP4Path != null && !mMP4Path.isEmpty()) {
            // Both extras are required. With only one, playback starts at 0 and nothing is
            // reported.
            if (intent.getStringExtra("breakUrl") != null && intent.getStringExtra("skipTime") != null) {
                skipTime = intent.getStringExtra("skipTime");
                breakUrl = BreakUrlMachining.machiningUrl(intent.getStringExtra("breakUrl"));
            }
            initMediaPlay(mMP4Path);
        } else {
            Toast.makeText(this, "未找到视频播放源", Toast.LENGTH_SHORT).show();
            finish();
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initMediaPlay(String mMP4Path) {
        mVideoView.setVideoPath(mMP4Path);
        mVideoView.setMediaController(mMediaController);
        // Fractional seconds are cut off, e.g. "12.7" becomes "12" and seeks to 12000 ms. A
        // non-numeric value makes parseInt throw.
        if (skipTime.contains(".")) {
            String[] timeS = skipTime.split("[.]");
            skipTime = timeS[0];
        }
        int timeINt = Integer.parseInt(skipTime);
        // VideoView keeps this seek position until the player is prepared, so seeking before start
        // works.
        mVideoView.seekTo(timeINt * 1000);
        mVideoView.requestFocus();
        mVideoView.start();
        //视频播放 ：倍速播放
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                VideoSpeedUtil.getInstance().onSetSpeed(VideoViewPlayActivity.this, mVideoView, mMediaController, mp);
            }
        });

        if (!breakUrl.isEmpty()) {
            mVideoView.setPlayPauseListener(new CustomVideoView.PlayPauseListener() {

                @Override
                public void onPlay() {
                    // Runs for the video's length in wall-clock time and ticks every 30 s, first
                    // right after start: a 300000 ms video gives about 10 reports. If the duration
                    // is still unknown (-1), the timer finishes at once without reporting.
                    countDownTimer = new CountDownTimer(mVideoView.getDuration(), 30 * 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            long currentPosition = mVideoView.getCurrentPosition();
                            httpRequest(currentPosition, mVideoView.getDuration());
                        }

                        @Override
                        public void onFinish() {
                        }
                    };
                    countDownTimer.start();
                }

                @Override
                public void onPause() {
                    // Stops reporting while paused; the next onPlay creates a new timer.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops further progress requests after leaving, then releases the player.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (mVideoView != null) {
            mVideoView.suspend();
        }
        VideoSpeedUtil.getInstance().onDestroy();
    }

    /**
     * 断点续播
     */
    private void httpRequest(long backTimePos, long totalTime) {
        // totalTime / 1000 is long division, so seconds are already truncated before rounding,
        // e.g. 95800 ms gives 95.
        int totalTimeSeconds = Math.round(totalTime / 1000);
        int backTimePosSeconds = Math.round(backTimePos / 1000);
        RequestParams params = new RequestParams();
        params.put("duration", totalTimeSeconds);
        params.put("curTime", backTimePosSeconds);
        // Both callbacks are empty, so results and failures are ignored.
        HttpHelp.getInstance().onGet(breakUrl, params, new ResponseCallBack() {
            @Override
            public void success(int status, JSONObject jsonObject) {

            }

            @Override
            public void failure(int status, Throwable throwable, JSONObject jsonObject) {

            }
        });

    }

}
