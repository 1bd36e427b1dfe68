/*
 * Stand-in for the WebRTC fork's voiceengine.WebRtcAudioUtils (org.tkwebrtc.voiceengine): the
 * permission query.
 */
package org.tkwebrtc.voiceengine;

import android.content.Context;
import android.content.pm.PackageManager;

public class WebRtcAudioUtils {
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
