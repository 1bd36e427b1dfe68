/*
 * Shows a one-step video control guide whose content box is anchored to the left or right edge of
 * the screen. The constructor stores the side and margin before calling initView. initView swaps
 * the alignment rule on rlyt_content, sets its side and top margins and shows the matching icon.
 * Clicking tk_tv_ok hands the tk_cb_jump state to SharePreferencesHelper.put under
 * courseVideoControlGuide, the same key that VideoControlDoubleGuide writes, hides the guide and
 * calls onVisibleListener if one is set.
 */
package com.zalnotra.ui.view.guide;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.utils.SharePreferencesHelper;

public class VideoControlGuide extends RelativeLayout implements
        View.OnClickListener {

    private TextView tvOk;
    private LinearLayout llGuide2;
    private CheckBox cbJump;

    public OnVisibleListener onVisibleListener;
    private ImageView tk_iv_icon1, tk_iv_icon_right;
    /**
     * Chooses the edge that rlyt_content is anchored to; it is read only in initView.
     */
    private boolean isRight= false;
    private RelativeLayout rlyt_content;
    /**
     * Gap between rlyt_content and the chosen screen edge, used as its right or left margin.
     */
    private int marginWidth = 0;

    public interface OnVisibleListener {
        void onVisibleClick();
    }

    public void setOnVisibleListener(OnVisibleListener onVisibleListener) {
        this.onVisibleListener = onVisibleListener;
    }

    /**
     * isRight and marginWidth must be set before initView reads them.
     */
    public VideoControlGuide(Context context, boolean isRight, int marginWidth) {
        super(context, null, 0);
        this.isRight=isRight;
        this.marginWidth=marginWidth;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        initView(context);
    }

    private void initView(Context context) {

        // 外层布局
        View view = LayoutInflater.from(context).inflate(
                R.layout.tk_layout_video_control, this);
        ScreenScale.scaleView(view, "courseFunctionGuide");

        tvOk = (TextView) view.findViewById(R.id.tk_tv_ok);
        RelativeLayout rlContent = (RelativeLayout) view.findViewById(R.id.tk_rl_content);
        llGuide2 = (LinearLayout) view.findViewById(R.id.ll_guide2);
        TextView tv1 = (TextView) view.findViewById(R.id.tk_tv_1);
        TextView tv2 = (TextView) view.findViewById(R.id.tk_tv_2);
        cbJump = (CheckBox) view.findViewById(R.id.tk_cb_jump);
        tk_iv_icon1 = (ImageView) view.findViewById(R.id.tk_iv_icon1);
        tk_iv_icon_right = (ImageView) view.findViewById(R.id.tk_iv_icon_right);
        rlyt_content = (RelativeLayout) view.findViewById(R.id.rlyt_content);
        tvOk.setOnClickListener(this);
        if(isRight){
            // The cast requires rlyt_content's parent to be a RelativeLayout. The opposite rule is
            // removed first because, with both ALIGN_PARENT_LEFT and ALIGN_PARENT_RIGHT, the box
            // would stretch between both edges.
            RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams) rlyt_content.getLayoutParams();
            lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.rightMargin=marginWidth;
            // Top margin is a tenth of the screen height, for example 108 on a 1080-pixel-high
            // screen.
            lp.topMargin=ScreenScale.getScreenHeight()/10;
            rlyt_content.setLayoutParams(lp);

            tk_iv_icon1.setVisibility(View.GONE);
            tk_iv_icon_right.setVisibility(View.VISIBLE);
        }else{
            tk_iv_icon1.setVisibility(View.VISIBLE);
            tk_iv_icon_right.setVisibility(View.GONE);

            // Mirror of the right-side branch: the left rule replaces the right one and
            // marginWidth becomes the left margin, while rightMargin keeps whatever the layout
            // set.
            RelativeLayout.LayoutParams lp =(RelativeLayout.LayoutParams) rlyt_content.getLayoutParams();
            lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.leftMargin=marginWidth;
            lp.topMargin=ScreenScale.getScreenHeight()/10;
            rlyt_content.setLayoutParams(lp);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tk_tv_ok) {//点击知道了
            SharePreferencesHelper.put(getContext(),
                    "courseVideoControlGuide",
                    cbJump.isChecked());
            VideoControlGuide.this.setVisibility(View.GONE);
            if(onVisibleListener!=null){
                onVisibleListener.onVisibleClick();
            }
        }
    }
}
