/*
 * Extends the platform media controller; its constructors and setMediaPlayer only pass through to
 * the base class.
 */
package com.zalnotra.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

public class DoubleSpeedMediaController extends MediaController {

    public DoubleSpeedMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleSpeedMediaController(Context context, boolean usingFastForward) {
        super(context, usingFastForward);
    }

    public DoubleSpeedMediaController(Context context) {
        super(context);
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        super.setMediaPlayer(player);
    }
}
