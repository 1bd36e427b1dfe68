/*
 * Shows a full-screen help page in a WebView and passes the current room and user details into it.
 * onCreate inflates the layout and finds the views. initWebView then sets up JavaScript, the
 * SSL-error prompt and the JS dialog hooks before loading the address from RoomInfo, and
 * initOnClick wires both buttons to close the screen. After each page finishes loading, the page's
 * window.setLayout and window.setInfo are called with JSON built from TKRoomManager, so the page
 * must define both. onDestroy clears the WebView and nulls the field, and the null check in
 * onPageFinished relies on that.
 */
package com.zalnotra.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalnotra.R;
import com.zalnotra.interfaces.JSWhitePadInterface;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.tools.TKToast;
import com.velmeren.room.TKRoomManager;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpWebViewActivity extends Activity {

    private WebView help_wv;
    private ImageView help_back, help_close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView below, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_help_web_view);
        help_wv = findViewById(R.id.help_wv);
        help_back = findViewById(R.id.help_back);
        help_close = findViewById(R.id.help_close);
        // initWebView starts the page load, so the views must already be found before it runs.
        this.initWebView();
        this.initOnClick();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        help_wv.getSettings().setJavaScriptEnabled(true);
        help_wv.setBackgroundColor(Color.TRANSPARENT);
        // This setting is static and covers every WebView in the process; remote inspection is on
        // only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // One shared JSWhitePadInterface instance is exposed to page scripts under the name
        // JSWhitePadInterface, so any page loaded here can call its annotated methods.
        help_wv.addJavascriptInterface(JSWhitePadInterface.getInstance(),
                "JSWhitePadInterface");

        help_wv.setWebViewClient(new WebViewClient() {
            // The load stays paused until the handler gets proceed or cancel, so the continue
            // button, the cancel button and the back key each call one of them.
            @Override
            public void onReceivedSslError(WebView view,
                                           final SslErrorHandler mHandler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        HelpWebViewActivity.this);
                builder.setMessage(HelpWebViewActivity.this.getResources()
                        .getString(R.string.ssl_fail));
                builder.setPositiveButton(
                        HelpWebViewActivity.this.getResources().getString(
                                R.string.ssl_continue),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                mHandler.proceed();
                            }
                        });
                builder.setNegativeButton(
                        HelpWebViewActivity.this.getResources().getString(
                                R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                mHandler.cancel();
                            }
                        });
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        // Only key-up is matched, so one back press cancels once. The handler is
                        // cancelled before the dialog closes so the page is not left waiting for
                        // an answer.
                        if (event.getAction() == KeyEvent.ACTION_UP
                                && keyCode == KeyEvent.KEYCODE_BACK) {
                            mHandler.cancel();
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            // Runs after every finished load, including later navigations, so the page receives
            // its layout and info again each time.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                JSONObject info = new JSONObject();
                JSONObject layout = new JSONObject();
                JSONObject text = new JSONObject();
                try {
                    // When room properties are absent, serial is left out of info rather than sent
                    // empty.
                    if (TKRoomManager.getInstance().getRoomProperties() != null) {
                        info.put("serial", TKRoomManager.getInstance().getRoomProperties().optString("serial"));
                    }
                    info.put("id", TKRoomManager.getInstance().getMySelf().peerId);
                    info.put("nickname", TKRoomManager.getInstance().getMySelf().nickName);
                    info.put("role", TKRoomManager.getInstance().getMySelf().role);

                    layout.put("width", 50);
                    layout.put("height", 50);

                    text.put("help", "求助1");
                    text.put("loading", HelpWebViewActivity.this.getString(R.string.help_loading));
                    layout.put("text", text);

                } catch (JSONException e) {
                    // Fields put before the exception stay in the objects, so a partial layout or
                    // info is still sent below.
                    e.printStackTrace();
                }
                if (help_wv != null) {
                    // Layout is sent before info, and each object is inlined through toString as a
                    // JS object literal, e.g.
                    // window.setLayout({"width":50,"height":50,"text":{...}}).
                    help_wv.loadUrl("javascript:window.setLayout(" + layout.toString() + ")");
                    help_wv.loadUrl("javascript:window.setInfo(" + info.toString() + ")");
                }
            }
        });

        help_wv.setWebChromeClient(new WebChromeClient() {
            // Each hook below shows a toast as a notice and then returns the default result, so
            // WebView handles the script dialog as usual.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // 处理javascript中的alert
                TKToast.showToast(HelpWebViewActivity.this, "注意! onJsAlert", Toast.LENGTH_LONG);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                TKToast.showToast(HelpWebViewActivity.this, "注意! onJsConfirm", Toast.LENGTH_LONG);
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                TKToast.showToast(HelpWebViewActivity.this, "注意! onJsPrompt", Toast.LENGTH_LONG);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });


        // Loading starts only after both clients are set, so onPageFinished and the SSL prompt
        // already apply to the first page.
        help_wv.loadUrl(RoomInfo.getInstance().getHelpaddress());
    }

    /**
     * Back and close both just finish the activity; neither one steps back through the WebView's
     * history.
     */
    private void initOnClick() {
        help_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        help_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is nulled after cleanup, so if a load finishes late, the guarded calls in
        // onPageFinished are skipped.
        if (help_wv != null) {
            help_wv.clearHistory();
            help_wv.clearCache(true);
            help_wv.freeMemory();
            help_wv.pauseTimers();
            help_wv = null;
        }
    }
}
