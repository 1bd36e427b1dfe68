/*
 * Builds the classroom screen the subclasses share, and keeps it in step with the room. onCreate
 * lays out the views (setContentView is overridden so layOut runs first), wires the title bar,
 * tools, pages and whiteboard fragment, then registers for notifications 103, 7, SHARE_STATE and
 * USER_JOINED_OR_LEFT. Those notifications drive refreshVideoArea, hear, onShare,
 * onClassStateChanged and showFullScreenVideo, while the subclass picks whose tiles appear through
 * showsVideoOf. videoItems and shares record what is already on screen, so each notice only adds
 * or removes the difference. One main-thread Handler repeats two runnables, the title-bar clock
 * and the class-time checks, until onDestroy removes them.
 */
package com.zalnotra.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.obnovex.functiondomain.TKPluginsManager;
import com.talmeno.Config;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.talmeno.fragment.WBFragment;
import com.talmeno.manage.WhiteBoradManager;
import com.talmeno.tools.ScreenScale;
import com.talmeno.utils.NotificationCenter;
import com.talmeno.utils.Tools;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.toolcase.ToolCaseMgr;
import com.zalnotra.R;
import com.zalnotra.entity.CheckRoomBean;
import com.zalnotra.room.RoomClient;
import com.zalnotra.room.RoomControler;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomOperation;
import com.zalnotra.room.RoomSession;
import com.zalnotra.room.RoomVariable;
import com.zalnotra.skin.SkinUtil;
import com.zalnotra.toolcase.LayoutPopupWindow;
import com.zalnotra.toolcase.RaseHandTipPopWindow;
import com.zalnotra.toolcase.SettingPopupWindow;
import com.zalnotra.tools.PhotoUtils;
import com.zalnotra.tools.TKToast;
import com.zalnotra.tools.TkVideoViewCatchUtils;
import com.zalnotra.ui.dialogFragment.ReportProblemDialog;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.zalnotra.ui.view.ClassRoomTitleBarView;
import com.zalnotra.ui.view.PagesViewTemp;
import com.zalnotra.ui.view.TKAVIsolationPopupView;
import com.zalnotra.ui.view.TKAllActionPopupView;
import com.zalnotra.ui.view.ToolsView;
import com.zalnotra.utils.ClassEndUtil;
import com.zalnotra.viewutils.InputWindowPop;
import com.zalnotra.viewutils.ClassFinshPop;
import com.zalnotra.viewutils.ClassOverTipsPop;
import com.zalnotra.viewutils.TeacherRaseHandPopWindowUtil;
import com.zalnotra.viewutils.FullScreenControlUtil;
import com.zalnotra.viewutils.OnetoManyLayoutUtil;
import com.zalnotra.viewutils.EyeProtectionUtil;
import com.zalnotra.ui.view.guide.*;
import com.zalnotra.utils.SharePreferencesHelper;
import android.widget.RelativeLayout;

import org.json.JSONObject;
import org.tkwebrtc.RendererCommon;
import org.tkwebrtc.SurfaceViewRenderer;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the three classrooms share: the title bar, tools, pages, whiteboard and video area, the
 * class clock, and the room messages that start/end the class or move students between a class
 * and its parent class ("BigClassroom" from the server: type 1 go to the parent, 0 go back).
 */
abstract class TKClassRoomActivity extends BaseClassRoomActivity implements TKAllActionPopupView.OnTKAllActionItemClickListener,
        TKAVIsolationPopupView.OnTKAVItemClickListener {
    /**
     * Compared with the message name (args[2]) of notification 103 in didReceivedNotification.
     */
    static final String BIG_CLASSROOM = "BigClassroom";

    /**
     * Assigned in onCreate only after setContentView returns, which is why layOut looks the view
     * up itself; showTile and hideTile add and remove tile parents here.
     */
    public LinearLayout ll_video_area;
    /** The size a tile taken off the stage starts at, the teacher's tile; sizes are sent against its height. */
    public double printHeight;
    /**
     * Set by layOut: each tile's outer width, and on a phone also the width of the video column
     * and the whiteboard's left margin.
     */
    int printWidth;
    /**
     * Built in onCreate against the speed-mode checkbox; onClickSpeedMode shows or dismisses it.
     */
    public TKAVIsolationPopupView avIsolationPopupView;
    /**
     * Starts empty, so showRemark before any changePPtRemark call shows an empty popup.
     */
    public String pptRemark = "";
    /**
     * A new popup is made on every showRemark, so hideRemark dismisses only the latest one; null
     * until the first show.
     */
    private PopupWindow remarkPop;
    /**
     * Set only by setVideoIsolation and setAudioIsolation; isolated() reads them when tiles are
     * added and when sound is started.
     */
    public boolean isVideoIsolation;
    public boolean isAudioIsolation;
    /**
     * Keyed by peerId; a LinkedHashMap iterates in the order tiles were added, and
     * showFullScreenVideo relies on that order to pick the first other user.
     */
    final Map<String, VideoItemToMany> videoItems = new LinkedHashMap<>();
    /** Other users' shares shown over the board ("peerId:media", ":screen", ":file"), to whether they play. */
    final Map<String, Boolean> shares = new HashMap<>();
    /**
     * Bound to the main looper so both runnables touch views on the UI thread; each reposts itself
     * every 1000 ms until removeCallbacks stops it.
     */
    private final Handler clock = new Handler(Looper.getMainLooper());
    /**
     * Started only from onClassStateChanged, which removes any pending run first, so at most one
     * chain of ticks is live.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            titleBarView.updateTime(false);
            clock.postDelayed(this, 1000);
        }
    };

    /**
     * Created in onCreate before classTime is first posted; classTime calls it on its first run.
     */
    private ClassOverTipsPop classOverTipsPop;
    private RelativeLayout fullScreenVideo;
    /**
     * Kept in a field so onDestroy removes the same listener object that initFullScreenAndGuides
     * added; a second method reference would be a different object.
     */
    private final WhiteBoradManager.OnWhiteBoardChangeListener wbFullScreen = this::showFullScreenVideo;
    private final ClassFinshPop classFinshPop = new ClassFinshPop();
    /**
     * Seconds to the start time as measured on the previous run. Starting at Long.MIN_VALUE means
     * no mark can be crossed on the first run, so a screen opened already inside a reminder window
     * shows nothing until the next mark. Example: previous 301, now 300; untilClass 301 > 300 and
     * left 300 <= 300, so the 5-minute tip shows.
     */
    private long untilClass = Long.MIN_VALUE;
    /**
     * Set once the last-minute countdown shows and never cleared, so each screen shows it at most
     * once.
     */
    private boolean classEndShown;
    /** The teacher is reminded 5 and 1 minutes before the start time and offered to begin at it; all are told the last minute of the room. */
    private final Runnable classTime = new Runnable() {
        @Override
        public void run() {
            // Reposting before anything else keeps the loop alive even through the early return
            // below.
            clock.postDelayed(this, 1000);
            if (RoomSession.isClassBegin) {
                long left = ClassEndUtil.distanceClassEndTime(RoomOperation.serviceTime);
                // Example: 45 seconds left shows a countdown from 45; zero or negative time left
                // shows nothing.
                if (left > 0 && left <= 60 && !classEndShown) {
                    classEndShown = true;
                    classFinshPop.setData(TKClassRoomActivity.this, titleBarView.tv_statue, R.string.class_seconds_finsh_tip);
                    classFinshPop.showDownPopwindow((int) left);
                }
                return;
            }
            // starttime is compared in seconds, hence the division of the millisecond clock.
            long left = RoomInfo.getInstance().starttime - System.currentTimeMillis() / 1000;
            // Marks are tried smallest first and the loop breaks at the first hit. If one run
            // crosses several marks, say from 400 seconds to -5, only the 0 tip (begin now) shows.
            for (long minutes : new long[]{0, 1, 5}) {
                // Only the teacher sees tips, but untilClass is still updated below for everyone.
                if (TKRoomManager.getInstance().getMySelf().role == 0 && untilClass > minutes * 60 && left <= minutes * 60) {
                    classOverTipsPop.showDownPopwindow(findViewById(R.id.rel_parent), false, String.valueOf(minutes));
                    break;
                }
            }
            // Kept for the next run, so each mark is crossed only once.
            untilClass = left;
        }
    };

    /** Whose video this classroom shows. */
    abstract boolean showsVideoOf(RoomUser user);

    /** The classroom is laid out before its first tiles are shown. */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after super so the layout's views exist; it finds the video area by id because the
        // ll_video_area field is still unset at this point.
        layOut();
    }

    /**
     * As VideoTtemTouchEvent judges a tile over the whiteboard: on a phone the videos stand in a
     * column left of it (the teacher's tile half the height below the tool bar), on a pad in a row
     * above it (the teacher's tile a quarter of the width). The whiteboard is placed by its margins.
     */
    void layOut() {
        int wid = ScreenScale.getScreenWidth();
        boolean pad = Tools.isPad(this);
        LinearLayout videos = findViewById(R.id.ll_video_area);
        // Height left below the tool bar, shared by the phone's video column.
        int height = ScreenScale.getScreenHeight() - toolBarHeight;
        // Integer arithmetic throughout. Phone example: screen height 720, tool bar 80, allMargin
        // 4 gives height 640, so (320 - 16) / 3 = 101 (remainder dropped), times 4 is 404, plus 8
        // is printWidth 412. Pad example: width 2000, allMargin 8 gives (2000 - 16) / 4 = 496.
        printWidth = pad ? (wid - allMargin * 2) / 4 : (height / 2 - allMargin * 4) / 3 * 4 + allMargin * 2;
        // Phone example continued: 320 - 8 = 312. Pad example continued: (496 - 16) / 4 * 3 + 16 =
        // 376; the division is integer before the value becomes a double.
        printHeight = pad ? (printWidth - allMargin * 2) / 4 * 3 + allMargin * 2 : height / 2 - allMargin * 2;
        findViewById(R.id.title_bar).getLayoutParams().height = toolBarHeight;
        RelativeLayout.LayoutParams wb = (RelativeLayout.LayoutParams) findViewById(R.id.rel_wb_container).getLayoutParams();
        // With the BELOW rule gone, the margins alone place the board, whatever it was anchored to
        // in the layout file.
        wb.removeRule(RelativeLayout.BELOW);
        wb.topMargin = toolBarHeight;
        if (pad) {
            videos.getLayoutParams().height = (int) printHeight;
            // On a pad the board moves down by the height of the video row.
            wb.topMargin += (int) printHeight;
        } else {
            videos.setOrientation(LinearLayout.VERTICAL);
            videos.getLayoutParams().width = printWidth;
            videos.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            // On a phone the full-height column sits at the left, and the board starts right of
            // it.
            wb.leftMargin = printWidth;
        }
        // On a pad leftMargin is whatever the layout file set. Phone example: width 1280,
        // leftMargin 412, allMargin 4 gives 1280 - 412 - 12 = 856.
        wb.width = wid - wb.leftMargin - allMargin * 3;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tk_activity_classroom);
        ll_video_area = findViewById(R.id.ll_video_area);
        // titleBarView must be set here before the next line hands it to SkinUtil.
        initTitleBarView((ClassRoomTitleBarView) findViewById(R.id.title_bar));
        SkinUtil.getInstance().setBackgroundUI((ImageView) findViewById(R.id.iv_root_bg), titleBarView);
        initToolsView((ToolsView) findViewById(R.id.tools_view));
        initPagesView((PagesViewTemp) findViewById(R.id.pages_view));
        initTitleControlView(this);
        avIsolationPopupView = new TKAVIsolationPopupView(this, titleBarView.cb_speed_mode);
        avIsolationPopupView.setTKAVItemClickListener(this);
        wbFragment = new WBFragment();
        // commit is asynchronous, so the fragment's own views are not ready when onCreate returns.
        getSupportFragmentManager().beginTransaction().add(R.id.wb_container, wbFragment).commit();
        CheckRoomBean checkRoomBean = RoomClient.getInstance().getCheckRoomBean();
        // When there is no check-room bean, shareBean stays null and initTitleBarRole hides the
        // share button, so this must come before that call.
        shareBean = checkRoomBean == null ? null : checkRoomBean.getShare();
        reportProblemDialog = new ReportProblemDialog(this);
        initTitleBarRole();
        NotificationCenter.getInstance().addObserver(this, 103);
        NotificationCenter.getInstance().addObserver(this, 7);
        NotificationCenter.getInstance().addObserver(this, RoomSession.SHARE_STATE);
        NotificationCenter.getInstance().addObserver(this, RoomSession.USER_JOINED_OR_LEFT);
        // Brings the class state and tiles up to date before any notification arrives.
        onClassStateChanged();
        refreshVideoArea();
        // Replays shares recorded in RoomSession before this screen existed; each entry is kind,
        // userId, shared and play, the same shape SHARE_STATE carries.
        for (Object[] share : RoomSession.shares.values()) {
            onShare((String) share[0], (String) share[1], (Boolean) share[2], (Boolean) share[3]);
        }
        // the isolation panel's audio switch starts on where the room has audio isolation
        setAudioIsolation(RoomControler.isAudioIsolation());
        ToolCaseMgr.getInstance().setActivity(this, findViewById(R.id.rel_parent));
        LayoutPopupWindow.getInstance().setLayoutState(mLayoutState);
        // Runs after mLayoutState and the title bar are ready, since the teacher's guides read
        // both.
        initFullScreenAndGuides();
        // Choosing a layout only records the state here; it is passed to the one-to-one teacher
        // guide if that guide is built.
        LayoutPopupWindow.getInstance().setOnSelectLayoutListener(state -> mLayoutState = state);
        classOverTipsPop = new ClassOverTipsPop(this);
        classOverTipsPop.setOnItemClickListener(new ClassOverTipsPop.OnItemClickListener() {
            @Override
            public void onCancleClassClick() {
            }

            @Override
            public void onBeginClassClick() {
                // Beginning from the tip goes through the title bar's begin button, so both paths
                // run the same handler.
                titleBarView.txt_class_begin.performClick();
            }
        });
        // Starts the class-time loop; classTime reposts itself.
        clock.post(classTime);
    }

    /** The title bar's hand: a student raises or lowers it (with a tip while raised), the others list the raised hands. */
    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.rl_hand_up) {
            super.onClick(v);
            return;
        }
        RoomUser me = TKRoomManager.getInstance().getMySelf();
        if (me.role == 2) {
            // The new value is the inverse of my current "raisehand" property.
            boolean raise = !Tools.isTure(me.properties.get("raisehand"));
            TKRoomManager.getInstance().changeUserProperty(me.peerId, "__all", "raisehand", raise);
            // The tip only opens here. Lowering closes it when my property change comes back as
            // notification 7 and onHandsChanged sees it false.
            if (raise) {
                RaseHandTipPopWindow.getInstance().showPopupWindow(this, titleBarView.rl_hand_up);
            }
        } else {
            TeacherRaseHandPopWindowUtil.getInstance().showPopupWindow(this, titleBarView.rl_hand_up);
        }
    }

    private void onHandsChanged() {
        // Refreshes the raised-hands list only while it is open.
        if (TeacherRaseHandPopWindowUtil.getInstance().isShowing()) {
            TeacherRaseHandPopWindowUtil.getInstance().notifyList();
        }
        if (!Tools.isTure(TKRoomManager.getInstance().getMySelf().properties.get("raisehand"))) {
            RaseHandTipPopWindow.getInstance().dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the share plugin first, whatever its request code.
        TKPluginsManager.getInstance().getShareApi().onUmengActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == 100 && data != null) {
            titleBarView.eye_protection.setChecked(data.getBooleanExtra("isEye", false));
        } else if (requestCode == EyeProtectionUtil.REQUEST_OVERLAY) {
            // After the overlay settings screen, the switch reflects the actual permission,
            // whatever the result code.
            titleBarView.eye_protection.setChecked(Settings.canDrawOverlays(this));
        } else if (requestCode == PhotoUtils.REQUEST_CODE_ALBUM && resultCode == RESULT_OK && data != null
                && mSelectImageType == InputWindowPop.CHAT_IMAGE) {
            sendChatImage(data.getData());
        }
    }

    /** A picked chat image goes up to the room's server, then to the room as a chat message with its address. */
    private void sendChatImage(Uri image) {
        RequestParams params = new RequestParams();
        params.put("serial", RoomInfo.getInstance().getSerial());
        params.put("userid", TKRoomManager.getInstance().getMySelf().peerId);
        try {
            // If the picked image cannot be opened, the user gets a toast and no request is made.
            params.put("file", getContentResolver().openInputStream(image), "chat_image", "image/*");
        } catch (FileNotFoundException e) {
            TKToast.showToast(this, R.string.request_failed);
            return;
        }
        HttpHelp.getInstance().post(Config.REQUEST_HEADERS + RoomVariable.host + ":" + RoomVariable.port + "/ClientAPI/uploadChatImage",
                params, new ResponseCallBack() {
                    @Override
                    public void success(int status, JSONObject response) {
                        // A missing "result" counts as -1, so anything but 0 goes through failure
                        // with a null error.
                        if (response.optInt("result", -1) != 0) {
                            failure(status, null, response);
                            return;
                        }
                        // optString yields an empty string when the reply has no "url".
                        TKRoomManager.getInstance().sendMessage("", "__all",
                                Collections.<String, Object>singletonMap("image", response.optString("url")));
                    }

                    @Override
                    public void failure(int status, Throwable error, JSONObject response) {
                        TKToast.showToast(TKClassRoomActivity.this, R.string.request_failed);
                    }
                });
    }

    private void initTitleBarRole() {
        RoomUser me = TKRoomManager.getInstance().getMySelf();
        RoomInfo info = RoomInfo.getInstance();
        boolean teacher = me.role == 0;
        // A room whose parent serial is empty or is its own serial counts as the parent class. The
        // teacher there gets begin, list and disband; the teacher in a child class gets begin and
        // go-to-big-class; anyone else gets none of these.
        boolean parentRoom = info.parentSerial.isEmpty() || info.parentSerial.equals(info.getSerial());
        titleBarView.txt_class_begin.setVisibility(teacher ? View.VISIBLE : View.GONE);
        titleBarView.txt_go_big_class.setVisibility(teacher && !parentRoom ? View.VISIBLE : View.GONE);
        titleBarView.txt_list.setVisibility(teacher && parentRoom ? View.VISIBLE : View.GONE);
        titleBarView.txt_disband.setVisibility(teacher && parentRoom ? View.VISIBLE : View.GONE);
        titleBarView.share.setVisibility(shareBean == null ? View.GONE : View.VISIBLE);
        titleBarView.onImageUpload(true);
        titleBarView.eye_protection.setChecked(EyeProtectionUtil.isOpen());
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // super runs first; once the screen is finishing, nothing below runs.
        super.didReceivedNotification(id, args);
        if (isFinishing()) {
            return;
        }
        // For 103, args[2] is the message name. ClassBegin re-reads RoomSession.isClassBegin
        // whatever args[0] holds, while BigClassroom acts only when args[0] is true, with its data
        // in args[4].
        if (id == 103) {
            String name = (String) args[2];
            if ("ClassBegin".equals(name)) {
                onClassStateChanged();
            } else if (BIG_CLASSROOM.equals(name) && (Boolean) args[0]) {
                onBigClassroomMsg(args[4]);
            }
        } else if (id == 7) {
            refreshVideoArea();
            if (((Map<?, ?>) args[1]).containsKey("publishstate")) {
                hear((RoomUser) args[0]);
            }
            onHandsChanged();
            if (((RoomUser) args[0]).peerId.equals(TKRoomManager.getInstance().getMySelf().peerId)) {
                titleBarView.onImageUpload(true);
            }
        } else if (id == RoomSession.USER_JOINED_OR_LEFT) {
            refreshVideoArea();
        }
        // A separate if, so it is checked even after a branch above has run.
        if (id == RoomSession.SHARE_STATE) {
            onShare((String) args[0], (String) args[1], (Boolean) args[2], (Boolean) args[3]);
        }
        // && binds tighter than ||, so this is any 7, or a 103 named FullScreen.
        if (id == 7 || id == 103 && "FullScreen".equals(args[2])) {
            showFullScreenVideo();
        }
    }

    void onClassStateChanged() {
        boolean begun = RoomSession.isClassBegin;
        titleBarView.txt_class_begin.setText(begun ? R.string.tk_class_dismiss : R.string.tk_class_begin);
        // Tools appear only once class has begun, and never for role 4.
        toolsView.showTools(begun && TKRoomManager.getInstance().getMySelf().role != 4);
        // Cleared before restarting, so a repeated call does not start a second chain of ticks.
        clock.removeCallbacks(tick);
        SkinUtil.getInstance().setTopBarTimeUi(titleBarView);
        if (begun) {
            titleBarView.onStopTime();
            // Runs at once and schedules itself every second.
            tick.run();
        } else {
            titleBarView.updateTime(true);
            // Before class, the title bar counts from now.
            titleBarView.onStartNoInClassTime(System.currentTimeMillis() / 1000);
        }
    }

    /** Students follow their class to the parent class (type 1) and back to their own (type 0). */
    private void onBigClassroomMsg(Object data) {
        // Only students move; other roles ignore the message.
        if (TKRoomManager.getInstance().getMySelf().role != 2) {
            return;
        }
        JSONObject msg;
        try {
            // Data may come as a JSONObject or as text; text that does not parse is ignored.
            msg = data instanceof JSONObject ? (JSONObject) data : new JSONObject(String.valueOf(data));
        } catch (Exception e) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences("RoomNuberAndNick", Context.MODE_PRIVATE);
        int statuetype;
        // optInt returns 0 when "type" is missing, so anything but 1 is treated as going back.
        if (msg.optInt("type") == 1) {
            // Remembers the current room as home and the message's serial as where to go.
            preferences.edit().putString("smallSerial", RoomInfo.getInstance().getSerial())
                    .putString("parentSerial", msg.optString("serial")).apply();
            statuetype = 1;
        } else {
            String home = preferences.getString("smallSerial", "");
            // Going back needs a saved home that differs from the current room; otherwise nothing
            // happens.
            if (home.isEmpty() || home.equals(RoomInfo.getInstance().getSerial())) {
                return;
            }
            // Home is written under "parentSerial", the key type 1 fills with the parent, so that
            // key holds the destination in both cases.
            preferences.edit().putString("parentSerial", home).apply();
            statuetype = 2;
        }
        // statuetype 1 means going to the parent class, 2 means going back.
        startActivity(new Intent(this, TransparentActivity.class).putExtra("statuetype", statuetype));
    }

    /** One tile per user this classroom shows, in the order the room lists them. */
    void refreshVideoArea() {
        // Collected in the order the room's user map iterates.
        List<String> wanted = new ArrayList<>();
        for (RoomUser user : TKRoomManager.getInstance().getUsers().values()) {
            if (showsVideoOf(user)) {
                wanted.add(user.peerId);
            }
        }
        // Tiles for users no longer shown have their video stopped and their view removed, and are
        // dropped through the iterator so the loop can continue.
        for (Iterator<Map.Entry<String, VideoItemToMany>> it = videoItems.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, VideoItemToMany> entry = it.next();
            if (!wanted.contains(entry.getKey())) {
                TKRoomManager.getInstance().unPlayVideo(entry.getKey());
                hideTile(entry.getValue());
                it.remove();
            }
        }
        for (String peerId : wanted) {
            RoomUser user = TKRoomManager.getInstance().getUser(peerId);
            VideoItemToMany item = videoItems.get(peerId);
            // Tiles already on screen stay where they are; a new tile is appended at the end of
            // the video area.
            if (item == null) {
                item = new VideoItemToMany(this);
                item.peerid = peerId;
                item.role = user.role;
                item.sf_video = TkVideoViewCatchUtils.getmInstance().getRenderer(this, peerId);
                // The renderer is cached per peerId and goes at index 1 of the tile's group.
                item.rel_group.addView(item.sf_video, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                videoItems.put(peerId, item);
                showTile(item);
                // showTile has just started the video; under video isolation a student stops it
                // again at once.
                if (isolated(peerId, user.role, isVideoIsolation)) {
                    TKRoomManager.getInstance().unPlayVideo(peerId);
                }
            }
            // Names are reset on every refresh, so nickname changes show.
            item.txt_name.setText(user.nickName);
        }
        // ToolCaseMgr gets a copy, so later changes to videoItems do not reach its list.
        ToolCaseMgr.getInstance().setMovedVideoItems(new ArrayList<>(videoItems.values()));
    }

    /** Puts a new tile in the video area and plays its user's video into it. */
    void showTile(VideoItemToMany item) {
        // Outer size printWidth by printHeight, inner size 2 * allMargin smaller each way. Phone
        // example: 412 by 312 outside, 404 by 304 inside.
        OnetoManyLayoutUtil.videoLayout(this, item, printWidth, (int) printHeight, printWidth - allMargin * 2, (int) printHeight - allMargin * 2);
        ll_video_area.addView(item.parent);
        TKRoomManager.getInstance().playVideo(item.peerid, item.sf_video, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
    }

    /** Plays a user's sound while they publish it (publish state 1 or 3) and stops it when that drops or isolation keeps it from me. */
    void hear(RoomUser user) {
        // My own sound is never played back to me.
        if (user.peerId.equals(TKRoomManager.getInstance().getMySelf().peerId)) {
            return;
        }
        if ((user.getPublishState() == 1 || user.getPublishState() == 3) && !isolated(user.peerId, user.role, isAudioIsolation)) {
            TKRoomManager.getInstance().playAudio(user.peerId);
        } else {
            TKRoomManager.getInstance().unPlayAudio(user.peerId);
        }
    }

    /** Isolation keeps from a student the other users' audio or video, the teacher's aside. */
    private boolean isolated(String peerId, int role, boolean isolation) {
        RoomUser me = TKRoomManager.getInstance().getMySelf();
        return isolation && me.role == 2 && role != 0 && !peerId.equals(me.peerId);
    }

    /** Another user's shared media, screen or file plays (a media file's sound too, an mp3's only) over the board until the share stops; a paused one stops playing. */
    private void onShare(String kind, String userId, boolean shared, boolean play) {
        // Key into shares and the renderer cache, such as "peerId:screen".
        String id = userId + ":" + kind;
        // My own shares are ignored, as is a repeat notice while shared with an unchanged play
        // state.
        if (userId.equals(TKRoomManager.getInstance().getMySelf().peerId) || shared && Boolean.valueOf(play).equals(shares.get(id))) {
            return;
        }
        // Fetched even when the share stops, so the unPlay calls below get the same cached id.
        SurfaceViewRenderer view = TkVideoViewCatchUtils.getmInstance().getRenderer(this, id);
        if (!shared) {
            shares.remove(id);
        } else {
            shares.put(id, play);
            // A media share that is an mp3 gets no view on the board and is heard only.
            if (!("media".equals(kind) && RoomSession.isPublishMp3)) {
                ((RelativeLayout) findViewById(R.id.rel_wb_container)).addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        TKRoomManager manager = TKRoomManager.getInstance();
        // Sound starts for playing media and files, never for a screen.
        if (play && !"screen".equals(kind)) {
            manager.playAudio(id);
        }
        if ("media".equals(kind) && play) {
            manager.playMedia(userId, view);
        } else if ("media".equals(kind)) {
            manager.unPlayMedia(userId);
        } else if ("screen".equals(kind) && play) {
            manager.playScreen(userId, view);
        } else if ("screen".equals(kind)) {
            manager.unPlayScreen(userId);
        } else if (play) {
            manager.playFile(userId, view);
        } else {
            manager.unPlayFile(userId);
        }
    }

    /**
     * Only removes the view; callers stop the video themselves.
     */
    void hideTile(VideoItemToMany item) {
        ll_video_area.removeView(item.parent);
    }

    /** The full-screen video over a full-screen whiteboard, and each role's first-use guides (first on top) unless their box was ticked. */
    private void initFullScreenAndGuides() {
        RelativeLayout root = findViewById(R.id.rel_parent);
        fullScreenVideo = (RelativeLayout) getLayoutInflater().inflate(R.layout.tk_fullscreen_videoitem, root, false);
        // A 4:3 corner tile a quarter of the screen wide; for a 1280-pixel width that is 320 by
        // 240.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenScale.getScreenWidth() / 4, ScreenScale.getScreenWidth() * 3 / 16);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(fullScreenVideo, lp);
        WhiteBoradManager.getInstance().addOnWhiteBoardChangeListener(wbFullScreen);
        int role = TKRoomManager.getInstance().getMySelf().role;
        // One-to-many is decided by the concrete class, which chooses the guide keys and guide
        // types.
        boolean many = this instanceof OneToManyActivity;
        // The teacher gets three guides, a one-to-many student two, a one-to-one student one, and
        // other roles none.
        if (role == 0) {
            addGuide(root, "courseVideoControlGuide", () -> new VideoControlGuide(this, true, 0));
            addGuide(root, "courseFunctionControlGuide", () -> new FunctionControlGuide(this, true, 0));
            addGuide(root, many ? "isNewGuideManyTeacher" : "isNewGuide", () -> many
                    ? new GuideTeacher(this, 0, isHaiping, 0, toolBarHeight, titleBarView.cb_file_person_media_list.getVisibility() == View.VISIBLE)
                    : new GuideTeacherOneToOne(this, 0, isHaiping, 0, toolBarHeight, mLayoutState, 0));
        } else if (role == 2 && many) {
            addGuide(root, "courseVideoControlGuideStudent", () -> new StudentVideoGuide(this, null, 0, toolBarHeight, false));
            addGuide(root, "handUpGuide", () -> new StudentHandUpGuide(this, 0, toolBarHeight));
        } else if (role == 2) {
            addGuide(root, "isNewGuideStudent", () -> new GuideStudentOneToOne(this, 0, toolBarHeight));
        }
    }

    /**
     * Defers building a guide, so one whose key is already set is never constructed.
     */
    private interface GuideMaker {
        View make();
    }

    private void addGuide(RelativeLayout root, String key, GuideMaker guide) {
        // A key never stored reads as false, so the guide shows.
        if (!SharePreferencesHelper.get(this, key, false)) {
            root.addView(guide.make());
        }
    }

    /** Whiteboard full screen (the room's "FullScreen" or this device's) shows the first other user's video in the corner. */
    private void showFullScreenVideo() {
        RoomUser user = null;
        for (String peerId : videoItems.keySet()) {
            // The loop goes through every tile but keeps only the first peer that is not me.
            if (user == null && !peerId.equals(TKRoomManager.getInstance().getMySelf().peerId)) {
                user = TKRoomManager.getInstance().getUser(peerId);
            }
        }
        FullScreenControlUtil.changeFullSreenSate(fullScreenVideo, user,
                RoomSession.fullScreen || WhiteBoradManager.getInstance().isFullScreen());
        FullScreenControlUtil.changeInBackground(fullScreenVideo, user != null && Tools.isTure(user.properties.get("isInBackGround")),
                user == null ? 2 : user.role);
        // The page bar follows only this device's board state.
        pagesViewTemp.setfull(WhiteBoradManager.getInstance().isFullScreen(), false);
    }

    @Override
    public void showRemindClassEndDialog() {
        // Rounds up to whole minutes: 61 seconds gives 2, 60 gives 1.
        long minutes = (ClassEndUtil.distanceClassEndTime(RoomOperation.serviceTime) + 59) / 60;
        Tools.showDialog(this, R.string.remind, getString(R.string.tk_remind_class_end, minutes), endClass());
    }

    @Override
    public void showClassDissMissDialog() {
        Tools.showDialog(this, R.string.remind, getString(R.string.make_sure_class_dissmiss), endClass());
    }

    private Tools.OnDialogClick endClass() {
        return new Tools.OnDialogClick() {
            @Override
            public void dialog_ok(Dialog dialog) {
                // Ending the class deletes the room's ClassBegin message for everyone; the dialog
                // closes only on OK.
                TKRoomManager.getInstance().delMsg("ClassBegin", "ClassBegin", "__all", new JSONObject().toString());
                dialog.dismiss();
            }
        };
    }

    @Override
    public void onClickStartClass() {
        titleBarView.onStopTime();
    }

    @Override
    public void onClickExitActivity() {
        // Stops only the title-bar clock; classTime keeps running until onDestroy.
        clock.removeCallbacks(tick);
    }

    @Override
    public void onClickNotice() {
    }

    @Override
    public void onClickFileList() {
    }

    @Override
    public void onClickMemberList(boolean isChecked) {
        if (isChecked) {
            memberListPopupWindowUtils.showPopupWindow(titleBarView.cb_member_list, new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Closing the member list unchecks and re-enables its button.
                    titleBarView.cb_member_list.setChecked(false);
                    titleBarView.cb_member_list.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onClickToolCase(boolean isChecked) {
    }

    @Override
    public void onClickSetting(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            SettingPopupWindow.getInstance().setOnDisMissListener(new SettingPopupWindow.OnDisMissListener() {
                @Override
                public void onDisMiss() {
                    // Closing the settings popup unchecks its button.
                    titleBarView.cb_setting.setChecked(false);
                }
            });
            View root = findViewById(R.id.rel_parent);
            SettingPopupWindow.getInstance().showPopupWindow(this, root, buttonView, root, isHaiping);
        }
    }

    @Override
    public void onClickUploadFile(boolean isChecked) {
    }

    @Override
    public void onClickSpeedMode(boolean isChecked) {
        if (isChecked) {
            avIsolationPopupView.show(titleBarView.cb_speed_mode);
        } else {
            avIsolationPopupView.dismiss();
        }
    }

    /** The notes of the page shown, over the page bar. */
    @Override
    public void showRemark() {
        TextView text = new TextView(this);
        text.setBackgroundResource(R.drawable.tk_toolbox_panel_bg);
        text.setTextColor(Color.WHITE);
        text.setText(pptRemark);
        remarkPop = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centered at the bottom and raised by the page bar's height, so it sits above the bar.
        remarkPop.showAtLocation(pagesViewTemp, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, pagesViewTemp.getHeight());
    }

    @Override
    public void hideRemark() {
        if (remarkPop != null) {
            remarkPop.dismiss();
        }
    }

    /** The teacher gets the notes button while the page shown has notes. */
    @Override
    public void changePPtRemark(String remark) {
        pptRemark = remark;
        // remark must not be null, since isEmpty is called on it.
        pagesViewTemp.setVisiblityremark(TKRoomManager.getInstance().getMySelf().role == 0 && !remark.isEmpty());
        // An open popup is updated in place, not rebuilt.
        if (remarkPop != null && remarkPop.isShowing()) {
            ((TextView) remarkPop.getContentView()).setText(remark);
        }
    }

    /** A gift to every student: their "giftnumber" goes up by one for everyone to see. */
    @Override
    public void sendAllGift() {
        for (RoomUser user : TKRoomManager.getInstance().getUsers().values()) {
            if (user.role == 2) {
                Object gifts = user.properties.get("giftnumber");
                // Read through its text form; a missing count starts at 0, so 3 becomes 4 and none
                // becomes 1.
                long count = gifts == null ? 0 : Long.parseLong(String.valueOf(gifts));
                HashMap<String, Object> property = new HashMap<>();
                property.put("giftnumber", count + 1);
                // One property change is sent per student, each to "__all".
                TKRoomManager.getInstance().changeUserProperty(user.peerId, "__all", property);
            }
        }
    }

    @Override
    public void recoveryAll() {
    }

    @Override
    public void onVideoCollection() {
    }

    @Override
    public void setVideoIsolation(boolean isIsolation) {
        isVideoIsolation = isIsolation;
        for (VideoItemToMany item : videoItems.values()) {
            // Passing true asks whether this tile would be hidden under isolation; for a teacher
            // no tile qualifies, so nothing changes.
            if (isolated(item.peerid, item.role, true)) {
                if (isIsolation) {
                    TKRoomManager.getInstance().unPlayVideo(item.peerid);
                } else {
                    // Replays into the tile's own cached renderer.
                    TKRoomManager.getInstance().playVideo(item.peerid, item.sf_video, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                }
            }
        }
    }

    @Override
    public void setAudioIsolation(boolean isIsolation) {
        isAudioIsolation = isIsolation;
        for (RoomUser user : TKRoomManager.getInstance().getUsers().values()) {
            // Re-checks every user, so each one's sound is started or stopped under the new flag.
            hear(user);
        }
    }

    @Override
    protected void onDestroy() {
        // Both loops stop first, so neither runs against views being torn down.
        clock.removeCallbacks(tick);
        clock.removeCallbacks(classTime);
        WhiteBoradManager.getInstance().removeOnWhiteBoardChangeListener(wbFullScreen);
        classFinshPop.dismissDownPopwindow();
        classOverTipsPop.dismissDownPopwindow();
        TeacherRaseHandPopWindowUtil.getInstance().dismiss();
        RaseHandTipPopWindow.getInstance().dismiss();
        LayoutPopupWindow.getInstance().dismiss();
        hideRemark();
        titleBarView.onStopTime();
        // Tile videos are stopped here because the tiles are not removed one by one.
        for (String peerId : videoItems.keySet()) {
            TKRoomManager.getInstance().unPlayVideo(peerId);
        }
        // super last, after everything this class started has been stopped.
        super.onDestroy();
    }
}
