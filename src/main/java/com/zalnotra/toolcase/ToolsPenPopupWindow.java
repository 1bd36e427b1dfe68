/*
 * Pen popup with optional pen kind icons, colours and an optional size slider. It keeps the picked
 * colour text and a flag telling whether the user chose one, and reset methods bring back the
 * default colour or the first pen kind. Colours are passed on as text, unlike the font and shape
 * popups.
 */
package com.zalnotra.toolcase;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.talmeno.common.GlobalToolsType;
import com.talmeno.common.ToolsPenType;
import com.zalnotra.R;

/** The pen's popup: pen kind, colour and size. */
public class ToolsPenPopupWindow extends ToolsBasePopupWindow {

    public interface onToolsPenListener {
        void SelectedColor(String color);

        void SelectedPen(ToolsPenType penType);

        void SeekBarProgress(int progress);

        void setSelectedResource(int resource);
    }

    /**
     * The order must match ToolsPenType.values(): the same index picks the enum value and the
     * icon.
     */
    static final int[] PEN_ICONS = {R.drawable.tk_pen_type_fountain, R.drawable.tk_pen_type_nite,
            R.drawable.tk_pen_type_line, R.drawable.tk_pen_type_arrows};

    /** True once a colour was picked here; the pen then keeps it over the "primaryColor" property. */
    public boolean isChangeColor;
    public String selectedColorString;
    /**
     * Must be a valid index into ColorSelectorView.COLORS; the constructor and cleanDefaultColor
     * both read that entry.
     */
    private final int defaultColorIndex;
    private onToolsPenListener listener;

    public ToolsPenPopupWindow(Context context, boolean showSize, boolean showPenTypes, int defaultColorIndex) {
        // Without pen types the row is hidden and onTypeSelected never fires.
        super(context, showPenTypes ? PEN_ICONS : new int[0], true, showSize, GlobalToolsType.global_pensize);
        this.defaultColorIndex = defaultColorIndex;
        selectedColorString = ColorSelectorView.COLORS[defaultColorIndex];
        colorSelectorView.select(defaultColorIndex);
    }

    public void SetOnToolsListener(onToolsPenListener listener) {
        this.listener = listener;
    }

    public void showPopPen(ImageView view, int toolsWidth, View parent, int toolsLeft) {
        // The parent view, when given, is the anchor the popup is placed against instead of the
        // icon.
        show(parent != null ? parent : view, toolsWidth, toolsLeft);
    }

    @Override
    void onTypeSelected(int index) {
        if (listener != null) {
            listener.SelectedPen(ToolsPenType.values()[index]);
            listener.setSelectedResource(PEN_ICONS[index]);
        }
    }

    @Override
    void onColorSelected(String color) {
        // The flag and colour are stored even while no listener is set.
        isChangeColor = true;
        selectedColorString = color;
        if (listener != null) {
            listener.SelectedColor(color);
        }
    }

    @Override
    void onSizeChanged(int size) {
        if (listener != null) {
            listener.SeekBarProgress(size);
        }
    }

    /** Forgets the colour picked here, so the pen follows the "primaryColor" property again. */
    public void cleanDefaultColor() {
        isChangeColor = false;
        selectedColorString = ColorSelectorView.COLORS[defaultColorIndex];
        colorSelectorView.select(defaultColorIndex);
    }

    /** Back to the first pen kind (another tool was picked). */
    public void setDefault() {
        // Like the shape popup's reset, this reports only the pen kind, not its icon.
        selectType(0);
        if (listener != null) {
            listener.SelectedPen(ToolsPenType.values()[0]);
        }
    }
}
