/*
 * Callback told that a popup window of a given int type is showing.
 */
package com.zalnotra.interfaces;

public interface ShowingPopupWindowInterface {
    void popupWindowShowing(int type);
}
