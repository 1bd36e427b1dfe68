/*
 * Base for the whiteboard tool popups: the constructor inflates one shared layout, adds one
 * tappable icon per type, shows or hides the type, colour and size sections, and wires their
 * events to hooks. Subclasses override onTypeSelected, onColorSelected and onSizeChanged to pass
 * the choices on to their own listeners. show positions the popup next to the anchor and toggles
 * it; selectType only updates the icons' look.
 */
package com.zalnotra.toolcase;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;

/**
 * What the whiteboard tool popups share: a row of types (pen or shape kinds), the colours and a
 * size slider, shown beside the tool bar icon that opened it.
 */
abstract class ToolsBasePopupWindow {
    protected final Context mContext;
    protected final PopupWindow popupWindow;
    protected final View contentView;
    protected final LinearLayout typesView;
    public ColorSelectorView colorSelectorView;
    protected final SeekBar sizeBar;

    /**
     * Icon i of typeIcons maps to type index i in selectType and onTypeSelected; an empty array
     * hides the type row.
     */
    ToolsBasePopupWindow(Context context, int[] typeIcons, boolean showColor, boolean showSize, int size) {
        mContext = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.tk_popup_tools, null);
        typesView = contentView.findViewById(R.id.ll_tools_types);
        colorSelectorView = contentView.findViewById(R.id.color_selector);
        sizeBar = contentView.findViewById(R.id.sb_tools_size);
        int iconSize = ScreenScale.getScaleValueByWidth(36);
        for (int i = 0; i < typeIcons.length; i++) {
            // Each click listener keeps its own copy of the loop index.
            final int index = i;
            ImageView icon = new ImageView(context);
            icon.setImageResource(typeIcons[i]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
            // The right margin is a quarter of the icon size, so a 36 px icon gets 9 px.
            lp.rightMargin = iconSize / 4;
            typesView.addView(icon, lp);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is highlighted before the subclass hook runs.
                    selectType(index);
                    onTypeSelected(index);
                }
            });
        }
        typesView.setVisibility(typeIcons.length > 0 ? View.VISIBLE : View.GONE);
        colorSelectorView.setVisibility(showColor ? View.VISIBLE : View.GONE);
        contentView.findViewById(R.id.ll_tools_size).setVisibility(showSize ? View.VISIBLE : View.GONE);
        // The start size is set before the change listener is attached, so it does not fire
        // onSizeChanged.
        sizeBar.setProgress(size);
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change is reported, whether from the user or from code.
                onSizeChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        colorSelectorView.setOnColorSelectedListener(new ColorSelectorView.OnColorSelectedListener() {
            @Override
            public void onColorSelected(String color) {
                ToolsBasePopupWindow.this.onColorSelected(color);
            }
        });
        // Highlights the first type without calling onTypeSelected, so no listener hears about it
        // at construction.
        selectType(0);
        popupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * The chosen icon is shown selected and opaque; the rest are dimmed to half alpha.
     */
    void selectType(int index) {
        for (int i = 0; i < typesView.getChildCount(); i++) {
            typesView.getChildAt(i).setSelected(i == index);
            typesView.getChildAt(i).setAlpha(i == index ? 1f : 0.5f);
        }
    }

    /**
     * No-op by default; subclasses with types override it.
     */
    void onTypeSelected(int index) {
    }

    void onColorSelected(String color) {
    }

    abstract void onSizeChanged(int size);

    /**
     * Shows the popup beside the tool bar, on the side with more room: left of a bar in the right
     * half of the screen, else right of it. Tapping the tool again while it shows closes it.
     */
    void show(View anchor, int toolsWidth, int toolsLeft) {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        // Measuring first gives the content width needed when the popup opens to the left.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int gap = ScreenScale.getScaleValueByWidth(10);
        int barLeft = anchor.getLeft();
        // Subtracting the anchor's left cancels its offset inside its parent; the popup then goes
        // toolsWidth plus the gap to the right, or its own width plus the gap to the left.
        int xoff = toolsLeft > ScreenScale.getScreenWidth() / 2
                ? -barLeft - contentView.getMeasuredWidth() - gap
                : toolsWidth - barLeft + gap;
        // Lifting by the anchor's height aligns the popup's top with the anchor's top instead of
        // its bottom.
        popupWindow.showAsDropDown(anchor, xoff, -anchor.getHeight());
    }

    public void dismisspop() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
