package com.zalnotra.ui.holder;

import android.view.View;
import android.widget.TextView;

import com.zalnotra.R;

/** Views of a classroom screen's root that every room type has: the "in background" notice over a full-screen video. */
public class TKBaseRootHolder {
    public View fullscreen_inback;
    public TextView fullscreen_inback_txt;

    public TKBaseRootHolder(View root) {
        // Each field is null when the root has no view with that id, so callers must check before
        // use.
        fullscreen_inback = root.findViewById(R.id.fullscreen_inback);
        fullscreen_inback_txt = root.findViewById(R.id.fullscreen_inback_txt);
    }
}
