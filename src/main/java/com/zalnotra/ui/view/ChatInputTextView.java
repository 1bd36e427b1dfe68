/*
 * A text view that turns horizontal swipes into slide callbacks. dispatchTouchEvent records the x
 * of the down event, and on release it compares the distance with MOVE_MINX to report a left or
 * right slide to the listener. A user with role 98 skips the detection, and other touches go on to
 * normal text view handling.
 */
package com.zalnotra.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import com.velmeren.room.TKRoomManager;

public class ChatInputTextView extends androidx.appcompat.widget.AppCompatTextView {

    private float downX;
    private float mDiffX;
    /**
     * Minimum horizontal travel, in pixels, for a release to count as a swipe.
     */
    private static int MOVE_MINX = 100;
    public OnSlideListener onSlideListener;

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        this.onSlideListener = onSlideListener;
    }


    public ChatInputTextView(Context context) {
        super(context);
    }

    public ChatInputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatInputTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        //巡检老师无法滑动聊天记录
        if(TKRoomManager.getInstance().getMySelf().role == 98){
            return super.dispatchTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The cast drops the fraction of the down position, while mDiffX keeps the
                // fraction of the up position.
                downX = (int) event.getX();
                break;
            case MotionEvent.ACTION_UP:
                mDiffX = event.getX() - downX;
                // Left is tested first, so iSlideRight is reached only when mDiffX is not below
                // -100, and then fires only above 100; down at 300 and up at 150 gives -150, a
                // left slide. A swipe returns false without passing the release to super.
                if (iSlideLeft()) {
                    if (onSlideListener != null) {
                        onSlideListener.onSlideLeft();
                    }
                    return false;
                } else if (iSlideRight()) {
                    if (onSlideListener != null) {
                        onSlideListener.onSlideRight();
                    }
                    return false;
                }
                break;
            default:
                break;
        }
        // Shorter moves and all other actions get the normal text view handling.
        return super.dispatchTouchEvent(event);
    }

    private boolean iSlideRight() {
        return Math.abs(mDiffX) > MOVE_MINX;
    }

    private boolean iSlideLeft() {
        return mDiffX < -MOVE_MINX;
    }


    /**
     * Listener for finished swipes; with none set, a swipe is still kept from the text view.
     */
    public interface OnSlideListener {
        void onSlideLeft();

        void onSlideRight();
    }
}
