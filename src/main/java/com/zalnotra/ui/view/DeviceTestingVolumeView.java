/*
 * Draws a volume meter as a row of rounded bars: the first mPrecess bars are green and the rest
 * grey. onMeasure sizes bars from the width so mTotal bars and their gaps fill it, and setIndex
 * sets how many are lit and redraws.
 */
package com.zalnotra.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DeviceTestingVolumeView extends View {
    private RectF rectF;
    /**
     * 将要绘制的矩形的数量
     */
    private int mTotal = 20;
    /**
     * 填充的矩形的数量
     */
    private int mPrecess = 1;
    /**
     * 矩形的宽度
     */
    private int mRectWidth = 5;
    /**
     * 矩形高度
     */
    private int mRectHeight = 200;
    /**
     * 矩形之间的间隔
     */
    private int space = 6;
    /**
     * 画笔
     */
    private Paint mPaint;
    private int mTop = 0;
    private int mBottom;
    private int color;

    public DeviceTestingVolumeView(Context context) {
        super(context);
        init();
    }

    public DeviceTestingVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DeviceTestingVolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        rectF = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 1; i <= mTotal; i++) {
            drawRect(i, canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();//mTotal为20
        // Splits the width into 40 equal units, one bar and one gap per bar for 20 bars; at 400
        // pixels each is 10 wide and 50 tall, and bar 20 spans 380 to 390.
        int width = measuredWidth / 40;
        space = width;
        mRectWidth = width;
        mRectHeight = width * 5;
        // Centres the bars vertically in the measured height.
        mTop = (getMeasuredHeight() - mRectHeight) / 2;
        mBottom = mTop + mRectHeight;
    }

    public void setIndex(int i) {
        // Skips the redraw when the lit count is unchanged.
        if (mPrecess == i) {
            return;
        }
        mPrecess = i;
        invalidate();
    }

    private void drawRect(int i, Canvas canvas) {
        // Bar numbers run from 1, so with mPrecess 3 bars 1 to 3 are green and 4 onward grey.
        color = Color.parseColor(i > mPrecess ? "#FFE0E4E8" : "#2Ac27E");
        //填充方式
        mPaint.setColor(color);
        mPaint.setAntiAlias(true);
        //矩阵四个方向坐标的确定
        rectF.left = getLeft(i);
        rectF.top = mTop;
        rectF.right = rectF.left + mRectWidth;
        rectF.bottom = mBottom;
        // Uses the bar width as corner radius, so each bar has fully rounded ends.
        canvas.drawRoundRect(rectF, mRectWidth, mRectWidth, mPaint);
    }

    private int getLeft(int i) {
        return (i - 1) * (mRectWidth + space);
    }
}
