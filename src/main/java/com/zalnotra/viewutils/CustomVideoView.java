package com.zalnotra.viewutils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/** A VideoView that tells a listener when playback starts or pauses (also from its controller). */
public class CustomVideoView extends VideoView {
    private PlayPauseListener playPauseListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        playPauseListener = listener;
    }

    /** A VideoView plays only once prepared (it starts itself then): the listener hears of it when it really plays. */
    @Override
    public void start() {
        super.start();
        tellPlay();
    }

    @Override
    public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        // The caller's listener is wrapped so a start() deferred until preparation is still
        // reported here; a null listener still gets the play notice.
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (listener != null) {
                    listener.onPrepared(mp);
                }
                tellPlay();
            }
        });
    }

    /**
     * isPlaying() screens out a start() that VideoView only deferred until the video is prepared,
     * so onPlay is not reported before playback really begins.
     */
    private void tellPlay() {
        if (playPauseListener != null && isPlaying()) {
            playPauseListener.onPlay();
        }
    }

    @Override
    public void pause() {
        // onPause fires on every pause() call, whether or not the video was playing.
        super.pause();
        if (playPauseListener != null) {
            playPauseListener.onPause();
        }
    }

    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }
}
