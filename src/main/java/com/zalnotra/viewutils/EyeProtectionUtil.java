/*
 * Keeps at most one full-screen tinted view in a static field and adds or removes it through the
 * application's WindowManager, so the tint outlives any single activity. showDialog only sends the
 * user to the system overlay permission screen; the permission must be granted before
 * openSuspensionWindow is called with true, because WindowManager refuses the view without it.
 * isOpen judges only by that field.
 */
package com.zalnotra.viewutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.zalnotra.R;

/**
 * Eye protection: a warm, see-through layer over the whole screen, kept in a system overlay so it
 * stays while the user moves between the classroom and the playback screen.
 */
public class EyeProtectionUtil {
    /** Request code the screens read back in onActivityResult once the overlay permission is given. */
    public static final int REQUEST_OVERLAY = 100;
    /**
     * Null while no tint is shown; one layer is shared by all screens.
     */
    private static View overlay;

    /** Asks for the draw-over-other-apps permission, which the overlay needs. */
    public static void showDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.tk_eye_protection)
                .setMessage(R.string.tk_eye_protection_permission)
                .setPositiveButton(R.string.tk_eye_protection_open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "package:" URI opens the permission page for this app itself rather
                        // than the list of all apps.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, REQUEST_OVERLAY);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static boolean isOpen() {
        return overlay != null;
    }

    public static void openSuspensionWindow(Activity activity, boolean open) {
        // The application's WindowManager, so the layer is not tied to the calling activity's
        // window.
        WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Opening while a layer exists, or closing while none does, does nothing.
        if (open && overlay == null) {
            // Built on the application context, so the static field does not hold on to an
            // activity.
            overlay = new View(activity.getApplicationContext());
            overlay.setBackgroundColor(activity.getResources().getColor(R.color.tk_eye_protection_filter));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            windowManager.addView(overlay, params);
        } else if (!open && overlay != null) {
            windowManager.removeView(overlay);
            // Cleared so isOpen turns false and the next open builds a new layer.
            overlay = null;
        }
    }
}
