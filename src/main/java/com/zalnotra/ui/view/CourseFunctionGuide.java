/*
 * A full-screen overlay that walks the user through course functions in two steps, then hides
 * itself. The constructor inflates and scales the layout, then picks the starting step from the
 * local user's role in the room manager. Tapping next swaps the first step's views for the second
 * step's. Tapping ok notifies the dismiss listener, saves the checkbox state under
 * "courseFunctionGuide" in shared preferences, and hides the overlay.
 */
package com.zalnotra.ui.view;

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
import com.velmeren.room.TKRoomManager;

public class CourseFunctionGuide extends RelativeLayout implements View.OnClickListener {
    private onDismisslistener onDismisslistener;
    private TextView tvOk;
    private TextView tvNext;
    private TextView tk_tv;
    private LinearLayout llGuide1;
    private LinearLayout llGuide2;
    private ImageView ivSearch;
    private CheckBox cbJump;
    private ImageView ivadd;
    private ImageView icon1;
    private ImageView icon2;
    /**
     * Top padding applied to the content area once, at the end of initView.
     */
    private int paddintTop;

    public CourseFunctionGuide(Context context, int paddintTop) {
        super(context, null, 0);
        this.paddintTop = paddintTop;
        // Filling the parent in both directions lets the overlay cover the whole screen area it is
        // added to.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initView(context);
    }

    private void initView(Context context) {
        // Passing this as the root attaches the inflated children to this layout, so every lookup
        // below searches this view's own tree.
        View rootView = LayoutInflater.from(context).inflate(R.layout.tk_course_function_guide, this);
        ScreenScale.scaleView(rootView,"courseFunctionGuide");
        tvOk = rootView.findViewById(R.id.tk_tv_ok);
        RelativeLayout rlContent = rootView.findViewById(R.id.tk_rl_content);
        tvNext = rootView.findViewById(R.id.tk_tv_next);
        tk_tv = rootView.findViewById(R.id.tk_tv);
        llGuide1 = rootView.findViewById(R.id.ll_guide1);
        llGuide2 = rootView.findViewById(R.id.ll_guide2);
        ivSearch = rootView.findViewById(R.id.tk_iv_course_search);
        ivadd = rootView.findViewById(R.id.tk_iv_course_add);
        TextView tk_tv_1 = rootView.findViewById(R.id.tk_tv_1);
        TextView tk_tv_2 = rootView.findViewById(R.id.tk_tv_2);
        icon1 = rootView.findViewById(R.id.tk_iv_icon1);
        icon2 = rootView.findViewById(R.id.tk_iv_icon2);
        cbJump = rootView.findViewById(R.id.tk_cb_jump);
        tvOk.setOnClickListener(this);
        tvNext.setOnClickListener(this);
        // Roles 2, 4 and 6 start on the second step. The visibility changes match the next
        // button's branch, but this branch also replaces the image and both texts.
        if ((TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 6)
                || TKRoomManager.getInstance().getMySelf().role == 4) {
            llGuide1.setVisibility(View.GONE);
            ivSearch.setVisibility(View.GONE);
            icon1.setVisibility(View.GONE);
            icon2.setVisibility(View.VISIBLE);
            llGuide2.setVisibility(View.VISIBLE);
            ivadd.setVisibility(View.VISIBLE);
            ivadd.setImageResource(R.drawable.tk_iv_course_search);
            tk_tv_1.setText(R.string.tk_course_function_guide_0);
            tk_tv_2.setText(R.string.tk_course_function_guide_2);
        }

        // Only the top is padded; the other sides are reset to 0.
        rlContent.setPadding(0, paddintTop, 0, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tk_tv_ok) {
            if (onDismisslistener != null) {
                onDismisslistener.onDismiss();
            }
            // Stored on every ok tap, true or false, after the listener has run.
            SharePreferencesHelper.put(getContext(), "courseFunctionGuide", cbJump.isChecked());
            setVisibility(View.GONE);
        } else if (id == R.id.tk_tv_next) {
            // Shows the second step without touching the image or texts, so roles outside 2, 4 and
            // 6 keep the layout's defaults.
            llGuide1.setVisibility(View.GONE);
            ivSearch.setVisibility(View.GONE);
            icon1.setVisibility(View.GONE);
            icon2.setVisibility(View.VISIBLE);
            llGuide2.setVisibility(View.VISIBLE);
            ivadd.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing null clears the listener; onClick checks for null before calling it.
     */
    public void setOnDismisslistener(CourseFunctionGuide.onDismisslistener onDismisslistener) {
        this.onDismisslistener = onDismisslistener;
    }

    /**
     * Callback fired once per ok tap, before the overlay is hidden.
     */
    public interface onDismisslistener {
        void onDismiss();
    }

}
