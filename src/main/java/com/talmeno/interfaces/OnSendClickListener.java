/*
 * Two callbacks, each handed a text string, one named for showing it and one for a change.
 */
package com.talmeno.interfaces;

public interface OnSendClickListener {
    void ShowText(String text);

    void textChange(String text);
}
