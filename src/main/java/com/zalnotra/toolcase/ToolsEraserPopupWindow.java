/*
 * Eraser popup with no types and no colours, only an optional size slider whose changes go to the
 * listener.
 */
package com.zalnotra.toolcase;

import android.content.Context;
import android.widget.ImageView;

import com.talmeno.common.GlobalToolsType;

/** The eraser's popup: its size. */
public class ToolsEraserPopupWindow extends ToolsBasePopupWindow {

    public interface onToolsListener {
        void SeekBarSize(int size);
    }

    private onToolsListener listener;

    public ToolsEraserPopupWindow(Context context, boolean showSize) {
        // Starts the slider at the shared eraser size.
        super(context, new int[0], false, showSize, GlobalToolsType.global_erasersize);
    }

    public void SetonToolsListener(onToolsListener listener) {
        this.listener = listener;
    }

    public void showPopPen(ImageView view, int toolsWidth, int toolsLeft) {
        show(view, toolsWidth, toolsLeft);
    }

    @Override
    void onSizeChanged(int size) {
        if (listener != null) {
            listener.SeekBarSize(size);
        }
    }
}
