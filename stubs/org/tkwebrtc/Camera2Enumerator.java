/*
 * Stand-in for the WebRTC fork's Camera2Enumerator (org.tkwebrtc): the same two cameras as the
 * Camera1 stand-in.
 */
package org.tkwebrtc;

import android.content.Context;
import android.os.Build;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
        super(true);
    }

    public static boolean isSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
