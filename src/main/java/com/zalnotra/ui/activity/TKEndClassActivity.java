/*
 * Shows the end-of-class screen. It shows either a local panel or a WebView, depending on whether
 * RoomInfo supplies a class-over URL. The local panel shows the room serial from TKRoomManager's
 * room properties and the time string passed in the intent. onCreate binds the views, applies the
 * skin background and sizes the panel to half the real display width before filling the text.
 * Tapping the nav bar closes the screen, and onDestroy clears the WebView.
 */
package com.zalnotra.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnotra.R;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.skin.SkinUtil;
import com.velmeren.room.TKRoomManager;

import org.json.JSONObject;

public class TKEndClassActivity extends Activity {
    private WebView end_class_wv;
    private LinearLayout page_content;
    private LinearLayout page_content_ll;
    private TextView room_time;
    private TextView room_number;
    private RelativeLayout tk_end_rl;
    private LinearLayout tk_end_nav_bar;

    private ImageView iv_root_bg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_t_k_end_class);

        Intent intent = getIntent();
        // Comes from the launching intent. If the extra is absent, this is null and the time label
        // ends up empty.
        String roomTime = intent.getStringExtra("roomTime");


        page_content = findViewById(R.id.page_content);
        page_content_ll = findViewById(R.id.page_content_ll);
        end_class_wv = (WebView) findViewById(R.id.end_class_wv);
        LinearLayout page_content = (LinearLayout) findViewById(R.id.page_content);
        tk_end_rl = (RelativeLayout) findViewById(R.id.tk_end_rl);
        iv_root_bg = findViewById(R.id.iv_root_bg);

        room_time = findViewById(R.id.room_time);
        room_number = findViewById(R.id.room_number);
        tk_end_nav_bar = findViewById(R.id.tk_end_nav_bar);

        SkinUtil.getInstance().setBackgroundUI(tk_end_rl, iv_root_bg);

        // Uses the local page_content looked up just above. The panel is set to half the physical
        // display width, e.g. 1920 px gives 960 px.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) page_content.getLayoutParams();
        int layoutParamsWidth = getWindowWidth() / 2;
        layoutParams.width = layoutParamsWidth;

        JSONObject roomProperties = TKRoomManager.getInstance().getRoomProperties();
        // Matches "serial" anywhere in the JSON text, not only as a top-level key. If it matches
        // only inside a value or a nested object, optString returns "" and the label is cleared.
        if (roomProperties != null && roomProperties.toString().contains("serial")) {
            room_number.setText(roomProperties.optString("serial"));
        }
        room_time.setText(roomTime);
        String classOverUrl = RoomInfo.getInstance().getClassOverUrl();
        // Assumes RoomInfo returns a non-null string. An empty URL selects the local panel;
        // anything else hides it and loads the page instead.
        if (classOverUrl.isEmpty()) {
            page_content_ll.setVisibility(View.VISIBLE);
            end_class_wv.setVisibility(View.GONE);
        } else {
            page_content_ll.setVisibility(View.GONE);
            end_class_wv.setVisibility(View.VISIBLE);
            initWebView(classOverUrl);
        }


        // The nav bar works as the back control for this screen.
        tk_end_nav_bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sets up the WebView before loading, so that the settings and clients apply to the first page
     * load.
     */
    private void initWebView(String url) {
        end_class_wv.setWebChromeClient(new WebChromeClient());
        end_class_wv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView shows no text-selection
                // or context menu.
                return true;
            }
        });

        WebSettings settings = end_class_wv.getSettings();
        // Local file access is allowed, but pages loaded from file URLs still cannot reach other
        // origins.
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(false);
        settings.setBlockNetworkImage(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBlockNetworkLoads(false);
        // DOM storage lets the loaded page use localStorage and sessionStorage.
        settings.setDomStorageEnabled(true);


        end_class_wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Delegating to super returns false, so links keep loading inside this WebView
                // instead of opening another app.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        end_class_wv.loadUrl(url);
    }

    /**
     * 获取屏幕宽
     *
     * @return 屏幕宽
     */
    private int getWindowWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include areas taken by system bars, so this is the full physical width.
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.widthPixels;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs even when the WebView stayed hidden because no class-over URL was set.
        end_class_wv.loadUrl(null);
        end_class_wv = null;
    }


}
