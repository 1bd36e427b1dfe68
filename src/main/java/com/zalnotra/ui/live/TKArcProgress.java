/*
 * Draws a ring progress indicator. A faint full circle is drawn first, then a green arc whose
 * length is progress divided by max of a full turn, then the whole-number progress value centred
 * with a smaller unit label beside it. setProgress and setMax each call invalidate, and onDraw
 * repaints in that order so the text sits on top of both rings. The arcs share rectF, which
 * onMeasure sets from the given size, inset by half the stroke width.
 */
package com.zalnotra.ui.live;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zalnotra.R;
import com.talmeno.utils.KeyBoardUtil;

public class TKArcProgress extends View {
	private Paint textPaint;
	private Paint unitPaint;
	/**
	 * 比例 ： 分子
	 */
	private float progress;

	/**
	 * 比例 ： 分母
	 */
	private int max;

	/**
	 * Oval bounds for both the background ring and the progress arc; only onMeasure writes them.
	 */
	private RectF rectF = new RectF();

	/**
	 * 划线的宽度
	 */
	private int strokeWidth;

	/**
	 * 起始角度
	 */
	private float startAngle = 270;

	private Paint backgroundPaint;

	private Paint progressPaint;

	private String timeUnit;

	private Context mContext;

	public TKArcProgress(Context context) {
		this(context, null);
	}

	public TKArcProgress(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TKArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		// Stroke width in pixels is fixed here, before initPaint, because both ring paints and the
		// inset in onMeasure read it.
		strokeWidth = KeyBoardUtil.dp2px(context, 4);
		// Unit label read once from resources; drawTextText draws it right after the number, using
		// the smaller unitPaint.
		timeUnit = context.getString(R.string.live_time_unit);
		initPaint();
	}

	private void initPaint() {
		textPaint = new Paint();
		textPaint.setAntiAlias(true);// 消除锯齿
		textPaint.setTextSize(KeyBoardUtil.dp2px(mContext, 18));
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(Color.parseColor("#232325"));

		unitPaint = new Paint();
		unitPaint.setAntiAlias(true);
		unitPaint.setTextSize(KeyBoardUtil.dp2px(mContext, 8));
		unitPaint.setColor(Color.parseColor("#232325"));

		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStrokeWidth(strokeWidth);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setColor(Color.parseColor("#338690AE"));

		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setStyle(Paint.Style.STROKE);
		// Round caps give the open progress arc rounded ends; the background needs none because it
		// is a closed circle.
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(Color.parseColor("#FF2AC27E"));

	}

	/**
	 * 设置分数
	 * 
	 * @param progress
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	/**
	 * 设置满分，也就是比例的分母
	 * 
	 * @param max
	 */
	public void setMax(int max) {
		// Zero or negative values are ignored and the previous max stays; max is 0 until this is
		// first called with a positive value.
		if (max > 0) {
			this.max = max;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A stroke is centred on the oval edge, so each side is inset by half its width to keep it
		// inside the view; a 12 px stroke gives a 6 px inset, and an odd width rounds down through
		// int division.
		rectF.set(strokeWidth / 2,
                strokeWidth / 2,
                MeasureSpec.getSize(widthMeasureSpec) - strokeWidth / 2,
                MeasureSpec.getSize(heightMeasureSpec) - strokeWidth / 2);

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		drawProgress(canvas);
		drawText(canvas);
	}

	private void drawText(Canvas canvas) {
		String txt = String.valueOf((int) progress);
		// Single-digit values get a leading zero: progress 7.6 becomes "7" and then "07"; any
		// negative value also gets the prefix.
		if(progress < 10){
			txt = "0" + txt;
		}
		// Centres text vertically: ascent is negative, so subtracting descent plus ascent moves
		// the baseline down by half the text height from the middle.
		float y = (getHeight() - (textPaint.descent() + textPaint.ascent())) / 2;
		// Starting x centres the combined width of the number and the unit, so the pair together
		// sits in the middle.
		float x = (getWidth() - textPaint.measureText(txt) - unitPaint.measureText(timeUnit)) / 2;
		canvas.drawText(txt, x, y, textPaint);
		x += textPaint.measureText(txt);
		canvas.drawText(timeUnit, x, y, unitPaint);
	}

	/**
	 * 画背景圆环
	 * @param canvas
	 */
	private void drawBackground(Canvas canvas) {
		canvas.drawArc(rectF, 0, 360, false, backgroundPaint);
	}

	/**
	 * 画进度圆环
	 * @param canvas
	 */
	private void drawProgress(Canvas canvas) {
		// Share of a full circle: progress 30 with max 60 gives 180 degrees. The negative sweep
		// runs counter-clockwise from 270, which is the top of the oval because Android angles go
		// clockwise from three o'clock.
		float sweepAngle = progress / max * 360;
		canvas.drawArc(rectF, startAngle, -sweepAngle, false, progressPaint);
	}
}
