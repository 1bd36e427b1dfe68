/*
 * A text view the user can drag inside a RelativeLayout parent while it stays a margin away from
 * each edge. onTouchEvent moves it by setting left and top margins and stores its place as the
 * fractions ratioW and ratioH of the free space. When onLayout sees that the parent's bounds have
 * changed, it applies those fractions to the new size so the view keeps its relative place.
 * setDefaultLayout pins it at the bottom center instead, and the first drag removes those rules.
 */
package com.zalnotra.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.talmeno.tools.ScreenScale;
import com.talmeno.utils.Tools;

public class AdaptiveLocationTextView extends androidx.appcompat.widget.AppCompatTextView {

    /**
     * Parent bounds from the last layout pass, used to spot when the parent moved or resized.
     */
    int left, right, top, bottom;

    /**
     * Gap kept from every parent edge while dragging: 5 width-scaled units on tablets, 4 on
     * phones.
     */
    private int margin;

    float ratioW; // 相对于父控件的 宽度比例
    float ratioH; // 相对于父控件的 高度比例
    int width, height; // 自己的宽高

    private RelativeLayout.LayoutParams layoutParams;

    private ViewGroup parentView;

    public AdaptiveLocationTextView(Context context) {
        this(context, null);
    }

    public AdaptiveLocationTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdaptiveLocationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (Tools.isPad(context)) {
            margin = ScreenScale.getScaleValueByWidth(5);
        } else {
            margin = ScreenScale.getScaleValueByWidth(4);
        }
    }

    /**
     * Needs RelativeLayout.LayoutParams already attached. Places the view bottom-centered, 40
     * scaled units up from the parent's bottom, until a drag removes both rules.
     */
    public void setDefaultLayout() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = ScreenScale.getScaleValueByWidth(40);
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final ViewGroup viewGroup = (ViewGroup) getParent();
        // When the parent's bounds differ from the recorded ones, the margins are rebuilt from the
        // stored ratios; for example ratioW 0.5 and width 200 in a parent now 600 wide gives
        // leftMargin (600-200)*0.5 = 200.
        if (left != viewGroup.getLeft() || top != viewGroup.getTop() || right != viewGroup.getRight() || bottom != viewGroup.getBottom()) {
            // Posted so the new layout params are applied after this layout pass ends rather than
            // during it.
            post(new Runnable() { // 父控件位置变化后按比例重新定位
                @Override
                public void run() {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                    layoutParams.leftMargin = (int) ((viewGroup.getRight() - viewGroup.getLeft() - width) * ratioW);
                    layoutParams.topMargin = (int) ((viewGroup.getBottom() - viewGroup.getTop() - height) * ratioH);
                    setLayoutParams(layoutParams);
                }
            });
        }

        // Recorded after the check so the next pass compares against this one.
        left = viewGroup.getLeft();
        top = viewGroup.getTop();
        right = viewGroup.getRight();
        bottom = viewGroup.getBottom();
    }


    /**
     * Last raw screen position seen, so each MOVE applies only the distance since the previous
     * event.
     */
    private int tempRawX = 0;
    private int tempRawY = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        parentView = ((ViewGroup) getParent());
        int parentWidth = parentView.getWidth();
        int parentHeight = parentView.getHeight();

        // Raw coordinates are screen-based, so they stay steady while the view moves under the
        // finger.
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                tempRawX = (int) event.getRawX();
                tempRawY = (int) event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE: {
                int offsetX = rawX - tempRawX;
                int offsetY = rawY - tempRawY;

                int l = getLeft();
                int t = getTop();

                int nl = l + offsetX;
                int nt = t + offsetY;

                tempRawX = rawX;
                tempRawY = rawY;

                // Left and top are clamped first, so if the view is wider than the parent minus
                // two margins the right-edge clamp wins; with parentWidth 1000, width 200 and
                // margin 4, nl 900 becomes 1000-200-4 = 796.
                if (nl <= margin) {
                    nl = margin;
                }
                if (nt <= margin) {
                    nt = margin;
                }

                if (nl + getWidth() >= parentWidth - margin) {
                    nl = parentWidth - getWidth() - margin;
                }
                if (nt + getHeight() >= parentHeight - margin) {
                    nt = parentHeight - getHeight() - margin;
                }
                setLayoutParams(nl, nt);
            }
            break;
        }
        // Every event is consumed, DOWN included, so the MOVE events that follow keep coming here.
        return true;
    }


    /**
     * Stores the place as fractions of the free space: left 400 in a 1000-wide parent with a
     * 200-wide view gives ratioW 400/800 = 0.5, which onLayout reuses after a resize.
     */
    private void setLayoutParams(int l, int t) {
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        ratioW = (float) (l) / (float) (parentView.getRight() - parentView.getLeft() - width);
        ratioH = (float) (t) / (float) (parentView.getBottom() - parentView.getTop() - height);

        layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.setMargins(l, t, 0, 0);
        setLayoutParams(layoutParams);
    }

}
