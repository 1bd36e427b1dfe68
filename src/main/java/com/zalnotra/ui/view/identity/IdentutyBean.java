/*
 * A named option together with whether it is currently selected.
 */
package com.zalnotra.ui.view.identity;

public class IdentutyBean {
    public String name;
    public boolean isSelected;
}
