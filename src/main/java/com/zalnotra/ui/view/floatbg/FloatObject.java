package com.zalnotra.ui.view.floatbg;

import android.graphics.Canvas;
import android.graphics.Paint;

/** Something drawn floating over a background at a point, with its own alpha and colour. */
public abstract class FloatObject {
    protected float x;
    protected float y;
    protected int alpha;
    protected int color;

    /**
     * alpha and color stay 0 until their setters are called.
     */
    public FloatObject(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * The x and y passed in are where to draw, and they can differ from the stored fields.
     */
    public abstract void drawFloatObject(Canvas canvas, float x, float y, Paint paint);
}
