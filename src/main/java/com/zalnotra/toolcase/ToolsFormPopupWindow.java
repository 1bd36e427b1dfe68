/*
 * Shape tool popup with four shape icons, colours and a line width slider. A tapped icon index
 * selects both the shape type and its icon, so both are reported; colours go out as ints.
 */
package com.zalnotra.toolcase;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import com.talmeno.common.GlobalToolsType;
import com.talmeno.common.ToolsFormType;
import com.zalnotra.R;

/** The shape tool's popup: shape kind, colour and line width. */
public class ToolsFormPopupWindow extends ToolsBasePopupWindow {

    public interface onToolsFormListener {
        void SelectedColor(int color);

        void SelectedForm(ToolsFormType formType);

        void SeekBarProgress(int progress);

        void setSelectedResource(int resource);
    }

    /**
     * The order must match ToolsFormType.values(): the same index picks the enum value and the
     * icon.
     */
    static final int[] FORM_ICONS = {R.drawable.tk_form_type_hollow_rectangle, R.drawable.tk_form_type_solid_rectangle,
            R.drawable.tk_form_type_hollow_circle, R.drawable.tk_form_type_solid_circle};

    private onToolsFormListener listener;

    public ToolsFormPopupWindow(Context context) {
        // The slider starts at the shared shape size.
        super(context, FORM_ICONS, true, true, GlobalToolsType.global_formsize);
    }

    public void SetOnToolsListener(onToolsFormListener listener) {
        this.listener = listener;
    }

    public void showPopPen(ImageView view, int toolsWidth, int toolsLeft) {
        show(view, toolsWidth, toolsLeft);
    }

    @Override
    void onTypeSelected(int index) {
        if (listener != null) {
            // Reports both the shape and its icon, so the tool bar can show the chosen shape.
            listener.SelectedForm(ToolsFormType.values()[index]);
            listener.setSelectedResource(FORM_ICONS[index]);
        }
    }

    @Override
    void onColorSelected(String color) {
        if (listener != null) {
            listener.SelectedColor(Color.parseColor(color));
        }
    }

    @Override
    void onSizeChanged(int size) {
        if (listener != null) {
            listener.SeekBarProgress(size);
        }
    }

    /** Back to the first shape (another tool was picked). */
    public void setDefault() {
        // Unlike a tap, this reports only the shape, not its icon.
        selectType(0);
        if (listener != null) {
            listener.SelectedForm(ToolsFormType.values()[0]);
        }
    }
}
