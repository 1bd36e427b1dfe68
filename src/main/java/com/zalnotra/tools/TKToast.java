/*
 * Shows either system toasts or toasts inflated from a custom layout with text, an optional image
 * and a gravity. Both paths share one static toast: each call cancels the previous toast before
 * building a new one, so only the latest stays on screen. Resource id overloads resolve the string
 * first and then take the plain path.
 */
package com.zalnotra.tools;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnotra.R;

public class TKToast {
    /**
     * Most recent toast, kept only so the next call can cancel it.
     */
    private static Toast toast;

    public static void showToast(Context context, String msg) {
        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int duration) {
        showToast(context, context.getString(resId), duration);
    }

    public static void showToast(Context context, String msg, int duration) {
        cancel();
        // The application context keeps the static toast from holding on to the caller's activity.
        toast = Toast.makeText(context.getApplicationContext(), msg, duration);
        toast.show();
    }

    public static void customToast(Context context, String msg) {
        show(context, msg, 0, Gravity.CENTER);
    }

    public static void customToastTop(Context context, String msg) {
        show(context, msg, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    public static void customImageToast(Context context, String msg) {
        show(context, msg, R.drawable.tk_core_loading, Gravity.CENTER);
    }

    public static void showImageToast(Context context, String msg, int drawableRes) {
        show(context, msg, drawableRes, Gravity.CENTER);
    }

    private static void show(Context context, String msg, int drawableRes, int gravity) {
        cancel();
        View view = LayoutInflater.from(context).inflate(R.layout.tk_layout_core_toast, null);
        ((TextView) view.findViewById(R.id.tk_core_toast_text)).setText(msg);
        // 0 means no image, and the image view keeps its layout visibility.
        if (drawableRes != 0) {
            ImageView image = view.findViewById(R.id.tk_core_toast_image);
            image.setImageResource(drawableRes);
            image.setVisibility(View.VISIBLE);
        }
        toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        // Centred toasts sit exactly centred; any other gravity, such as the top variant, is
        // pushed 120 pixels from its edge. Custom toasts are always short.
        toast.setGravity(gravity, 0, gravity == Gravity.CENTER ? 0 : 120);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    private static void cancel() {
        if (toast != null) {
            toast.cancel();
        }
    }
}
