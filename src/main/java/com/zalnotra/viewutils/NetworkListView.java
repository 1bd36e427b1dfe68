package com.zalnotra.viewutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list shown whole inside the network panel's scroll view: it takes the height of all its rows.
 */
public class NetworkListView extends ListView {

    public NetworkListView(Context context) {
        super(context);
    }

    public NetworkListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec with the largest size a spec can hold (the top two bits carry the mode)
        // makes the list measure every row instead of one inside the scroll view.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
