/*
 * Hosts the cooperative text editor web page inside a WebView and bridges it to the room messaging
 * layer. Every constructor runs initWebView, which configures settings, installs the clients,
 * registers this object as the JavaScript bridge and immediately loads the page built by getURL.
 * Messages from the page arrive through coopEditorAction: a ready notice sets isJsEditorReady and
 * fires the registered callback, while edit and scroll updates are republished to the room through
 * pubMsg. Data goes the other way through nativeToJavaScriptAction, which calls
 * window.nativeToCoopEditorAction after a short delay. reset blanks the page and clears the ready
 * flag, and onDestroy removes the bridge.
 */
package com.zalnotra.ui.synchronousediting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talmeno.R;
import com.zalnotra.room.RoomControler;
import com.talmeno.utils.TKLog;
import com.zalnotra.entity.CheckRoomBean;
import com.zalnotra.room.RoomClient;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.ui.live.helper.TKLiveConstants;
import com.velmeren.room.TKRoomManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TKSyncEditWebView extends WebView {
    private static String TAG = "TKSyncEditWebView";
    private Context mContext;

    private WebSettings webSetting;

    /**
     * Set only by the page's CoopEditor_ready message and cleared by reset; read through
     * isJsEditorReady().
     */
    private boolean isJsEditorReady = false;
    /**
     * Single listener told when the page reports ready; while it is null, the ready notice only
     * sets the flag.
     */
    private WebViewLoadUrlCallBack callBack;

    public TKSyncEditWebView(Context context) {
        super(context);
        mContext = context;
        initWebView();
    }

    public TKSyncEditWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initWebView();
    }

    public TKSyncEditWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initWebView();
    }


    /**
     * Runs from every constructor, so the page starts loading as soon as the view exists; it reads
     * the local user's role and nickname, so the room manager must already have a local user.
     */
    private void initWebView() {
        webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setUseWideViewPort(true);
        // With caching off, every load fetches the editor page from the network.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setDomStorageEnabled(true);

        //和权限相关
        if(TKRoomManager.getInstance().getMySelf().role == -1){
            // A role of -1 makes the view non-focusable so it cannot take key focus; any other
            // role leaves it focusable.
            setFocusable(false);
        } else {
            setFocusable(true);
        }

        //Debug to Chrome DevTools
        WebView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Content debugging above is enabled only in debuggable builds, and that setting is
        // process-wide, covering every WebView in the app.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TKLog.d(TAG, "shouldOverrideUrlLoading_" + url);
                // Always returns true, so the WebView never follows a link by itself; only URLs
                // matching BASE_URL's scheme, host and port are loaded here, and any other URL is
                // dropped.
                if (isEditorUrl(url)) {
                    view.loadUrl(url);
                }
                return true;
            }

            /**
             * SSL 证书错误时询问用户是否继续
             */
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // The user decides the SSL error: Continue proceeds, while Cancel or the back key
                // cancels the load; nothing else answers the handler, so the load waits on this
                // choice.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setMessage(mContext.getResources().getString(R.string.ssl_fail))
                        .setPositiveButton(mContext.getResources().getString(R.string.ssl_continue), (dialog, which) -> handler.proceed())
                        .setNegativeButton(mContext.getResources().getString(R.string.cancel), (dialog, which) -> handler.cancel())
                        .setOnKeyListener((dialog, keyCode, event) -> {
                            // Back is acted on at key-up only, so one press cancels once, and the
                            // handler is cancelled before the dialog closes.
                            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                handler.cancel();
                                dialog.dismiss();
                                return true;
                            }
                            return false;
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        setWebChromeClient(new WebChromeClient());
        // Exposes the @JavascriptInterface methods of this view, here coopEditorAction, to the
        // page as window.JSWhitePadInterface; onDestroy removes the same name.
        addJavascriptInterface(this, "JSWhitePadInterface");
        String url = getURL();
        loadUrl(url);
    }



    /**
     * Reloads the editor with a freshly built URL, for example after reset has blanked the page.
     */
    public void LoadWebUrl(){
        loadUrl(getURL());
    }

    private static boolean isEditorUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(TKLiveConstants.BASE_URL);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

    /**
     * Clears history, drops the ready flag so a new CoopEditor_ready is needed, and replaces the
     * editor with about:blank.
     */
    public void reset() {
        clearHistory();
        isJsEditorReady = false;
        loadUrl("about:blank");
    }


    /**
     * Only unregisters the bridge; the WebView itself is left alive.
     */
    public void onDestroy() {
        removeJavascriptInterface("JSWhitePadInterface");
    }

    public boolean isJsEditorReady() {
        return isJsEditorReady;
    }

    /**
     * JS --> Native
     * JS 发送过来的数据
     *
     * @param jsonData
     */
    @JavascriptInterface
    public void coopEditorAction(String jsonData) {
        // Runs on the JavaScript bridge thread, not the UI thread. Messages without a type or with
        // an unknown type are ignored, and malformed JSON is logged and dropped.
        TKLog.d(TAG, "coopEditorAction : " + jsonData);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonData);
            if (jsonObject.has("type")) {
                switch (jsonObject.getString("type")) {
                    case "CoopEditor_ready":    //收到web端【web】已准备就绪通知
                        isJsEditorReady = true;
                        if (callBack != null) {
                            callBack.loadUrlReady();
                        }
                        break;
                    case "CoopEditor_update_message":   //编辑内容
                        if (jsonObject.has("data")) {
                            JSONArray array = jsonObject.getJSONArray("data");
                            // Forwards the edit array unchanged as a room message whose id and
                            // name are both CoopEditor_message, sent to the
                            // __allExceptAuditorAndSender target.
                            TKRoomManager.getInstance().pubMsg("CoopEditor_message", "CoopEditor_message", "__allExceptAuditorAndSender", array, true,"CoopEditor", null);
                        }
                        break;
                    case "CoopEditor_update_scroll": //滚动条
                        if (jsonObject.has("data")) {
                            JSONObject json = jsonObject.getJSONObject("data");
                            // Scroll data must be an object; a data value of another kind throws
                            // JSONException and the message is dropped.
                            TKRoomManager.getInstance().pubMsg("CoopEditor_scroll", "CoopEditor_scroll", "__allExceptAuditorAndSender", json, true, "CoopEditor", null);
                        }
                        break;
                    case "CoopEditor_result":    //【针对于发送给web端的notify的】的处理结果

                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Native --> JS
     * 向JS发送jsonData数据
     *
     * @param jsonData
     */
    public void nativeToJavaScriptAction(final JSONObject jsonData) {
        // Expects a wrapper such as {"inList":true,"jsonData":{...}}; inList is read first, so if
        // it is missing the exception skips jsonData and nothing is sent.
        boolean inList = false;
        JSONObject jsonObject = null;
        if (jsonData == null) {
            return;
        }

        TKLog.d(TAG ,"nativeToJavaScriptAction:" + jsonData.toString());

        try {
            inList = jsonData.getBoolean("inList"); //是否是花名册进来
            jsonObject = jsonData.getJSONObject("jsonData");    //数据
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Delay before calling the page: 200 ms normally, 2000 ms when inList is true.
        int delayTime = 200;
        if (inList) {
            delayTime = 2000;
        }
        if (jsonObject != null) {
            TKLog.d(TAG, "nativeToJavaScriptAction:" + jsonObject.toString() + "  delayTime:" + delayTime);
            final JSONObject data = jsonObject;
            // postDelayed runs loadUrl on the UI thread, and the JSON text goes straight into the
            // URL as the argument, e.g. javascript:window.nativeToCoopEditorAction({"a":1}).
            postDelayed(() -> loadUrl("javascript:window.nativeToCoopEditorAction(" + data.toString() + ")"), delayTime);
        }
    }


    /**
     * 获取URL，确定版本，角色等信息
     *
     * @return url
     */
    public String getURL() {
        // Fallback version used when there is no check-room bean or its synceditingversion is
        // empty.
        String defaultVersion = "1.0.0.6";
        CheckRoomBean bean = RoomClient.getInstance().getCheckRoomBean();
        if (bean != null) {
            String serverVersion = RoomClient.getInstance().getCheckRoomBean().getSynceditingversion();
            if (!TextUtils.isEmpty(serverVersion)) {
                defaultVersion = serverVersion;
            }
        }
        String BASE_URL = TKLiveConstants.BASE_URL + "/static/coop_editor_" + defaultVersion + "/index.html?";
        StringBuilder paramsBuilder = new StringBuilder(BASE_URL);
        try {
            paramsBuilder.append("clientType").append("=").append("app");
            paramsBuilder.append("&").append("cursor").append("=").append(RoomControler.isShowWriteUpTheName());
            paramsBuilder.append("&").append("role").append("=").append(TKRoomManager.getInstance().getMySelf().role);
            paramsBuilder.append("&").append("serial").append("=").append(RoomInfo.getInstance().getSerial());
            // Only the nickname is URL-encoded; UTF-8 is always supported in Java, so the catch is
            // not expected to run, but if it did the URL would stop before userName.
            paramsBuilder.append("&").append("userName").append("=").append(URLEncoder.encode(TKRoomManager.getInstance().getMySelf().nickName, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        TKLog.d(TAG, paramsBuilder.toString());
        String url = paramsBuilder.toString();
        return url;
    }



    /**
     * Replaces any earlier listener; passing null stops the notifications.
     */
    public void setCallBack(WebViewLoadUrlCallBack callBack){
        this.callBack = callBack;
    }

    /**
     * Called from coopEditorAction, so it runs on the JavaScript bridge thread, not the UI thread.
     */
    public interface WebViewLoadUrlCallBack{
        void loadUrlReady();
    }

}
