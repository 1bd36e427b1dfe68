package com.zalnotra.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose height is fixed to a number of rows (measured from the first row), so a short or
 * empty page keeps the same size as a full one.
 */
public class FixItemListView extends ListView {
    private int fixItemCount;

    public FixItemListView(Context context) {
        super(context);
    }

    public FixItemListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixItemListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Zero or less turns the fixed height off, and the list measures normally.
     */
    public void setFixItemCount(int count) {
        fixItemCount = count;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ListAdapter adapter = getAdapter();
        // With no adapter or no rows, the list measures normally and the fixed height does not
        // apply.
        if (fixItemCount > 0 && adapter != null && adapter.getCount() > 0) {
            // Only the first row is measured, and every row is taken to be that tall; a fresh view
            // is built on each measure.
            View item = adapter.getView(0, null, this);
            item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // For example, 48 px rows, count 5, a 1 px divider and no padding give 5*48 + 4*1 =
            // 244 px.
            int height = item.getMeasuredHeight() * fixItemCount + getDividerHeight() * (fixItemCount - 1)
                    + getPaddingTop() + getPaddingBottom();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
