/*
 * Shows a full-screen guide overlay from an inflated, scaled layout whose content is pushed down
 * and in by padding. Tapping its OK text stores the checkbox state in shared preferences, hides
 * the overlay and then tells the optional dismiss listener.
 */
package com.zalnotra.ui.view.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.utils.SharePreferencesHelper;

public class FunctionControlGuide extends RelativeLayout implements View.OnClickListener{

    private TextView tvOk;
    private CheckBox cbJump;
    private boolean isRight = false;
    private LinearLayout llGuide2;
    private int marginWidth = 0;

    /**
     * marginWidth becomes the right padding of the content area in initView.
     */
    public FunctionControlGuide(Context context, boolean isRight,int marginWidth) {
        super(context, null, 0);
        this.isRight = isRight;
        this.marginWidth = marginWidth;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initView(context);
    }

    public void setOnDissmissListener(OnDissmissListener listener)
    {
        this.onDissmissListener = listener;
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.tk_layout_function_control, this);
        ScreenScale.scaleView(view, "courseFunctionGuide");
        tvOk = (TextView) view.findViewById(R.id.tk_tv_ok);
        RelativeLayout rlContent = (RelativeLayout) view.findViewById(R.id.tk_rl_content);
        llGuide2 = (LinearLayout) view.findViewById(R.id.ll_guide2);
        cbJump = (CheckBox) view.findViewById(R.id.tk_cb_jump);
        tvOk.setOnClickListener(this);

        // Top padding is a fifth of the screen height plus 10, so a screen 1080 pixels high gives
        // 216 + 10 = 226.
        rlContent.setPadding(0, ScreenScale.getScreenHeight() / 5 + 10, marginWidth, 0);

    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.tk_tv_ok) {
            // The preference is written before the listener runs, so a listener reading
            // courseFunctionControlGuide already sees whether the box was checked.
            SharePreferencesHelper.put(getContext(), "courseFunctionControlGuide", cbJump.isChecked());
            setVisibility(GONE);

            if (null != onDissmissListener)
            {
                onDissmissListener.onDismissClick();
            }
        }
    }

    /**
     * Stays null until setOnDissmissListener is called; onClick checks for null before calling it.
     */
    public OnDissmissListener onDissmissListener;

    public interface OnDissmissListener {
        void onDismissClick();
    }

}
