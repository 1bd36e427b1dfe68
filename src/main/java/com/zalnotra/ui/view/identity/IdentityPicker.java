/*
 * A string wheel picker that starts with the 23 two-digit entries "00" to "22" and lets callers
 * replace its data. Each wheel selection is stored and passed on to an optional
 * OnTimeSelectedListener. When a ScrollView is attached, touch handling keeps that scroll view
 * from taking over a gesture that starts on the wheel.
 */
package com.zalnotra.ui.view.identity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.zalnotra.R;
import com.talmeno.utils.KeyBoardUtil;

import java.util.ArrayList;
import java.util.List;

public class IdentityPicker extends WheelPicker<String> {
    private ArrayList<String> timeList = new ArrayList<>();
    private OnTimeSelectedListener mOnDaySelectedListener;
    private String mSelectedTime;
    ScrollView scrollView;

    public void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }


    public IdentityPicker(Context context) {
        this(context, null);
    }

    public IdentityPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IdentityPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setItemMaximumWidthText("00");
        // Fills the default list before the selection listener is registered.
        initData();
        setOnWheelChangeListener(new OnWheelChangeListener<String>() {

            @Override
            public void onWheelSelected(String item, int position) {
                // The listener field is read at callback time, so a listener set after
                // construction still receives later selections.
                mSelectedTime = item;
                if (mOnDaySelectedListener != null) {
                    mOnDaySelectedListener.onTimeSelected(item, position);
                }
            }
        });

        setSelectedItemTextColor(context.getColor(R.color.colorPrimary));
        setTextColor(0xFF222222);

        setSelectedItemTextSize(KeyBoardUtil.dp2px(context,17.0f));
        setTextSize(KeyBoardUtil.dp2px(context,17.0f));
        setHalfVisibleItemCount(1);
    }

    /**
     * 23个时间
     */
    private void initData(){
        // Builds "00" through "22": values above 9 are used as they are (10 gives "10"), and 0 to
        // 9 get a leading zero (5 gives "05"). setDataList runs on every pass with the same list,
        // so the last call leaves all 23 entries in place.
        for (int i = 0; i < 23; i++) {
            if (i > 9) {
                timeList.add(i + "");
            } else {
                timeList.add("0" + i);
            }
            setDataList(timeList);
        }
    }

    /**
     * Replaces the contents of the internal list, but passes the caller's list itself to
     * setDataList.
     */
    public void setInitDate( List<String> items) {
        this.timeList.clear();
        this.timeList.addAll(items);
        setDataList(items);
    }


    /**
     * The int is used directly as a position index into the current data list.
     */
    public void setSelectedDay(int day, boolean smooth) {
        setCurrentPosition(day, smooth);
    }

    public interface OnTimeSelectedListener {
        void onTimeSelected(String time, int position);
    }

    public void setOnTimeSelectedListener(OnTimeSelectedListener listener) {
        mOnDaySelectedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a finger is down or moving on the wheel, the scroll view is asked not to
        // intercept, so vertical drags turn the wheel instead of scrolling the page; lifting the
        // finger gives interception back.
        if (scrollView != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    scrollView.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    scrollView.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

}
