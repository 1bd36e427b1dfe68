/*
 * Text tool popup with colours and an optional size slider; it turns picked colour strings into
 * colour ints and passes them and size changes to the listener.
 */
package com.zalnotra.toolcase;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import com.talmeno.common.GlobalToolsType;

/** The text tool's popup: colour and size. */
public class ToolsFontPopupWindow extends ToolsBasePopupWindow {

    public interface onToolsPenListener {
        void SelectedColor(int color);

        void SeekBarProgress(int progress);
    }

    private onToolsPenListener listener;

    public ToolsFontPopupWindow(Context context, boolean showSize) {
        // No type icons; the slider starts at the shared font size.
        super(context, new int[0], true, showSize, GlobalToolsType.global_fontsize);
    }

    public void SetOnToolsListener(onToolsPenListener listener) {
        this.listener = listener;
    }

    public void showPopPen(ImageView view, int toolsWidth, int toolsLeft) {
        show(view, toolsWidth, toolsLeft);
    }

    @Override
    void onColorSelected(String color) {
        if (listener != null) {
            // Color.parseColor turns the colour text into an int and throws
            // IllegalArgumentException if it cannot parse it.
            listener.SelectedColor(Color.parseColor(color));
        }
    }

    @Override
    void onSizeChanged(int size) {
        if (listener != null) {
            listener.SeekBarProgress(size);
        }
    }
}
