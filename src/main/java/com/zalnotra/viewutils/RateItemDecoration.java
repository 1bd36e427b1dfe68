package com.zalnotra.viewutils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** One pixel between the rows of the speed list. */
public class RateItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The first row, and views with no adapter position (-1), get no gap, so the line falls
        // only between rows.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = 1;
        }
    }
}
