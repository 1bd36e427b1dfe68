/*
 * Chronometer subclass whose three constructors only forward to Chronometer, so it can be built in
 * code or inflated from XML.
 */
package com.talmeno.viewUi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

/** The answer card's elapsed-time clock. */
public class TimerChronometer extends Chronometer {

    public TimerChronometer(Context context) {
        super(context);
    }

    public TimerChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
