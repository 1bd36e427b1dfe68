/*
 * Draws a vertical wheel of items and turns touches into a selected index. scrollOffset is the one
 * piece of shared drawing state: onTouchEvent writes it while dragging, setCurrentPosition
 * animates it back to 0, and onDraw places each row from currentPosition plus that offset. Row
 * height comes from the larger of the two text sizes, and both measuring and drawing use it. Every
 * path that ends a touch goes through setCurrentPosition, which clamps the index and reports it.
 */
package com.zalnotra.ui.view.identity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel showing the selected item in the middle with halfVisibleItemCount items above and
 * below it. Dragging turns it, a tap picks the touched row; every selection is reported through
 * OnWheelChangeListener.
 */
public class WheelPicker<T> extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Distance a finger must move before a touch counts as a drag instead of a tap.
     */
    private final int touchSlop;
    private List<T> dataList = new ArrayList<>();
    private int currentPosition;
    private int halfVisibleItemCount = 2;
    private int textColor = 0xFF888888;
    private int selectedItemTextColor = 0xFF000000;
    private int textSize;
    private int selectedItemTextSize;
    private String itemMaximumWidthText;
    private OnWheelChangeListener<T> onWheelChangeListener;
    private float downY;
    /**
     * Vertical pixels the rows are moved from their rest place; positive moves them down toward
     * earlier items.
     */
    private float scrollOffset;
    private boolean dragging;
    /**
     * Kept so any new touch or selection can cancel it; otherwise two writers would fight over
     * scrollOffset.
     */
    private ValueAnimator settleAnimator;

    public WheelPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Both sizes default to 16sp; at a scaledDensity of 2 that is 32px, giving 64px rows.
        textSize = selectedItemTextSize = (int) (16 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setDataList(List<T> dataList) {
        // The list is copied, so later changes to the caller's list are not seen. The index is
        // pulled back into range, to 0 for an empty list, without telling the listener.
        this.dataList = new ArrayList<>(dataList);
        if (currentPosition >= this.dataList.size()) {
            currentPosition = Math.max(0, this.dataList.size() - 1);
        }
        requestLayout();
        invalidate();
    }

    public void setCurrentPosition(int position) {
        setCurrentPosition(position, false);
    }

    public void setCurrentPosition(int position, boolean smooth) {
        if (dataList.isEmpty()) {
            return;
        }
        // Out-of-range indexes are clamped, for example 9 becomes 4 with five items.
        position = Math.max(0, Math.min(position, dataList.size() - 1));
        // Keeps the picture still when the index jumps. With current 5, offset 100, row 64 and
        // target 3, from is 100 − 128 = −28. Drawing from index 3 at −28 shows the same rows as
        // index 5 at 100, and the animation then eases −28 to 0.
        float from = scrollOffset + (position - currentPosition) * itemHeight();
        currentPosition = position;
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        if (smooth && from != 0) {
            settleAnimator = ValueAnimator.ofFloat(from, 0);
            settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollOffset = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            settleAnimator.start();
        } else {
            scrollOffset = 0;
            invalidate();
        }
        // Fires on every call that gets past the empty check, even when the index did not change,
        // such as a cancelled touch.
        if (onWheelChangeListener != null) {
            onWheelChangeListener.onWheelSelected(dataList.get(position), position);
        }
    }

    public void setOnWheelChangeListener(OnWheelChangeListener<T> listener) {
        onWheelChangeListener = listener;
    }

    public void setItemMaximumWidthText(String text) {
        // When set, the width comes from this text alone instead of from the widest item.
        itemMaximumWidthText = text;
        requestLayout();
    }

    public void setTextColor(int color) {
        textColor = color;
        // Colours do not change row height, so a redraw is enough; the size setters need a new
        // layout.
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedItemTextColor = color;
        invalidate();
    }

    public void setTextSize(int size) {
        textSize = size;
        requestLayout();
    }

    public void setSelectedItemTextSize(int size) {
        selectedItemTextSize = size;
        requestLayout();
    }

    public void setHalfVisibleItemCount(int count) {
        halfVisibleItemCount = count;
        requestLayout();
    }

    private int itemHeight() {
        // Twice the larger text size, so the selected row never grows taller than the others.
        return Math.max(textSize, selectedItemTextSize) * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the larger size so the widest item also fits when it is selected.
        paint.setTextSize(Math.max(textSize, selectedItemTextSize));
        float width = 0;
        if (itemMaximumWidthText != null) {
            width = paint.measureText(itemMaximumWidthText);
        } else {
            for (T item : dataList) {
                width = Math.max(width, paint.measureText(String.valueOf(item)));
            }
        }
        int w = (int) width + getPaddingLeft() + getPaddingRight();
        // Shows 2 × halfVisibleItemCount + 1 rows; the default of 2 with 64px rows gives 320px
        // plus padding.
        int h = itemHeight() * (halfVisibleItemCount * 2 + 1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int itemHeight = itemHeight();
        // Middle of the centre row: with half count 2 and 64px rows, 160px below the top padding.
        float centerY = getPaddingTop() + itemHeight * (halfVisibleItemCount + 0.5f);
        float x = (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f;
        // While dragging, recentres the drawn rows on the item nearest the middle. With offset 70
        // and 64px rows, shift is 1 and item current−1 is drawn at centre + 6.
        int shift = Math.round(scrollOffset / itemHeight);
        // One extra row on each side fills the gap that opens at the edge during a drag.
        for (int i = -halfVisibleItemCount - 1; i <= halfVisibleItemCount + 1; i++) {
            int position = currentPosition - shift + i;
            if (position < 0 || position >= dataList.size()) {
                continue;
            }
            float y = centerY + (i - shift) * itemHeight + scrollOffset;
            // A row is drawn as selected while it lies within half a row of the centre, so the
            // highlight follows the finger.
            boolean selected = Math.abs(y - centerY) < itemHeight / 2f;
            paint.setColor(selected ? selectedItemTextColor : textColor);
            paint.setTextSize(selected ? selectedItemTextSize : textSize);
            // Moving the baseline by half of ascent plus descent centres the glyphs on y.
            canvas.drawText(String.valueOf(dataList.get(position)), x, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dataList.isEmpty()) {
            // With nothing to pick, touches are left to the default View handling.
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (settleAnimator != null) {
                    settleAnimator.cancel();
                }
                // Subtracts the current offset so a drag that interrupts a settle animation
                // carries on from where the rows are drawn.
                downY = event.getY() - scrollOffset;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollOffset = event.getY() - downY;
                // Once past the slop the touch stays a drag, even if the finger comes back.
                dragging |= Math.abs(scrollOffset) > touchSlop;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                int target;
                if (dragging) {
                    // Dragging down moves to earlier items: offset 100 with 64px rows rounds to 2,
                    // so the target is current − 2.
                    target = currentPosition - Math.round(scrollOffset / itemHeight());
                } else {
                    // A tap picks the touched row, counted from the top padding. Row 0 with half
                    // count 2 selects current − 2; setCurrentPosition clamps taps past either end.
                    int row = (int) ((event.getY() - getPaddingTop()) / itemHeight());
                    target = currentPosition + row - halfVisibleItemCount;
                }
                setCurrentPosition(target, true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture settles back on the same item.
                setCurrentPosition(currentPosition, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public interface OnWheelChangeListener<T> {
        void onWheelSelected(T item, int position);
    }
}
