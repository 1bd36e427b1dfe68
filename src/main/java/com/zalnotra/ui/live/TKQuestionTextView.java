/*
 * Shows question text with its first line indented through a LeadingMarginSpan. There are three
 * ways to set it: a fixed 22 dp indent, a role-dependent variant that turns URLs into tappable
 * links, and a variant whose indent matches another label's width, measured after that label is
 * laid out.
 */
package com.zalnotra.ui.live;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.zalnotra.room.RoomControler;
import com.talmeno.utils.TKLog;
import com.zalnotra.tools.HttpTextView;
import com.talmeno.utils.KeyBoardUtil;

public class TKQuestionTextView extends AppCompatTextView {

    private Context mContext;
    private HttpTextView htv;

    public TKQuestionTextView(Context context) {
        this(context, null);
    }

    public TKQuestionTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TKQuestionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    public void setQuestionText(String text) {
        SpannableString spannableString = new SpannableString(text);
        // The first argument indents only the first line by 22 dp; the following lines use a
        // margin of 0.
        LeadingMarginSpan.Standard span = new LeadingMarginSpan.Standard(KeyBoardUtil.dp2px(mContext, 22), 0);
        spannableString.setSpan(span, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        setText(spannableString);
    }

    public void setQuestionText(int role, String text) {
        Spannable spannableString = new SpannableStringBuilder(text);
        // Roles other than 2 and 98 always get their URLs made into links; those two roles get
        // links only when the room allows chat URLs.
        if (role != 2 && role != 98) {
            spannableString = formatUrlContent(text);
        } else {
            if (RoomControler.isAllowedSendChatUrl()) {
                spannableString = formatUrlContent(text);
            }
        }

        LeadingMarginSpan.Standard span = new LeadingMarginSpan.Standard(KeyBoardUtil.dp2px(mContext, 22), 0);
        spannableString.setSpan(span, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        setText(spannableString);
        // LinkMovementMethod is needed so the link spans respond to taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private SpannableStringBuilder formatUrlContent(String string) {
        // A single HttpTextView is created lazily and reused for every formatting call.
        if (htv == null) {
            htv = new HttpTextView(mContext);
        }
        return htv.recognUrl(string);
    }

    public void setQuestionText(final TextView label, final String text) {
        // Posting defers the work until the label has been laid out, since getWidth returns 0
        // before layout.
        label.post(new Runnable() {
            @Override
            public void run() {
                SpannableString spannableString = new SpannableString(text);
                TKLog.d("goyw", "label :" + label.getWidth());
                // The first line starts 4 dp past the label's width, so the text begins just after
                // the label.
                LeadingMarginSpan.Standard span = new LeadingMarginSpan.Standard(label.getWidth() + KeyBoardUtil.dp2px(mContext, 4), 0);
                spannableString.setSpan(span, 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                setText(spannableString);
            }
        });
    }

}
