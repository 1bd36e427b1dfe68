/*
 * Builds a horizontal strip of square swatches, one for each entry of COLORS, sized from the
 * screen width. Tapping a swatch marks it and reports its hex string to the listener. select and
 * cleanDefaultColor change the mark from code without any report.
 */
package com.zalnotra.toolcase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.talmeno.tools.ScreenScale;

/** A row of colour swatches for the tool popups; the picked one is marked. */
public class ColorSelectorView extends LinearLayout {

    public interface OnColorSelectedListener {
        void onColorSelected(String color);
    }

    /**
     * The order sets the child indices: the swatches are added in this order, so select(i) marks
     * COLORS[i].
     */
    static final String[] COLORS = {"#000000", "#FF0000", "#FFCE00", "#5AC95A", "#3F7CF4", "#9B59B6", "#FFFFFF"};

    private OnColorSelectedListener listener;

    public ColorSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Each swatch is 28 units scaled by screen width, with a gap of a quarter of that size to
        // its right.
        int size = ScreenScale.getScaleValueByWidth(28);
        for (final String color : COLORS) {
            View swatch = new View(context);
            swatch.setBackgroundColor(Color.parseColor(color));
            LayoutParams lp = new LayoutParams(size, size);
            lp.rightMargin = size / 4;
            addView(swatch, lp);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The swatch is marked before the listener runs, so the listener already sees
                    // the new selection.
                    select(indexOfChild(v));
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                }
            });
        }
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /** Marks a swatch as picked without telling the listener. */
    public void select(int index) {
        // The picked swatch gets full opacity and the others half. An index that matches no child,
        // such as -1, dims every swatch.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
            getChildAt(i).setAlpha(i == index ? 1f : 0.5f);
        }
    }

    /** No swatch is marked any more. */
    public void cleanDefaultColor() {
        select(-1);
    }
}
