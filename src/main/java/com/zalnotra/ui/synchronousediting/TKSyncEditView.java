/*
 * Shows a draggable collaborative-editor panel that hosts a web editor and keeps it in step with
 * room messages. The constructor registers for notifications, and setRootView supplies the
 * containers. A remote "CoopEditor" publish inflates and attaches the panel, and its deletion
 * removes it. Local language and full-screen changes go to the page's script through
 * nativeToJavaScriptAction and to other users through TKRoomManager. Script messages wait in
 * cachePubMsgList until the web view reports readiness through loadUrlReady. onDestroy must be
 * called to drop the notification observers.
 */
package com.zalnotra.ui.synchronousediting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmeno.utils.NotificationCenter;
import com.talmeno.utils.TKLog;
import com.zalnotra.R;
import com.talmeno.utils.KeyBoardUtil;
import com.talmeno.utils.Tools;
import com.google.gson.JsonParseException;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the panel's touch handler for dragging and title double-clicks, the language popup's
 * listener, a notification observer, and the web view's load callback.
 */
public class TKSyncEditView implements View.OnTouchListener,
    LanguageOptionPopupWindow.PopupWindowListener, NotificationCenter.NotificationCenterDelegate,
    TKSyncEditWebView.WebViewLoadUrlCallBack {

    private Context mContext;
    private String TAG = TKSyncEditView.class.getSimpleName();

    // 根布局
    private RelativeLayout rootLayout;
    /**
     * Its screen position and size drive the full-screen layout. showPopupWindow does nothing
     * until it is set.
     */
    private View wbContainer;
    /**
     * Inflated once by showPopupWindow and reused after that. The methods below detach it from
     * rootLayout and reattach it there.
     */
    private View contentView;
    private TKSyncEditWebView webView;
    // 所选语言
    private TextView tvLanguageSelect;
    private TextView tvTitle;
    // 全屏图标
    private ImageView ivFullScreen;
    /**
     * Shown in the language selector and passed to the popup as the current choice. Replaced by
     * local selections and by remote "CoopEditor_changeLang" messages.
     */
    private String languageString = "Textile";

    private boolean isFullScreen = false;
    /**
     * Set and cleared by remote publish and delete of "CoopEditor". It gates setVisibility,
     * setLocalWebFullScreen and the show in setRootView.
     */
    private boolean isAddCoopEditor = false;
    private boolean isCanDraw = false;
    /**
     * While true, local language changes still reach the script but are not published to the room.
     */
    private boolean isNoSyncScroll = false;

    // 自己
    private RoomUser user;

    /**
     * Recomputed by initPopupWindowSize for the windowed layout and by centerViewForWebContainer
     * for full screen.
     */
    int contentViewWidth;
    int contentViewHeight;

    LanguageOptionPopupWindow languageOptionPopupWindow;
    RelativeLayout.LayoutParams layoutParams;
    /**
     * Inset used to clamp dragging. At 0 the panel may touch the root edges.
     */
    int margin = 0;
    // 上次触摸的屏幕坐标
    private int tempRawX = 0;
    private int tempRawY = 0;

    // 编辑器未就绪时缓存的消息
    ArrayList<JSONObject> cachePubMsgList = new ArrayList<>();

    /**
     * mContext must be an Activity, because didReceivedNotification casts it in order to post to
     * the UI thread.
     */
    public TKSyncEditView(Context context) {
        mContext = context;
        initData();
    }

    /**
     * Call this after the room user is available. If a "CoopEditor" publish arrived earlier,
     * showPopupWindow returned without a wbContainer, and this call shows the panel now.
     */
    public void setRootView(View wbContainer, RelativeLayout rootLayout) {
        this.wbContainer = wbContainer;
        this.rootLayout = rootLayout;
        initCanDraw();
        TKLog.d(TAG, "setRootView  isAddCoopEditor=" + isAddCoopEditor);
        if (isAddCoopEditor) {
            showPopupWindow();
        }
    }

    /**
     * 显示隐藏控件
     */
    public void setVisibility(int flag) {
        if (isAddCoopEditor && contentView != null) {
            contentView.setVisibility(flag);
        }
    }

    /**
     * 初始化是否可操作
     */
    private void initCanDraw() {
        // Reads the user captured in initData. A missing "candraw" property leaves the panel
        // read-only.
        if (user != null && user.properties.containsKey("candraw")) {
            isCanDraw = Tools.isTure(user.properties.get("candraw"));
        } else {
            isCanDraw = false;
        }
    }

    /**
     * 初始化弹出窗大小
     */
    private void initPopupWindowSize() {
        // The windowed size in dp is 517 x 368 on a pad and 380 x 291 otherwise, converted to
        // pixels.
        if (Tools.isPad(mContext)) {
            contentViewWidth = KeyBoardUtil.dp2px(mContext, 577 - 60);
            contentViewHeight = KeyBoardUtil.dp2px(mContext, 368);
        } else {
            contentViewWidth = KeyBoardUtil.dp2px(mContext, 440 - 60);
            contentViewHeight = KeyBoardUtil.dp2px(mContext, 291);
        }
    }

    /**
     * Lays out the windowed panel centered in rootLayout. It returns early if either view is
     * missing.
     */
    public void addViewForRootContainer() {
        if (null == rootLayout || null == contentView) return;
        initPopupWindowSize();
        layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        if (null == layoutParams) {
            layoutParams = new RelativeLayout.LayoutParams(contentViewWidth, contentViewHeight);
        } else {
            layoutParams.width = contentViewWidth;
            layoutParams.height = contentViewHeight;
        }
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The view is detached first because Android's addView throws if the child already has a
        // parent.
        if (contentView.getParent() != null){
            rootLayout.removeView(contentView);
        }
        rootLayout.addView(contentView, layoutParams);
    }

    /**
     * 居中显示在 DocumentContainer 里
     */
    public void centerViewForWebContainer() {
        // Full-screen layout: the height fills wbContainer and the width keeps the windowed aspect
        // ratio. For example, a pad container 736 px high gives a width of 736 * 517 / 368 = 1034,
        // using integer division. This relies on setRootView having supplied wbContainer.
        if (null == rootLayout || null == contentView) return;

        contentViewHeight = wbContainer.getHeight();
        if (Tools.isPad(mContext)) {
            contentViewWidth = contentViewHeight * 517 / 368;
        } else {
            contentViewWidth = contentViewHeight * 380 / 291;
        }

        layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        if (null == layoutParams) {
            layoutParams = new RelativeLayout.LayoutParams(contentViewWidth, contentViewHeight);
        }
        layoutParams.width = contentViewWidth;
        layoutParams.height = contentViewHeight;
        // Centering is dropped so that the margins computed below decide the position.
        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        //---------------------------------------------------------
        int[] location = new int[2];
        // Screen coordinates become margins inside rootLayout. The panel therefore lands over
        // wbContainer when rootLayout starts at the screen origin.
        wbContainer.getLocationOnScreen(location);
        int ownerLeft = location[0];
        int ownerTop = location[1];
        int wrapperWidth = wbContainer.getMeasuredWidth();
        int wrapperHeight = wbContainer.getMeasuredHeight();
        int contentWidth = contentViewWidth;
        int contentHeight = contentViewHeight;
        // The panel is centered inside the container. For a container 1200 px wide and a panel
        // 1034 px wide, the left offset is 83. A panel wider than the container gets 0 and aligns
        // to its left edge.
        int containLeftMargin = Math.max((wrapperWidth - contentWidth) / 2, 0);
        int containTopMargin = Math.max((wrapperHeight - contentHeight) / 2, 0);
        ownerLeft += containLeftMargin;
        ownerTop += containTopMargin;
        layoutParams.topMargin = ownerTop;
        layoutParams.leftMargin = ownerLeft;
        //----------------------------------------------------------
        if (contentView.getParent() != null){
            rootLayout.removeView(contentView);
        }
        rootLayout.addView(contentView, layoutParams);
    }

    // 记录上次移动的位置，不全屏还原时使用
    private int lastMoveLeft;
    private int lastMoveTop;

    /**
     * 恢复非全屏状态，还原到上次移动的位置
     */
    public void recoveryNotFullState() {
        // Restores the windowed size and the last dragged position. lastMoveLeft and lastMoveTop
        // stay 0 until a drag happens, which places the panel at the top-left of rootLayout.
        if (rootLayout != null && contentView != null) {
            initPopupWindowSize();
            layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            if (null == layoutParams) {
                layoutParams = new RelativeLayout.LayoutParams(contentViewWidth, contentViewHeight);
            }else {
                layoutParams.width = contentViewWidth;
                layoutParams.height = contentViewHeight;
            }
            layoutParams.topMargin = lastMoveTop;
            layoutParams.leftMargin = lastMoveLeft;

            if (contentView.getParent() != null){
                rootLayout.removeView(contentView);
            }
            rootLayout.addView(contentView, layoutParams);
        }
    }

    /**
     * The first call inflates and wires the view, and initView applies the permission state. Later
     * calls reload the web page and reapply that state. Either way, the layout then follows
     * isFullScreen.
     */
    public void showPopupWindow() {
        TKLog.d(TAG, "showPopupWindow  height=" + contentViewHeight);
        if (null == wbContainer) return;

        if (null == contentView) {
            contentView = LayoutInflater.from(mContext).inflate(R.layout.tk_dialog_sync_edit, null);
            contentView.setOnTouchListener(this);
            initView();
        } else {
            if (null != webView) {
                webView.LoadWebUrl();
            }
            doCanDraw();
        }

        if (isFullScreen) {
            centerViewForWebContainer();
        } else {
            addViewForRootContainer();
        }
    }

    private void initView() {
        webView = contentView.findViewById(R.id.web_view_sync_edit);
        // Registering the callback lets loadUrlReady flush the messages queued before the editor
        // loaded.
        webView.setCallBack(this);
        //选择语言
        tvLanguageSelect = contentView.findViewById(R.id.tv_language_select);
        if (!TextUtils.isEmpty(languageString)) {
            tvLanguageSelect.setText(languageString);
        }
        tvLanguageSelect.setOnClickListener(view -> {
            // Clicks are ignored while the local user's role is -1.
            if (TKRoomManager.getInstance().getMySelf().role == -1) return;
            //弹出语言选择
            if (languageOptionPopupWindow == null) {
                languageOptionPopupWindow = new LanguageOptionPopupWindow(mContext);
                languageOptionPopupWindow.setListener(this);
            }
            languageOptionPopupWindow.showPop(view, languageString);
            // The arrow flips upward while the popup is open, and onDisMiss flips it back.
            tvLanguageSelect.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, mContext.getDrawable(R.drawable.tk_img_up), null);
        });
        tvTitle = contentView.findViewById(R.id.tv_title);

        //全屏按钮
        ivFullScreen = contentView.findViewById(R.id.iv_full_screen);
        ivFullScreen.setOnClickListener(view -> {
            if (TKRoomManager.getInstance().getMySelf().role == -1) return;

            clickFullScreen();
        });
        doCanDraw();
    }

    /**
     * Only users allowed to draw can toggle. Entering full screen publishes
     * "CoopEditor_fullScreen" and leaving deletes it, so other clients reach the matching cases in
     * onRemotePubMsg and onRemoteDelMsg.
     */
    private void clickFullScreen() {
        if (!isCanDraw) {
            return;
        }
        //切换全屏并同步给其他人
        isFullScreen = !isFullScreen;
        changeFullScreen();
        setPropertyCanDraw(isCanDraw);

        JSONObject msg = new JSONObject();
        if (isFullScreen) {
            TKRoomManager.getInstance().pubMsg("CoopEditor_fullScreen", "CoopEditor_fullScreen", "__allExceptAuditorAndSender", msg, true, "CoopEditor", null);
        } else {
            TKRoomManager.getInstance().delMsg("CoopEditor_fullScreen", "CoopEditor_fullScreen", "__allExceptAuditorAndSender", msg);
        }
    }

    /**
     * Re-centers after 100 ms so that wbContainer's height and measured size are read after the
     * pending layout. It applies only while the editor is shown and in full screen.
     */
    public void setLocalWebFullScreen() {
        if (isAddCoopEditor && contentView != null && isFullScreen) {
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    centerViewForWebContainer();
                }
            }, 100);
        }
    }


    /**
     * 改变是否全屏 UI
     */
    private void changeFullScreen() {
        // Swaps the button icon, then rebuilds the layout for the new mode.
        if (null != ivFullScreen) {
            if (isFullScreen) {
                ivFullScreen.setImageResource(R.drawable.tk_btn_full_screen_default);
            } else {
                ivFullScreen.setImageResource(R.drawable.tk_btn_kejianquanping_default);
            }
        }
        // 改变窗口布局
        if (isFullScreen) {
            centerViewForWebContainer();
        } else {
            addViewForRootContainer();
        }
    }

    /**
     * The three observer ids registered here must match the ones removed in onDestroy.
     */
    private void initData() {
        user = TKRoomManager.getInstance().getMySelf();

        NotificationCenter.getInstance().addObserver(this, 103);
        NotificationCenter.getInstance().addObserver(this, 24);
        NotificationCenter.getInstance().addObserver(this, 1);
    }

    /**
     * Needs the views found in initView. The contentView check is enough, because initView runs
     * right after inflation.
     */
    private void doCanDraw() {
        if (null == contentView) {
            return;
        }
        //设置可操作，不可操作状态
        if (isCanDraw) {
            tvLanguageSelect.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, mContext.getDrawable(R.drawable.tk_img_down), null);
            tvLanguageSelect.setTextColor(mContext.getColor(R.color.white));
            tvTitle.setText(mContext.getString(R.string.tk_synchronous_collaborative) + "-" + mContext.getString(R.string.tk_editable));
            tvLanguageSelect.setClickable(true);
            ivFullScreen.setClickable(true);
            ivFullScreen.setVisibility(View.VISIBLE);
            if (isFullScreen) {
                ivFullScreen.setImageResource(R.drawable.tk_btn_full_screen_default);
            } else {
                ivFullScreen.setImageResource(R.drawable.tk_btn_kejianquanping_default);
            }
        } else {
            tvLanguageSelect.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, mContext.getDrawable(R.drawable.tk_img_down_unable), null);
            tvLanguageSelect.setClickable(false);
            tvLanguageSelect.setTextColor(mContext.getColor(R.color.color_white_33));
            tvTitle.setText(mContext.getString(R.string.tk_synchronous_collaborative));
            ivFullScreen.setClickable(false);
            ivFullScreen.setVisibility(View.GONE);
        }
        //通知js编辑框是否可操作
        nativeToJavaScriptAction("CoopEditor_canDraw", isCanDraw);
    }

    /**
     * 设置画笔属性 ---可操作 不可操作
     */
    public void setPropertyCanDraw(boolean current) {
        // Unchanged values are ignored. A new value is stored even before inflation, so the next
        // showPopupWindow applies it through doCanDraw.
        if (isCanDraw == current) {
            return;
        }
        isCanDraw = current;
        if (null == contentView) {
            return;
        }
        doCanDraw();
    }


    /**
     * 选择语言回调
     */
    @Override
    public void onSelectLanguage(String language, int flag) {
        // Updates the label, tells the script, and publishes the choice under "lang". Receivers
        // read that key in onRemotePubMsg.
        languageString = language;
        tvLanguageSelect.setText(language);
        JSONObject msg = new JSONObject();
        try {
            msg.put("lang", language);
            //设置js语言
            nativeToJavaScriptAction("CoopEditor_changeLang", language);
            if (!isNoSyncScroll) {
                //同步更多人语言
                TKRoomManager.getInstance().pubMsg("CoopEditor_changeLang", "CoopEditor_changeLang", "__allExceptAuditorAndSender", msg, true, "CoopEditor", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisMiss() {
        // Restores the arrow that matches the current permission after the popup closes.
        if (isCanDraw) {
            tvLanguageSelect.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, mContext.getDrawable(R.drawable.tk_img_down), null);
        } else {
            tvLanguageSelect.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, mContext.getDrawable(R.drawable.tk_img_down_unable), null);
        }
    }

    /**
     * Resets the web page, drops queued script messages and clears full screen, so the next show
     * starts windowed. contentView is kept for reuse.
     */
    public void dismiss() {
        if (null != webView) {
            webView.reset();
        }
        cachePubMsgList.clear();
        isFullScreen = false;
        if (contentView != null && rootLayout != null && contentView.getParent() != null) {
            rootLayout.removeView(contentView);
        }
    }

    public void onDestroy() {
        //unReg 避免内存泄露
        if (null != webView) {
            webView.onDestroy();
        }
        NotificationCenter.getInstance().removeObserver(this, 103);
        NotificationCenter.getInstance().removeObserver(this, 24);
        NotificationCenter.getInstance().removeObserver(this, 1);
    }

    /**
     * Notifications with null args are ignored for every id. Handling is posted to the UI thread
     * because it touches views.
     */
    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (args == null) return;
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (id) {
                    case 1:
                        // Re-reads the "candraw" property and reapplies the UI.
                        initCanDraw();
                        doCanDraw();
                        break;
                    case 24:
                        // Forces read-only mode without checking the user's properties.
                        isCanDraw = false;
                        doCanDraw();
                        break;
                    case 103:
                        // Expects ten positional args in this order and types. A mismatch throws
                        // ClassCastException inside the runnable.
                        boolean add = (boolean) args[0];
                        String msgId = (String) args[1];
                        String name = (String) args[2];
                        long ts = (long) args[3];
                        Object data = args[4];
                        boolean inList = (boolean) args[5];
                        String fromID = (String) args[6];
                        String associatedMsgID = (String) args[7];
                        String associatedUserID = (String) args[8];
                        JSONObject extension = (JSONObject) args[9];
                        onRemoteMsg(add, msgId, name, ts, data, inList, fromID, associatedMsgID, associatedUserID, extension);
                        break;
                }
            }
        });

    }

    /**
     * Routes a publish (add true) or a deletion (add false) to its handler.
     */
    private void onRemoteMsg(final boolean add, final String id, final String name, final long ts, final Object data, final boolean inList, final String fromID, final String associatedMsgID, final String associatedUserID, final JSONObject extension) {

        if (add) {
            onRemotePubMsg(id, name, ts, data, inList, fromID, associatedMsgID, associatedUserID, extension);
        } else {
            onRemoteDelMsg(id, name, ts, data, inList, fromID, associatedMsgID, associatedUserID, extension);
        }
    }

    private void onRemotePubMsg(String id, String name, long ts, Object data, boolean inList, String fromID, String associatedMsgID, String associatedUserID, JSONObject extension) {
        TKLog.d(TAG, "onRemotePubMsg: name=" + name + " data=" + data);
        switch (name) {
            // If wbContainer is not set yet, showPopupWindow returns, and setRootView later shows
            // the panel.
            case "CoopEditor":
                isAddCoopEditor = true;
                showPopupWindow();
                break;
            case "CoopEditor_fullScreen":
                // The remote state is set directly rather than toggled as in clickFullScreen.
                isFullScreen = true;
                changeFullScreen();
                nativeToJavaScriptAction(name, data);
                break;
            case "CoopEditor_scroll":
                // The inList flag from the message becomes the envelope's inList field.
                nativeToJavaScriptAction(name, data, inList);
                break;
            case "CoopEditor_message":
                nativeToJavaScriptAction(name, data);
                break;
            case "CoopEditor_noSyncScroll":
                isNoSyncScroll = true;
                nativeToJavaScriptAction(name, true);
                break;
            case "CoopEditor_changeLang":
                try {
                    // The data arrives either as a HashMap or as a JSON string. For example,
                    // {"lang":"Textile"} sets languageString to "Textile". Bad casts and parse
                    // errors fall into the catch, which leaves the UI unchanged.
                    if (data instanceof HashMap) {
                        languageString = (String) ((HashMap) data).get("lang");
                    } else {
                        JSONObject dataObj = new JSONObject((String) data);
                        languageString = dataObj.getString("lang");
                    }
                    // The label may not exist yet if the panel was never inflated.
                    if (null != tvLanguageSelect)
                        tvLanguageSelect.setText(languageString);
                    nativeToJavaScriptAction(name, languageString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    private void onRemoteDelMsg(String id, String name, long ts, Object data, boolean inList, String fromID, String associatedMsgID, String associatedUserID, JSONObject extension) {
        TKLog.d(TAG, "onRemoteDelMsg:" + name);
        switch (name) {
            case "CoopEditor":
                // The flag is cleared before dismiss, so later setRootView or setVisibility calls
                // leave the panel alone.
                isAddCoopEditor = false;
                dismiss();
                break;
            case "CoopEditor_fullScreen":
                isFullScreen = false;
                changeFullScreen();
                nativeToJavaScriptAction(name, data);
                break;
            case "CoopEditor_noSyncScroll":
                isNoSyncScroll = false;
                nativeToJavaScriptAction(name, false);
                break;
            default:
                break;
        }
    }

    /**
     * native 与 js 交互
     */
    public void nativeToJavaScriptAction(String message, Object data) {
        nativeToJavaScriptAction(message, data, false);
    }

    /**
     * native 与 js 交互
     */
    public void nativeToJavaScriptAction(String message, Object data, boolean isScroll) {
        // Builds the envelope {"jsonData":{"type":message,"data":...},"inList":isScroll}. For
        // example, ("CoopEditor_canDraw", true) gives
        // {"jsonData":{"type":"CoopEditor_canDraw","data":true},"inList":false}. Null data omits
        // the "data" key. A String that parses as a JSON object is embedded as an object, and any
        // other String as plain text.
        JSONObject msgJsonObject = new JSONObject();
        JSONObject dataJsonObject = new JSONObject();
        try {
            dataJsonObject.put("type", message);
            if (data != null) {
                if (data instanceof ArrayList) {
                    dataJsonObject.put("data", new JSONArray((ArrayList<?>) data));
                } else if (data instanceof String) {
                    if (isJsonString((String) data)) {
                        dataJsonObject.put("data", new JSONObject((String) data));
                    } else {
                        dataJsonObject.put("data", (String) data);
                    }
                } else if (data instanceof Boolean) {
                    dataJsonObject.put("data", (Boolean) data);
                } else if (data instanceof HashMap) {
                    dataJsonObject.put("data", new JSONObject((HashMap) data));
                } else {
                    dataJsonObject.put("data", data);
                }
            }
            msgJsonObject.put("jsonData", dataJsonObject)
                .put("inList", isScroll);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //编辑器加载完成前先缓存
        if (null == webView || !webView.isJsEditorReady()) {
            cachePubMsgList.add(msgJsonObject);
            return;
        }
        webView.nativeToJavaScriptAction(msgJsonObject);
    }

    //判断是否是json结构
    public boolean isJsonString(String jsonStr) {
        // Returns true only for text that org.json accepts as an object. Null, empty text and
        // arrays such as "[1]" give false.
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }
        try {
            new JSONObject(jsonStr);
        } catch (JsonParseException e) {
            return false;
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Bounds come from rootLayout, which must be set before any touch reaches the panel.
        int screenWidth = rootLayout.getWidth();
        int screenHeight = rootLayout.getHeight();

        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                tempRawX = (int) event.getRawX();
                tempRawY = (int) event.getRawY();
                //双击标题栏切换全屏
                doubleClick(tempRawX, tempRawY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves by the raw delta since the last event and then clamps inside rootLayout.
                // For example, with margin 0, a root 1000 px wide and a panel 400 px wide, a left
                // of 700 gives 1100 >= 1000, so left becomes 600.
                int dx = rawX - tempRawX;
                int dy = rawY - tempRawY;
                int left = contentView.getLeft() + dx;
                int top = contentView.getTop() + dy;
                tempRawX = rawX;
                tempRawY = rawY;
                if (left <= margin) {
                    left = margin;
                }
                if (top <= margin) {
                    top = margin;
                }
                if (contentView.getWidth() + left >= screenWidth - margin) {
                    left = screenWidth - contentView.getWidth() - margin;
                }
                if (contentView.getHeight() + top >= screenHeight - margin) {
                    top = screenHeight - contentView.getHeight() - margin;
                }

                setLayoutParams(left, top);
                break;
        }
        // Returning true consumes the gesture, so the panel keeps receiving the MOVE events that
        // follow.
        return true;
    }

    //非全屏时移动窗口到指定位置
    private void setLayoutParams(int left, int top) {
        // Dragging is ignored in full screen and while the local role is -1. Otherwise the
        // position is saved for recoveryNotFullState.
        if (isFullScreen || TKRoomManager.getInstance().getMySelf().role == -1) {
            return;
        }
        lastMoveLeft = left;
        lastMoveTop = top;
        // Centering would override the margins, so the rule is removed before they are set.
        layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.setMargins(left, top, 0, 0);
        contentView.setLayoutParams(layoutParams);
    }

    /**
     * Replays the queued messages to the web view in the order they were queued.
     */
    public void loadCachePubMsg() {
        if (null == cachePubMsgList || cachePubMsgList.isEmpty()) return;
        for (JSONObject msg : cachePubMsgList) {
            if (msg != null){
                webView.nativeToJavaScriptAction(msg);
            }

        }
    }

    @Override
    public void loadUrlReady() {
        //编辑器加载完成
        if (null != webView) {
            loadCachePubMsg();
        }
    }

    private long mFirstClickTime; //双击全屏时候记录上一次的时间
    /**
     * Maximum gap in milliseconds between two title taps for them to count as a double-click.
     */
    private int MAX_LONG_PRESS_TIME = 350;//双击最大间隔
    private Rect doubleClickRect = null;

    /**
     * The first tap only records its time, because mFirstClickTime starts at 0. A second tap on
     * the title within 350 ms resets the time and toggles full screen. Taps outside the title or
     * by role -1 are ignored.
     */
    private void doubleClick(int x, int y) {
        if (TKRoomManager.getInstance().getMySelf().role == -1) {
            return;
        }
        if (!isCanDoubleClick(x, y)) {
            return;
        }
        if (System.currentTimeMillis() - mFirstClickTime <= MAX_LONG_PRESS_TIME) {
            mFirstClickTime = 0;
            clickFullScreen();
        }
        mFirstClickTime = System.currentTimeMillis();
    }

    private boolean isCanDoubleClick(int x, int y) {
        if (doubleClickRect == null) {
            doubleClickRect = new Rect();
        }
        // getDrawingRect gives the title's size in local coordinates, and adding its screen offset
        // converts it. For example, a 300 x 40 title at screen (100, 200) gives the rect (100,
        // 200, 400, 240), which contains a tap at (150, 220).
        tvTitle.getDrawingRect(doubleClickRect);
        final int[] location = new int[2];
        tvTitle.getLocationOnScreen(location);
        doubleClickRect.left = location[0];
        doubleClickRect.top = location[1];
        doubleClickRect.right += location[0];
        doubleClickRect.bottom += location[1];

        return doubleClickRect.contains(x, y);
    }
}
