/*
 * Shows a red-packet dialog that first offers an open button, spins it while a grab request runs,
 * then switches to a detail panel with the sender, blessing, count and record list. One shared
 * instance is set up through chained setters (id, blessing, sender name, role, open-detail flag)
 * before show, and onCreateView reads those fields, so they must be set first. Clicking open sends
 * the request through RedpacketRequestUtil's shared instance and starts XRotateAnimation.
 * onSuccess fills the list and sets isRequestCallback, and onAnimationEnd keeps restarting the
 * spin until that flag is true, then swaps panels. dismiss and onCancel clear the flags and
 * animation so the next show starts from the open panel.
 */
package com.zalnotra.ui.dialogFragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmeno.tools.ScreenScale;
import com.zalnotra.R;
import com.zalnotra.adapter.RedpacketRecordAdapter;
import com.zalnotra.entity.RedpacketRecordBean;
import com.zalnotra.net.RedpacketRequestUtil;
import com.talmeno.utils.Tools;
import com.zalnotra.viewutils.XRotateAnimation;

import java.util.ArrayList;
import java.util.List;

public class TkLiveRedPacketDialog extends DialogFragment implements View.OnClickListener, Animation.AnimationListener, RedpacketRequestUtil.onResponseCall {
    private TextView tvOpen, tk_redpacket_title, tk_desc_redpacket, tk_title_redpacket, tk_number_redpacket,
            tk_redpacket_state, tk_redpacket_blessing;
    private ImageView ivClose;
    private RedpacketRecordAdapter recordAdapter;
    private XRotateAnimation animation;
    /**
     * Set true only in onSuccess; while false, each animation end restarts the spin instead of
     * revealing the detail panel.
     */
    private boolean isRequestCallback;
    /**
     * When true at view creation, the open step is skipped and the detail is requested and shown
     * directly.
     */
    private boolean isOpenDetail;
    private RecyclerView rvListRedpacket;
    private RelativeLayout rlOpenRedpacket, rlRedpacketDetail;
    private ArrayList<RedpacketRecordBean> recordBeans;
    private String redpacketId;
    private String nickName, redpacket_blessing;
    private OnCallBackListener onCallBackListener;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile TkLiveRedPacketDialog mInstance;
    /**
     * 0 selects the teacher label in the titles; any other value selects the assistant label.
     */
    private int role;

    public TkLiveRedPacketDialog() {
    }

    /**
     * The setters return mInstance rather than this, so chaining only works on the object obtained
     * here.
     */
    public static TkLiveRedPacketDialog getInstance() {
        if (mInstance == null) {
            synchronized (TkLiveRedPacketDialog.class) {
                if (mInstance == null) {
                    mInstance = new TkLiveRedPacketDialog();
                }
            }
        }
        return mInstance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tk_fragment_redpacket_dialog, container, false);
        //设置Dialog的窗口动画
        getDialog().getWindow().setWindowAnimations(R.style.tk_dialog_open);
        tvOpen = view.findViewById(R.id.tk_open_redpacket);
        ivClose = view.findViewById(R.id.tk_close_redpacket);
        rlOpenRedpacket = view.findViewById(R.id.tk_rl_open_redpacket);
        tk_title_redpacket = view.findViewById(R.id.tk_title_redpacket);
        tk_desc_redpacket = view.findViewById(R.id.tk_desc_redpacket);

        tk_number_redpacket = view.findViewById(R.id.tk_number_redpacket);
        tk_redpacket_state = view.findViewById(R.id.tk_redpacket_state);
        tk_redpacket_blessing = view.findViewById(R.id.tk_redpacket_blessing);
        tk_redpacket_title = view.findViewById(R.id.tk_redpacket_title);

        rlRedpacketDetail = view.findViewById(R.id.tk_rl_redpacket_detail);

        rvListRedpacket = view.findViewById(R.id.tk_list_redpacket);
        rvListRedpacket.setLayoutManager(new LinearLayoutManager(getContext()));
        recordBeans = new ArrayList<>();
        recordAdapter = new RedpacketRecordAdapter(getContext(), recordBeans, R.layout.tk_item_redpacket);
        rvListRedpacket.setAdapter(recordAdapter);
        // Must run after the views and adapter above are assigned, because it clears the list and
        // sets both panels and titles.
        onReStart();

        // Registers this dialog as the receiver of request results on every view creation, so a
        // reshown dialog gets the callbacks.
        RedpacketRequestUtil.getmInstance().setOnResponseCall(this);
        ivClose.setOnClickListener(this);
        tvOpen.setOnClickListener(this);
        ScreenScale.scaleView(view, TkLiveRedPacketDialog.class.getName());
        // Detail mode: a detail request replaces the grab request and the open panel is hidden at
        // once.
        if (isOpenDetail) {
            RedpacketRequestUtil.getmInstance().onRequestRedpacketDetail(redpacketId);
            rlOpenRedpacket.setVisibility(View.GONE);
            rlRedpacketDetail.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Window dialogWindow = getDialog().getWindow();
        getDialog().setCanceledOnTouchOutside(true);
        // 动画背景透明
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 去阴影
        lp.dimAmount = 0;
        // 页面比例
        if (Tools.isPad(getContext())) {
            lp.height = ScreenScale.getScreenHeight() * 586 / 768;
            lp.width = lp.height * 470 / 586;
        } else {
            // Phone: a 1000 px height gives 800, and width 800*470/586 = 641, keeping the 470:586
            // aspect.
            lp.height = ScreenScale.getScreenHeight() * 4 / 5;
            lp.width = lp.height * 470 / 586;
        }
        lp.gravity = Gravity.CENTER;
        // Assigning rather than OR-ing replaces all existing window flags with this one, so the
        // dialog does not take input focus.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            // Removing this fragment before showing keeps a repeat show of the shared instance
            // from hitting an already-added state; any exception is printed and the dialog simply
            // does not appear.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(this).commit();
            super.show(fragmentManager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Reset so a later show begins on the open panel with no pending request.
        isOpenDetail = false;
        isRequestCallback = false;
        animation = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        isOpenDetail = false;
        isRequestCallback = false;
        animation = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == tvOpen.getId()) {
            // A non-null animation means a request is already in flight, so repeat taps are
            // ignored.
            if (animation == null) {
                // The request is sent before the spin starts; the spin ends only once onSuccess
                // has set isRequestCallback.
                RedpacketRequestUtil.getmInstance().onRequestRedpacket(redpacketId);
                animation = new XRotateAnimation();//创建一个旋转动画的实例
                animation.setAnimationListener(TkLiveRedPacketDialog.this);
                tvOpen.startAnimation(animation);
            }
        } else if (v.getId() == ivClose.getId()) {
            dismiss();
        }
    }

    public void onReStart() {
        recordBeans.clear();
        recordAdapter.notifyDataSetChanged();
        rlOpenRedpacket.setVisibility(View.VISIBLE);
        rlRedpacketDetail.setVisibility(View.GONE);
        // Both title views get the same formatted text: sender name, a space, then the role label;
        // a null name prints as "null".
        tk_redpacket_title.setText(getString(R.string.tk_redpacket_title, nickName + " " + (role == 0 ? getString(R.string.teacher) : getString(R.string.assistant))));
        tk_title_redpacket.setText(getString(R.string.tk_redpacket_title, nickName + " " + (role == 0 ? getString(R.string.teacher) : getString(R.string.assistant))));
        tk_redpacket_blessing.setText(redpacket_blessing);
        tk_desc_redpacket.setText(redpacket_blessing);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.i("redpacket", "onAnimationEnd");
        // No response yet, so the same animation is restarted, looping the spin until the callback
        // arrives.
        if (!isRequestCallback) {
            animation.reset();
            animation.start();
        } else {
            rlOpenRedpacket.setVisibility(View.GONE);
            rlRedpacketDetail.setVisibility(View.VISIBLE);
            // Clearing the animation lets a later tap on open start a new request.
            this.animation = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public interface OnCallBackListener {
        void onCallRedState(String redpacketId, int redState);
    }

    public OnCallBackListener getOnCallBackListener() {
        return onCallBackListener;
    }

    public void setOnCallBackListener(OnCallBackListener onCallBackListener) {
        this.onCallBackListener = onCallBackListener;
    }

    /**
     * Like the other setters, stores the value and returns the shared instance for chaining before
     * show.
     */
    public TkLiveRedPacketDialog onOpenDetail(boolean onOpenDetail) {
        isOpenDetail = onOpenDetail;
        return mInstance;
    }

    public TkLiveRedPacketDialog setRedpacketId(String redpacketId) {
        this.redpacketId = redpacketId;
        return mInstance;
    }

    public TkLiveRedPacketDialog setBlessing(String redpacket_blessing) {
        this.redpacket_blessing = redpacket_blessing;
        return mInstance;
    }

    public TkLiveRedPacketDialog setRedUser(String nickName) {
        this.nickName = nickName;
        return mInstance;
    }

    public TkLiveRedPacketDialog setRedUserRole(int role) {
        this.role = role;
        return mInstance;
    }

    @Override
    public void onSuccess(List<RedpacketRecordBean> beans, int num, int state) {
        // Set first so the current spin, at its next end, swaps to the detail panel.
        isRequestCallback = true;
        tk_number_redpacket.setText(String.valueOf(num));
        recordBeans.clear();
        recordBeans.addAll(beans);
        recordAdapter.notifyDataSetChanged();
        // Always reports state 1 for this packet, whatever state arrived; a listener must have
        // been set with setOnCallBackListener.
        onCallBackListener.onCallRedState(redpacketId, 1);

        // State 2 hides the count and shows finished, 3 hides it and shows timed out, 1 shows the
        // count with its unit; other values leave the state text unchanged.
        if (state == 2) {//已领完
            tk_number_redpacket.setVisibility(View.GONE);
            tk_redpacket_state.setText(R.string.tk_redpacket_finish);
        } else if (state == 3) {//超时
            tk_number_redpacket.setVisibility(View.GONE);
            tk_redpacket_state.setText(R.string.tk_redpacket_outtime);
        } else if (state == 1) {//已领取个数
            tk_number_redpacket.setVisibility(View.VISIBLE);
            tk_redpacket_state.setText(getString(R.string.tk_piece));
        }
    }

    /**
     * Failures leave isRequestCallback false, so onAnimationEnd keeps restarting the spin.
     */
    @Override
    public void onFailure(String msg) {
    }
}
