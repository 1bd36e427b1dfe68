/*
 * Converts sizes laid out for a 1280 x 720 design screen into this device's pixels. The long side
 * of the system display counts as the width and the short side as the height, so results do not
 * change with orientation. scaleView walks a view tree depth first and rewrites each view's
 * positive layout sizes, margins, paddings and TextView text size by the width ratio. A second
 * call on the same views scales them again.
 */
package com.talmeno.tools;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmeno.utils.TKLog;

/**
 * Sizes given for a 1280 x 720 design screen, turned into pixels of this screen.
 * Views are scaled once: their layout sizes, margins, paddings and text sizes.
 */
public class ScreenScale {

    private static final float DESIGN_WIDTH = 1280f;
    private static final float DESIGN_HEIGHT = 720f;

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        DisplayMetrics dm = metrics();
        // The max of the two sides gives the same value in portrait and landscape, e.g. 1080 x
        // 2340 gives 2340.
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    public static int getScreenHeight() {
        DisplayMetrics dm = metrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    public static float getAndroiodDensity() {
        return metrics().density;
    }

    public static int getStatusBarHeight() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no such dimension resource.
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getScaleValueByWidth(int value) {
        // e.g. 100 on a 2340-pixel-wide screen: 100 * 2340 / 1280 = 182.8, rounded to 183.
        return Math.round(value * getScreenWidth() / DESIGN_WIDTH);
    }

    public static int getScaleValueByHeight(int value) {
        // e.g. 100 on a 1080-pixel-high screen: 100 * 1080 / 720 = 150.
        return Math.round(value * getScreenHeight() / DESIGN_HEIGHT);
    }

    public static void scaleView(View view) {
        scaleView(view, "");
    }

    public static void scaleView(View view, String tag) {
        if (view == null) {
            return;
        }
        TKLog.d("ScreenScale", "scaleView " + tag);
        scale(view);
    }

    private static void scale(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            // Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 pass
            // through unchanged.
            if (lp.width > 0) {
                lp.width = getScaleValueByWidth(lp.width);
            }
            if (lp.height > 0) {
                // Height also uses the width ratio, so a square view stays square.
                lp.height = getScaleValueByWidth(lp.height);
            }
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.setMargins(getScaleValueByWidth(mlp.leftMargin), getScaleValueByWidth(mlp.topMargin),
                        getScaleValueByWidth(mlp.rightMargin), getScaleValueByWidth(mlp.bottomMargin));
            }
            // The params are set back so that the view requests a new layout with the new sizes.
            view.setLayoutParams(lp);
        }
        view.setPadding(getScaleValueByWidth(view.getPaddingLeft()), getScaleValueByWidth(view.getPaddingTop()),
                getScaleValueByWidth(view.getPaddingRight()), getScaleValueByWidth(view.getPaddingBottom()));
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // getTextSize is in pixels, and the scaled value is set back in pixel units so density
            // is not applied again, e.g. 24 px on a 2340-wide screen becomes 44 px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getScaleValueByWidth(Math.round(tv.getTextSize())));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The recursion reaches every descendant, not only direct children.
                scale(group.getChildAt(i));
            }
        }
    }
}
