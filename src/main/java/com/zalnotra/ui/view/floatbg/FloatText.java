/*
 * Draws one string as a floating object at the point it is given, keeping the text and the
 * activity used to resolve its color.
 */
package com.zalnotra.ui.view.floatbg;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.zalnotra.R;

public class FloatText extends FloatObject {

    String text;
    Activity activity;

    public FloatText(float x, float y, String text,Activity activity) {
        super(x, y);
        this.text = text;
        this.activity = activity;
        setAlpha(255);
        setColor(R.color.float_color);
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void drawFloatObject(Canvas canvas, float x, float y, Paint paint) {
        // Size and color are reapplied on each draw, so settings another object left on the passed
        // paint do not carry over to this text.
        paint.setTextSize(14);
        paint.setColor(activity.getColor(R.color.float_color));
        canvas.drawText(text,x,y,paint);
    }

}
