/*
 * A rounded container with a header slot above a WebView that hosts a web questionnaire and
 * exchanges JSON messages with it. The page calls webFormAction through the JSWhitePadInterface
 * bridge, and the message type selects submit, close, ready, save or error: save stores answer
 * data, ready sends a continue message back (with the saved answers in "write" mode), and the rest
 * go to the OnLiveFormListener. Messages back to the page go through native2WebFormAction, which
 * calls window.nativeToWebFormAction after 500 ms; endQuestionnaire uses it to force a submit.
 * Links to another host leave the WebView through an ACTION_VIEW intent, and SSL errors ask the
 * user whether to proceed.
 */
package com.zalnotra.ui.live;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talmeno.utils.TKLog;
import com.zalnotra.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TKLiveWebView extends LinearLayout {
    /**
     * Only the value "write" is checked, in readyQuestionnaire, to decide whether saved answers
     * are sent back to the page.
     */
    private String mode;

    private Context mContext;
    private WebView mWebView;
    private FrameLayout mHeaderContainerFl;
    private WebSettings webSetting;
    private OnLiveFormListener onLiveFormListener;
    /**
     * Filled by "webFormAction_save" messages or setAnswerData, and sent back to the page on ready
     * in "write" mode.
     */
    private JSONObject answerData;

    public TKLiveWebView(Context context) {
        this(context, null);
    }

    public TKLiveWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TKLiveWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;

        // initWebView configures mWebView, so the layout must be inflated and the WebView found
        // first.
        initView(context);
        initWebView();
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * 初始化布局
     */
    private void initView(Context context) {

        View.inflate(context, R.layout.tk_layout_live_webview, this);
        setBackgroundResource(R.drawable.bg_white_r12);

        mHeaderContainerFl = findViewById(R.id.fl_wv_header_container);
        mWebView = findViewById(R.id.wv_live);

    }

    /**
     * 初始化webView
     */
    private void initWebView() {
        //实例化WebSettings对象
        webSetting = mWebView.getSettings();
        //true表示支持JS脚步
        webSetting.setJavaScriptEnabled(true);
        // Lets the page's viewport meta tag control layout width instead of the WebView's own
        // width.
        webSetting.setUseWideViewPort(true);
        //不使用缓存
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //排除当webview滑动的时候右侧滑块的出现
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);

        //重写WebViewClient类实现网页跳转
        mWebView.setWebViewClient(new WebViewClient() {
            // Navigation within the current page's host stays in this WebView; links to other sites open outside it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Hosts are compared case-insensitively; if no page is loaded yet the current host
                // is null, and a target with no host never matches, so both cases go to an
                // external app.
                String current = view.getUrl();
                String currentHost = current == null ? null : Uri.parse(current).getHost();
                if (currentHost == null || !currentHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Needed because mContext may not be an Activity, and starting an activity
                        // from a non-Activity context requires a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // With no app to handle the link it is only logged; returning true still
                        // keeps the WebView from loading it.
                        e.printStackTrace();
                    }
                    return true;
                }
                //重写WebView的shouldOverrideUrlLoading方法使得点开链接后不使用默认浏览器打开
                view.loadUrl(url);
                //返回true
                return true;
            }

            /**
             * ssl证书错误时弹框，由用户选择继续或取消
             * @param view
             * @param handler
             * @param error 参数按字面意思就是ssl证书错误
             */
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The load waits on the handler: the positive button proceeds, the negative button
                // cancels, and Back also cancels and closes the dialog.
                new android.app.AlertDialog.Builder(mContext)
                        .setMessage(mContext.getResources().getString(com.talmeno.R.string.ssl_fail))
                        .setPositiveButton(mContext.getResources().getString(com.talmeno.R.string.ssl_continue), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.proceed();
                            }
                        })
                        .setNegativeButton(mContext.getResources().getString(com.talmeno.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        })
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Acting only on key-up keeps one Back press from running twice;
                                // returning true consumes it so the dialog's default Back handling
                                // does not also run.
                                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                    handler.cancel();
                                    dialog.dismiss();
                                    return true;
                                }
                                return false;
                            }
                        })
                        .create()
                        .show();
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient());

        // Exposes this object to page scripts as JSWhitePadInterface; only methods marked
        // @JavascriptInterface, here webFormAction, are callable.
        mWebView.addJavascriptInterface(this, "JSWhitePadInterface");
    }

    /**
     * 设置顶部自定义布局
     */
    public void setHeaderLayout(ViewGroup viewGroup) {
        // Only the first header is added; later calls are ignored while the container already has
        // a child.
        if (mHeaderContainerFl != null && mHeaderContainerFl.getChildCount() == 0) {
            mHeaderContainerFl.addView(viewGroup);
        }
    }

    /**
     * 获取顶部自定义布局
     */
    public FrameLayout getHeaderLayout() {
        return mHeaderContainerFl;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void loadUrl(String url) {
        if (mWebView == null) return;
        mWebView.loadUrl(url);
    }

    public void onDestroy() {
        if (mWebView != null) {
            // Loading a blank page stops the questionnaire page and its scripts; the WebView
            // itself is not destroyed here.
            mWebView.loadUrl("about:blank");
        }
    }

    /**
     * 提交答案、点击关闭或出现异常
     */
    public interface OnLiveFormListener {
        void onSubmitListener();

        void onCloseListener();

        void onErrorListener(String msg);
    }

    public void setOnLiveFormListener(OnLiveFormListener onLiveFormListener) {
        this.onLiveFormListener = onLiveFormListener;
    }

    public JSONObject getAnswerData() {
        return answerData;
    }

    public void setAnswerData(JSONObject answerData) {
        this.answerData = answerData;
    }


    @JavascriptInterface
    public void webFormAction(final String data) {
        // The WebView calls this on its JavaBridge background thread, not the main thread, so
        // listeners and readyQuestionnaire run there too.
        TKLog.d("goyw", " data : " + data);
        try {
            JSONObject jsonObject = new JSONObject(data);
            // A message without "type" leaves action empty, which matches no case and is ignored.
            String action = "";
            JSONObject dataObject = null;
            if (jsonObject.has("type")) {
                action = jsonObject.getString("type");
            }
            switch (action) {
                case "webFormAction_submit":
                    // 提交答案
                    if(onLiveFormListener != null){
                        onLiveFormListener.onSubmitListener();
                    }

                    break;
                case "webFormAction_close":
                    // 点击关闭按钮
                    if (onLiveFormListener != null) {
                        onLiveFormListener.onCloseListener();
                    }
                    break;
                case "webFormAction_ready":
                    // webview 准备好
                    readyQuestionnaire();
                    break;
                case "webFormAction_save":
                    // 保存答案数据
                    dataObject = jsonObject.getJSONObject("data");
                    setAnswerData(dataObject);
                    break;
                case "webFormAction_error":
                    // 异常情况
                    if (onLiveFormListener != null) {
                        String message = "";
                        // A missing "data" object throws here too, so the listener is not called
                        // at all for that message.
                        dataObject = jsonObject.getJSONObject("data");
                        if (dataObject != null && dataObject.has("message")) {
                            message = dataObject.getString("message");
                        }
                        if (onLiveFormListener != null) {
                            onLiveFormListener.onErrorListener(message);
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            // Malformed JSON from the page is logged and the message is dropped.
            e.printStackTrace();
        }
    }


    public void native2WebFormAction(final JSONObject jsonObj) {
        // postDelayed runs the script on the main thread, which loadUrl needs because calls can
        // come from the JavaBridge thread.
        mWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // JSON text is a valid JavaScript object literal, so it can be placed directly as
                // the function's argument.
                mWebView.loadUrl("javascript:window.nativeToWebFormAction(" + jsonObj.toString() + ")");
            }
        }, 500);
    }


    private void readyQuestionnaire() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("type", "webFormAction_continue");
            // Putting a null answerData removes the "data" key in org.json, so with no saved
            // answers only the type is sent.
            if ("write".equals(mode)) {
                jsonObj.put("data", answerData);
            }
            TKLog.d("goyw", " jsonObj ： " + jsonObj);
            native2WebFormAction(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void endQuestionnaire() {
        try {
            JSONObject jsonObj = new JSONObject();
            // Asks the page to submit whatever is filled in, for when the questionnaire is ended
            // from the native side.
            jsonObj.put("type", "webFormAction_forceSubmit");
            TKLog.d("goyw", " jsonObj ： " + jsonObj);
            native2WebFormAction(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
