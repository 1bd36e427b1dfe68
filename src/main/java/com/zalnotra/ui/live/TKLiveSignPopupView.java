/*
 * A modal sign-in dialog with a countdown ring: setSignData stores the sign-in model, sets the
 * prompt text and builds a CountDownTimer whose ticks feed the seconds left into TKArcProgress.
 * show starts that timer, so setSignData must come first or no countdown runs. Tapping the button
 * sends one sign-in request at a time through TKLiveApi; success saves the signed-in flag, sends a
 * signaling message and closes the dialog, while failure only shows a toast so the user can retry.
 * When the countdown runs out the dialog closes with an end-of-sign-in toast.
 */
package com.zalnotra.ui.live;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalnotra.R;
import com.zalnotra.room.RoomOperation;
import com.zalnotra.tools.TKToast;
import com.zalnotra.ui.live.helper.TKBaseResponseCallBack;
import com.zalnotra.ui.live.helper.TKLiveApi;
import com.zalnotra.ui.live.helper.TKLiveSignalingApi;
import com.zalnotra.ui.live.model.TKSignInModel;
import com.zalnotra.utils.SharePreferenceUtil;

public class TKLiveSignPopupView extends Dialog {

    private Context mContext;
    private View mView;
    private TextView mSignBtn, mDescTv;
    private TKArcProgress mProgressView;
    private CountDownTimer mCountDownTimer;
    private TKSignInModel model;
    /**
     * True from a tap until the request callback returns, so repeated taps cannot send duplicate
     * sign-in requests.
     */
    private boolean isSigning;

    public TKLiveSignPopupView(Context context) {
        this(context, R.style.TKLiveFormDialog);
    }

    public TKLiveSignPopupView(Context context, int theme) {
        super(context, theme);

        mContext = context;
        initWindowView();
        initView();
        initListener();
    }

    /**
     * 初始化布局
     */
    private void initWindowView() {

        // 布局文件
        mView = LayoutInflater.from(mContext).inflate(R.layout.tk_layout_live_signin, null);
        // 内容布局
        setContentView(mView);

        //获取当前的窗口
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;//居中
        window.setAttributes(lp);

        // Touches outside the dialog do not close it, so it stays up until sign-in succeeds, the
        // countdown ends or dismissPopup is called.
        setCanceledOnTouchOutside(false);
    }

    private void initView() {
        mSignBtn = mView.findViewById(R.id.tv_live_sign_btn);
        mProgressView = mView.findViewById(R.id.progress_live_sign);
        mDescTv = mView.findViewById(R.id.tv_live_sign_desc);
    }

    public void setSignData(TKSignInModel tkActiveLotteryModel, long time, boolean isH5) {
        model = tkActiveLotteryModel;
        mDescTv.setText(model.getPrompt());

        // The model's timer is in milliseconds; this is the full duration in whole seconds, e.g.
        // 60000 ms gives 60.
        int timer = (int) (model.getTimer() / 1000);
        // Adds 950 ms, and when isH5 is set subtracts the elapsed time (serviceTime minus time,
        // multiplied by 1000 so treated as seconds); e.g. 60000 ms with 10 s elapsed gives 60000 +
        // 950 - 10000 = 50950 ms.
        long time_long = (long) (model.getTimer() + 950 - (isH5 ? (RoomOperation.serviceTime - time) * 1000 : 0));

        // With isH5 the ring's maximum is the full 60 s, so a 50950 ms countdown starts partly
        // drained; otherwise the maximum is time_long / 1000, e.g. 60950 / 1000 = 60.
        mProgressView.setMax(isH5 ? timer : (int) (time_long / 1000));
        // Ticks every 50 ms so the ring moves smoothly rather than in whole-second jumps.
        mCountDownTimer = new CountDownTimer(time_long, 50) {
            @Override
            public void onTick(long l) {
                // Remaining milliseconds become fractional seconds, matching the seconds-based
                // maximum; e.g. 12340 ms gives 12.34.
                float a = l / 1000f;
                float progress = a;
                mProgressView.setProgress(progress);
            }

            @Override
            public void onFinish() {
                dismissPopup();
                // Toast
                TKToast.showImageToast(
                        mContext,
                        mContext.getString(R.string.sign_in_end),
                        R.drawable.tk_ic_signin_end
                );
            }
        };
    }

    private void initListener() {
        mSignBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSigning) return;
                isSigning = true;
                requestSignIn();
            }
        });
    }

    @Override
    public void show() {
        // The timer is null until setSignData has run, in which case the dialog shows with no
        // countdown.
        if (mCountDownTimer != null) {
            mCountDownTimer.start();
        }

        super.show();
    }

    /**
     * 解散对话框
     */
    public void dismissPopup() {
        // Dismiss only if showing, but always cancel the timer so a hidden dialog cannot later
        // fire onFinish and its toast.
        if (isShowing()) {
            dismiss();
        }
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    /**
     * 网络请求-签到
     */
    public void requestSignIn() {
        // model comes from setSignData; its sign-in id identifies which sign-in this request
        // answers.
        TKLiveApi.getInstance().requestSignIn(model.getSigninid(), new TKBaseResponseCallBack() {
            @Override
            public void onSuccess(String body) {
                // Clearing the flag on both success and failure lets the button send again after a
                // response.
                isSigning = false;
                SharePreferenceUtil.saveLiveRoomSignInInfo(mContext, true);
                TKLiveSignalingApi.getInstance().sendSignalingSignIn();
                dismissPopup();
                // Toast
                TKToast.showImageToast(
                        mContext,
                        mContext.getString(R.string.sign_in_success),
                        R.drawable.tk_ic_signin_success
                );
            }

            @Override
            public void onFailure(int statusCode, String failureContent) {
                isSigning = false;
                TKToast.showToast(mContext, mContext.getString(R.string.request_failed));
            }
        });
    }
}
