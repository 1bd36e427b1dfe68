/*
 * Static helpers for the classroom screens: a confirm dialog, device and network checks, touch
 * geometry, loose boolean parsing and time formatting. Each method stands alone, and none keeps
 * state between calls.
 */
package com.talmeno.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

public class Tools {

    public interface OnDialogClick {
        void dialog_ok(Dialog dialog);
    }

    /** A confirm dialog: the OK button hands the dialog to the listener, Cancel closes it. */
    public static void showDialog(Context context, int titleRes, String msg, final OnDialogClick click) {
        // The OK button gets no listener here; its real listener is set in onShow, because the
        // dialog's buttons exist only once it is shown.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // A listener set straight on the button replaces AlertDialog's own, so OK does not
                // close the dialog and the listener must dismiss it; Cancel still closes it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a null listener, OK does nothing and the dialog stays open.
                        if (click != null) {
                            click.dialog_ok(dialog);
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    public static boolean isPad(Context context) {
        // True for the large and xlarge screen size classes.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Whether the touch lies inside the view's bounds on screen. */
    public static boolean isInView(MotionEvent event, View view) {
        if (view == null || event == null) {
            return false;
        }
        int[] location = new int[2];
        // The view's screen position and the raw touch point are both in screen coordinates, and
        // the edges count as inside.
        view.getLocationOnScreen(location);
        float x = event.getRawX();
        float y = event.getRawY();
        return x >= location[0] && x <= location[0] + view.getWidth()
                && y >= location[1] && y <= location[1] + view.getHeight();
    }

    public static boolean isMp4(String filetype) {
        // The match ignores case; null gives false.
        return "mp4".equalsIgnoreCase(filetype);
    }

    /** true for Boolean true, "true" or "1" and any non-zero number. */
    public static boolean isTure(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // e.g. 0.5 gives true and 0 gives false.
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            // Only "1" exactly counts as a number string, so "01", " 1" and "yes" give false; null
            // and other types give false.
            return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        }
        return false;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // There is no active network info when the device has no network, and then the result is
        // false.
        return info != null && info.isConnected();
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives an empty string when the package is not found.
            return "";
        }
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Unlike ScreenScale, this is the width in the current orientation.
        return dm.widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /** Distance between the first two fingers. */
    public static float spacing(MotionEvent event) {
        if (event.getPointerCount() < 2) {
            // With fewer than two pointers the result is 0.
            return 0;
        }
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        // e.g. fingers at (0, 0) and (3, 4) give 5.
        return (float) Math.sqrt(x * x + y * y);
    }

    /** mm:ss, or HH:mm:ss from one hour on. */
    public static String formatTime(int millis) {
        // Integer division drops partial seconds, e.g. 3725000 ms gives 3725 s, which is
        // "01:02:05", and 65000 ms gives "01:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
    }
}
