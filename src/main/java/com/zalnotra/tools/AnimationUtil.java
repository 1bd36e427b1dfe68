/*
 * Animates a view's vertical translation up by a dp distance and back to zero, each over 200 ms.
 */
package com.zalnotra.tools;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

/** Slides a view up by a dp amount (when the soft keyboard covers it) and back. */
public class AnimationUtil {
    private static AnimationUtil instance;
    private final Context context;

    private AnimationUtil(Context context) {
        // Only the application context is kept, so the singleton holds no reference to the
        // caller's activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized AnimationUtil getInstance(Context context) {
        if (instance == null) {
            instance = new AnimationUtil(context);
        }
        return instance;
    }

    public void rolemoveUpView(View view, int dp) {
        // Converts dp to pixels: 100 dp at density 2 moves the view to -200 px.
        float px = dp * context.getResources().getDisplayMetrics().density;
        // Starting from the current translation avoids a jump when a move interrupts another.
        ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), -px).setDuration(200).start();
    }

    public void roleBackView(View view) {
        ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), 0).setDuration(200).start();
    }
}
