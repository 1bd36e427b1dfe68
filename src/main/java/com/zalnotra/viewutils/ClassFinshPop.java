/*
 * Shows a tip bar under a given TextView, either plainly or with a per-second countdown that
 * rewrites the tip text and closes the bar when the count reaches zero. setData must run first,
 * because it inflates the content view and stores the anchor and activity that both show methods
 * use. A Timer thread posts a tick message each second to a Handler, so counting and text updates
 * happen on the thread that created this object, not on the timer thread.
 */
package com.zalnotra.viewutils;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnotra.R;

import java.util.Timer;
import java.util.TimerTask;

public class ClassFinshPop extends PopupWindow {
    private Activity activity;
    /**
     * The popup actually shown, created once and reused on later shows.
     */
    private PopupWindow popWindow;

    private TextView textView;
    private View contentView;
    private TextView classFinshTip;
    private int secondMinute;
    private Timer mTimer;
    /**
     * Bound to the looper of the thread that constructs this object. Message 1 is the countdown
     * tick.
     */
    private Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                computeTime();
            }
        }
    };

    /**
     * Inflates the layout and finds the tip view only on the first call. Later calls just replace
     * the anchor, the activity and the tip text resource.
     */
    public void setData(final Activity activity, TextView tv, int tipID){
        this.textView =  tv;
        this.activity = activity;
        if (contentView == null) {
            contentView = LayoutInflater.from(activity).inflate(R.layout.class_finsh_pop ,null);
        }

        if(classFinshTip == null){
            classFinshTip =  contentView.findViewById(R.id.class_finsh_tip);
        }
        classFinshTip.setText(tipID);
    }

    public void showDownPopwindow() {
        if (popWindow == null) {
            popWindow = new PopupWindow(contentView ,
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.setOutsideTouchable(false);
        popWindow.showAsDropDown(textView);
        popWindow.setClippingEnabled(false);
    }

    public void showDownPopwindow(int second) {
        if (popWindow == null) {
            popWindow = new PopupWindow(contentView ,
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        popWindow.setOutsideTouchable(false);
        popWindow.showAsDropDown(textView);
        // Cancelling the old timer and dropping queued ticks keeps an earlier countdown from
        // decrementing the new one.
        if (mTimer != null) {
            mTimer.cancel();
        }
        timeHandler.removeMessages(1);
        mTimer = new Timer();
        secondMinute = second;
        TimerTask timerTask = new TimerTask() {
            public void run() {
                Message message = Message.obtain();
                message.what = 1;
                timeHandler.sendMessage(message);
            }
        };
        // The first tick fires at once. With second at 10, the text shows 9 immediately and the
        // bar closes about nine seconds later; with 1, it closes on the first tick.
        mTimer.schedule(timerTask, 0, 1000);
    }

    /**
     * Runs on the handler's thread and puts the remaining count between the two string resources.
     */
    private void computeTime() {
        secondMinute--;
        if(secondMinute == 0){
            dismissDownPopwindow();
        }else {
            classFinshTip.setText(activity.getResources().getString(R.string.class_seconds_finsh_tip)
                                    + secondMinute + activity.getResources().getString(R.string.class_seconds_finsh_tips));
        }
    }
    /**
     * Stops the timer and hides the popup only if it is showing, so a repeated call has no further
     * effect.
     */
    public void dismissDownPopwindow() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (popWindow != null && popWindow.isShowing()) {
            popWindow.dismiss();
        }
    }
}
