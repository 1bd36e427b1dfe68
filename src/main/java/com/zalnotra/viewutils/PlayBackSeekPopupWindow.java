/*
 * Keeps one process-wide playback bar: a popup pinned to the bottom of the screen with a single
 * play/pause image whose selected state mirrors the playing flag. The popup and its button are
 * built on the first showPopupWindow call and then reused, so later calls only refresh the button
 * and show the popup again if it is hidden. Every change of the flag goes through setPlaying,
 * whether it comes from a tap or from a caller. setPlaying updates the button when it exists and
 * then tells the single registered listener.
 */
package com.zalnotra.viewutils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zalnotra.R;

/**
 * The playback bar over a recorded class: a play/pause button whose state is passed on to the
 * views that follow the playback (the answer card's timer).
 */
public class PlayBackSeekPopupWindow implements View.OnClickListener {
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile PlayBackSeekPopupWindow instance;
    private PopupWindow popupWindow;
    private ImageView ivPlay;
    /**
     * Only one listener is held, so setting another one replaces the previous one.
     */
    private PlayBackListener playBackListener;
    /**
     * Kept apart from the button so the state is held even before the popup is first shown;
     * showPopupWindow then copies it onto the button.
     */
    private boolean playing;

    public interface PlayBackListener {
        void playingState(boolean playing);
    }

    public static PlayBackSeekPopupWindow getInstance() {
        if (instance == null) {
            synchronized (PlayBackSeekPopupWindow.class) {
                if (instance == null) {
                    instance = new PlayBackSeekPopupWindow();
                }
            }
        }
        return instance;
    }

    public void setPlayBackListener(PlayBackListener playBackListener) {
        this.playBackListener = playBackListener;
    }

    public void showPopupWindow(Context context, View parent) {
        // The context and parent layout of the first call are used for the rest of the instance's
        // life, and contexts passed in later calls are ignored.
        if (popupWindow == null) {
            View contentView = LayoutInflater.from(context).inflate(R.layout.tk_layout_playback_seek, null);
            ivPlay = contentView.findViewById(R.id.iv_playback_play);
            ivPlay.setOnClickListener(this);
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Brings a reused button in line with any setPlaying call made while the popup was hidden.
        ivPlay.setSelected(playing);
        // A repeated call while the popup is already showing only refreshes the button.
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    /** The playback started or paused: the button and the listener follow. */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        // ivPlay stays null until the popup is first shown, so before that the state is only
        // stored.
        if (ivPlay != null) {
            ivPlay.setSelected(playing);
        }
        if (playBackListener != null) {
            playBackListener.playingState(playing);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_playback_play) {
            // Toggling through setPlaying means a tap also reaches the listener.
            setPlaying(!playing);
        }
    }

    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
