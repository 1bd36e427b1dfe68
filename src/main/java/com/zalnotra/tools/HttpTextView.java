/*
 * Text view that marks every Patterns.WEB_URL match in its text with a URLSpan and sets a link
 * movement method so those spans respond to taps.
 */
package com.zalnotra.tools;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.TextView;

import java.util.regex.Matcher;

/** A TextView that turns the web addresses in its text into tappable links. */
public class HttpTextView extends TextView {

    public HttpTextView(Context context) {
        super(context);
    }

    public HttpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUrlText(String text) {
        setText(recognUrl(text));
        // Without LinkMovementMethod the spans would be drawn, but taps on them would not be
        // handled.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public SpannableStringBuilder recognUrl(String text) {
        // Null text becomes an empty builder, so the loop finds nothing and no span is set.
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        Matcher matcher = Patterns.WEB_URL.matcher(builder);
        while (matcher.find()) {
            String url = matcher.group();
            if (!url.contains("://")) {
                url = "http://" + url;
            }
            builder.setSpan(new URLSpan(url), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
