/*
 * Shows a web questionnaire in a centered dialog and reports answers for it. The constructor
 * inflates and sizes the window, finds the web view, reads the language and form version, and
 * wires the web view callbacks. Callers chain setMode, setFormId and setFormNum, then call
 * loadUrl. loadUrl asks the server for the answer-review status, which picks preview or write mode
 * before the form URL is built and loaded. A submit or close from the page dismisses the dialog.
 * endQuestionnaire submits any unsent answers. A layout listener shifts the web view while the
 * soft keyboard covers part of the window.
 */
package com.zalnotra.ui.live;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.talmeno.utils.TKLog;
import com.zalnotra.R;
import com.zalnotra.tools.AnimationUtil;
import com.zalnotra.tools.GetSystenLanguageUtil;
import com.talmeno.utils.KeyBoardUtil;
import com.talmeno.tools.ScreenScale;
import com.zalnotra.tools.TKToast;
import com.zalnotra.ui.live.helper.TKBaseResponseCallBack;
import com.zalnotra.ui.live.helper.TKLiveApi;
import com.zalnotra.ui.live.helper.TKLiveConstants;
import com.zalnotra.utils.SharePreferenceUtil;
import com.velmeren.room.TKRoomManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TKLiveWjDialog extends Dialog {

    /**
     * Starting mode; requestAnswerReview overwrites it on every parsed response, so a value from
     * setMode only survives when that response fails to parse.
     */
    private String mode = "write";
    private String formId;
    private String formNum;
    private Context mContext;
    private TKLiveWebView mWjWebView;
    public static final String FORM_TYPE = "qa";
    private String webFormVersion = "frame_form_1.0.0.11";
    private String lang = "en_us";
    /**
     * Each of these flags is true when the latest setter call passed the same value as the call
     * before it; loadUrl reads them to decide whether isSubmit carries over.
     */
    private boolean isPreFormId;
    private boolean isPreFormNum;
    private boolean isSubmit = false;//当前弹窗是否做了答题

    private View mView;
    /**
     * Last visible window height seen by the layout listener; 0 means not yet measured, so the
     * first callback only records the baseline.
     */
    private int rootViewVisibleHeight;
    /**
     * Raw screen Y of the last finger lift on the web view, used as the bottom of the field being
     * edited.
     */
    private int upY;
    ViewTreeObserver.OnGlobalLayoutListener wjGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            //判断窗口可见区域大小
            Rect r = new Rect();
            // The visible display frame shrinks when the soft keyboard covers part of the window.
            mView.getWindowVisibleDisplayFrame(r);
            int visibleHeight = r.height();
            if (rootViewVisibleHeight == 0) {
                rootViewVisibleHeight = visibleHeight;
                return;
            }
            //根视图显示高度没有变化，可以看作软键盘显示／隐藏状态无改变
            if (rootViewVisibleHeight == visibleHeight) {
                return;
            }

            // A shrink of more than 200 px counts as the keyboard appearing; changes of 200 px or
            // less in either direction are ignored and leave the baseline unchanged.
            if (rootViewVisibleHeight - visibleHeight > 200) {
                upWjView(visibleHeight);
                rootViewVisibleHeight = visibleHeight;
                return;
            }

            //软键盘隐藏了
            if (visibleHeight - rootViewVisibleHeight > 200) {
                // Only a growth of more than 200 px restores the view, so small layout jitter does
                // not move it.
                downWjView();
                rootViewVisibleHeight = visibleHeight;
            }
        }
    };

    public TKLiveWjDialog(@NonNull Context context) {
        this(context, R.style.TKLiveFormDialog);
    }

    /**
     * The init order matters: initView looks up the web view inside mView from initWindowView, and
     * initListener needs that web view.
     */
    public TKLiveWjDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        initWindowView();
        initView();
        initData();
        initListener();
    }

    private void initWindowView() {
        mView = LayoutInflater.from(mContext).inflate(R.layout.tk_layout_live_wj, null);
        setContentView(mView);

        // Height is 680/768 of the screen height, and width keeps a 633:680 ratio; on a 768 px
        // tall screen the window is 633 by 680 px.
        int winHeight = ScreenScale.getScreenHeight() * 680 / 768;
        int winWidth = winHeight * 633 / 680;

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = winWidth;
        lp.height = winHeight;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);

        setCanceledOnTouchOutside(false);
    }

    private void initView() {
        mWjWebView = mView.findViewById(R.id.wv_live_wj);
    }

    private void initData() {
        // Normalizes the system language tag, e.g. "en-US" becomes "en_us", for use in the form
        // URL and submissions.
        lang = GetSystenLanguageUtil.getSysytemLanguage(mContext).toLowerCase().replace("-", "_");
        // The cached version is used at once (the default until one is cached), and the network
        // call may replace it later for future URLs.
        String cachedVersion = SharePreferenceUtil.getLiveRoomWebFormVersion(mContext);
        if (!TextUtils.isEmpty(cachedVersion)) {
            webFormVersion = cachedVersion;
        }
        // Asynchronous; a newer version only affects URLs built after the response arrives.
        getWebFormVersion();
    }

    public TKLiveWjDialog setMode(String mode) {
        this.mode = mode;
        return this;
    }

    public TKLiveWjDialog setFormId(String formId) {
        // The comparison runs before the field is overwritten, so it compares against the previous
        // form id.
        isPreFormId = formId.equals(this.formId);
        this.formId = formId;
        return this;
    }

    public TKLiveWjDialog setFormNum(String formNum) {
        isPreFormNum = formNum.equals(this.formNum);
        this.formNum = formNum;
        return this;
    }

    public void loadUrl() {
        // A different form id or number clears isSubmit so the new form can be answered and
        // submitted again; the URL itself is loaded later, in the review callback.
        if (!isPreFormId || !isPreFormNum) {
            isSubmit = false;
        }
        requestAnswerReview();
    }


    private void initListener() {
        mWjWebView.setOnLiveFormListener(new TKLiveWebView.OnLiveFormListener() {
            @Override
            public void onSubmitListener() {
                TKToast.showToast(mContext, R.string.submit_sucuess);
                // Clearing the stored answers and setting isSubmit keeps endQuestionnaire from
                // sending this form a second time.
                mWjWebView.setAnswerData(null);
                isSubmit = true;
                dismiss();
            }

            @Override
            public void onCloseListener() {
                dismiss();
            }

            @Override
            public void onErrorListener(String msg) {
                if (!TextUtils.isEmpty(msg)) {
                    TKToast.showToast(mContext, msg);
                }
            }
        });
        mWjWebView.getWebView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    //Y轴位置信息
                    upY = (int) event.getRawY();
                }
                // Returning false lets the web view handle the touch normally; the listener only
                // records the lift position.
                return false;
            }
        });
    }

    /**
     * Dismisses the dialog first, then, for users whose role is not 4, sends the answers gathered
     * so far if none were submitted. isSubmit is set before the request, so repeated calls send
     * only once.
     */
    public void endQuestionnaire() {
        if (this.isShowing()) {
            this.dismiss();
        }
        if (TKRoomManager.getInstance().getMySelf().role == 4) {
            return;
        }
        //有表单没提交
        if (mWjWebView != null && !isSubmit) {
            isSubmit = true;
            TKToast.showToast(mContext, R.string.stop_answering);
            requestSubmitForm(mWjWebView.getAnswerData());
            mWjWebView.setAnswerData(null);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void getInPutHight() {
        if (mView != null) {
            mView.getViewTreeObserver().addOnGlobalLayoutListener(wjGlobalLayoutListener);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The web view is torn down and the layout listener removed each time the dialog leaves
        // the window.
        if (mWjWebView != null) {
            mWjWebView.onDestroy();
        }
        if (mView != null) {
            mView.getViewTreeObserver().removeOnGlobalLayoutListener(wjGlobalLayoutListener);
        }
    }

    //获取web版本表单 js
    private void getWebFormVersion() {
        TKLiveApi.getInstance().getWebFormVersion(new TKBaseResponseCallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The "data" string replaces the version and is persisted, so later dialogs
                    // start from it through initData.
                    webFormVersion = jsonObject.getString("data");
                    SharePreferenceUtil.saveLiveRoomWebFormVersion(mContext, webFormVersion);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int tkError, String errorMsg) {

            }
        });
    }

    //提交表单
    private void requestSubmitForm(JSONObject jsonObject) {
        // The result is not observed, because the callback is null.
        TKLiveApi.getInstance().requestSubmitForm(formId, formNum, lang, jsonObject, null);
    }

    //调查反馈
    private void requestAnswerReview() {
        TKLiveApi.getInstance().requestAnswerReview(formId, formNum, new TKBaseResponseCallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject way = jsonObject.getJSONObject("data");
                    String publish_status = way.getString("publish_status");
                    String has_answer = way.getString("has_answer");
                    // Preview mode is chosen when publish_status is "2", when has_answer is "1",
                    // or when the user's own role is 4; otherwise the form opens for writing.
                    if ("2".equals(publish_status) || "1".equals(has_answer) || TKRoomManager.getInstance().getMySelf().role == 4) {
                        mode = "preview";
                    } else {
                        mode = "write";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The URL is still built if parsing failed, using whatever mode was set before.
                String questionUrl = TKLiveConstants.getLiveFormUrl(webFormVersion, mode, formId, formNum, FORM_TYPE, lang);
                TKLog.d("goyw", "url :" + questionUrl);
                mWjWebView.setMode(mode);
                mWjWebView.loadUrl(questionUrl);
            }

            @Override
            public void onFailure(int tkError, String errorMsg) {

            }
        });
    }

    private void downWjView() {
        AnimationUtil.getInstance(mContext).roleBackView(mWjWebView);
    }

    private void upWjView(int visibleHeight) {
        //软键盘显示：解决和小键盘布局重叠问题
        int editTextBottom = upY;
        // With a baseline of 1000, a visible height of 600 and upY 900, moveY is 400 - (600 - 900)
        // = 700. upY exceeds 300, so it is not zeroed. The threshold is 200 + 600 = 800, and 900
        // is past it, so 100 more is added, giving 800. With upY 200 the field sits in the upper
        // half, so the result is 0.
        int moveY = (rootViewVisibleHeight - visibleHeight) - (visibleHeight - editTextBottom);
        if (editTextBottom <= (visibleHeight / 2)) {
            moveY = 0;
        }
        int parHeight = rootViewVisibleHeight - visibleHeight;
        if (editTextBottom > (parHeight / 2) + visibleHeight) {
            moveY += editTextBottom - ((parHeight / 2) + visibleHeight);
        }
        TKLog.d("goyw", "moveY :" + moveY + "   visibleHeight : " + visibleHeight + "  upY :" + upY);
        // The pixel offset is scaled by screen height and converted to dp before the animation
        // moves the web view up.
        AnimationUtil.getInstance(mContext).rolemoveUpView(mWjWebView, KeyBoardUtil.px2dp(mContext, ScreenScale.getScaleValueByHeight(moveY)));
    }

}
