/*
 * Large-class screen built on TKClassRoomActivity's hooks. layOut builds the live view into the
 * video area and places the board, showTile and hideTile put the teacher's video into the live
 * view, and onClassStateChanged starts or ends the live stream. onCreate relies on layOut having
 * run during super.onCreate, since it uses liveView at once, then wires the chat column, live
 * messages, co-editor and observers. onDestroy releases these and leaves the room if still in it.
 */
package com.zalnotra.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmeno.manage.WhiteBoradManager;
import com.talmeno.utils.NotificationCenter;
import com.talmeno.utils.Tools;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;
import com.zalnotra.R;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.TKToast;
import com.zalnotra.ui.dialogFragment.LiveUserListDialog;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.zalnotra.ui.live.TKLiveMsgHandler;
import com.zalnotra.ui.synchronousediting.TKSyncEditView;
import com.zalnotra.ui.view.LargeClassLiveView;
import com.zalnotra.utils.BlackListUtil;
import com.zalnotra.viewutils.BlackListPopupWindow;
import com.zalnotra.viewutils.InputWindowPop;

import org.json.JSONObject;
import org.tkwebrtc.RendererCommon;

import java.util.Map;

/**
 * The large class: only the teacher's video, the live stream with its chat, the live popups and
 * the co-editor; the class being over takes the audience out.
 */
public class LargeClassRoomActivity extends TKClassRoomActivity implements InputWindowPop.InputSelectImageListener {
    public LargeClassLiveView liveView;
    public TKLiveMsgHandler liveMsg;
    public TKSyncEditView syncEdit;
    public InputWindowPop inputWindowPop;
    TextView tv_say_something;
    private ArrayAdapter<String> chatList;
    /** The class clock as the class ended, for the end-of-class summary. */
    private String classTime;
    /** Whether the class began while I was here: only then does its end turn the live view to "over". */
    private boolean begun;
    final BlackListPopupWindow blackListPop = new BlackListPopupWindow(this);
    /**
     * Kept in a field so the same listener instance can be removed in onDestroy; it reads
     * syncEdit, so it is registered only after syncEdit exists.
     */
    private final WhiteBoradManager.OnWhiteBoardChangeListener wbResized = () -> syncEdit.setLocalWebFullScreen();

    /**
     * The live view lays itself out across the classroom (stream, teacher's place, chat column): the video area keeps the
     * classroom's width. The audience has the board below it; the teacher teaches on the board beside his column.
     */
    @Override
    void layOut() {
        super.layOut();
        LinearLayout videos = findViewById(R.id.ll_video_area);
        // The video area spans the width and grows with the live view's height.
        videos.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        videos.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        liveView = new LargeClassLiveView(this);
        videos.addView(liveView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        liveView.setActivity(this, mLayoutState);
        View board = findViewById(R.id.rel_wb_container);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Role 0, the teacher role in the login identities, moves the board into the live view.
        if (TKRoomManager.getInstance().getMySelf().role == 0) {
            ((ViewGroup) board.getParent()).removeView(board);
            lp.addRule(RelativeLayout.RIGHT_OF, R.id.rl_im);
            lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.rl_im);
            liveView.addView(board, lp);
        } else {
            // Everyone else keeps the board in its parent, placed under the video area.
            lp.addRule(RelativeLayout.BELOW, R.id.ll_video_area);
            board.setLayoutParams(lp);
        }
    }

    /** The teacher's tile fills the live view's teacher place. */
    @Override
    void showTile(VideoItemToMany item) {
        ((ViewGroup) liveView.findViewById(R.id.rl_live_teabg)).addView(item.parent, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The tile joins the view tree first, then the peer's video is played into its renderer.
        TKRoomManager.getInstance().playVideo(item.peerid, item.sf_video, RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
    }

    @Override
    void hideTile(VideoItemToMany item) {
        ((ViewGroup) liveView.findViewById(R.id.rl_live_teabg)).removeView(item.parent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent; setImView below hands it to the live view.
        RelativeLayout chat = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tk_layout_large_chat, null);
        tv_say_something = chat.findViewById(R.id.tv_say_something);
        inputWindowPop = new InputWindowPop(this, this);
        tv_say_something.setOnClickListener(v -> {
            if (!BlackListUtil.ISBLACKLISTT && !Tools.isTure(TKRoomManager.getInstance().getMySelf().properties.get("disablechat"))) {
                inputWindowPop.showInputPopupWindow(v);
            }
        });
        // Runs after tv_say_something and inputWindowPop exist, since it passes both.
        onChatRights();
        chatList = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) chat.findViewById(R.id.lv_chat)).setAdapter(chatList);
        liveView.setImView(chat);
        chat.findViewById(R.id.tv_black_list).setVisibility(TKRoomManager.getInstance().getMySelf().role == 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        chat.findViewById(R.id.tv_black_list).setOnClickListener(v -> blackListPop.showPopupWindow(findViewById(R.id.rel_parent)));
        liveMsg = new TKLiveMsgHandler(this, titleBarView.ll_action_bar_item_notice);
        liveMsg.requestOnlineNumber(titleBarView.tv_online_number);
        syncEdit = new TKSyncEditView(this);
        syncEdit.setRootView(findViewById(R.id.wb_container), (RelativeLayout) findViewById(R.id.rel_parent));
        WhiteBoradManager.getInstance().addOnWhiteBoardChangeListener(wbResized);
        // Observers are added after chatList and liveMsg exist, so the handlers find them.
        NotificationCenter.getInstance().addObserver(this, 117);
        NotificationCenter.getInstance().addObserver(this, RoomSession.USER_JOINED_OR_LEFT);
        NotificationCenter.getInstance().addObserver(this, RoomSession.CHAT_RECEIVED);
        // Syncs the live view with the class state at creation.
        onClassStateChanged();
    }

    @Override
    boolean showsVideoOf(RoomUser user) {
        return user.role == 0;
    }

    @Override
    void onClassStateChanged() {
        // classTime holds the title bar value from before the base class handles the change.
        if (!RoomSession.isClassBegin) {
            classTime = titleBarView.getTimeString();
        }
        super.onClassStateChanged();
        // A start plays the live stream and sets begun; a later end turns the live view to over
        // only if begun is set. So opening the screen with no class running and never seeing a
        // start changes nothing.
        if (liveView != null && RoomSession.isClassBegin) {
            begun = true;
            liveView.onPlayLive(RoomInfo.getInstance().getLiveRtmp(), false);
        } else if (liveView != null && begun) {
            liveView.onClassOver(true);
            liveView.onStatus(false);
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        super.didReceivedNotification(id, args);
        // Notification 117 and joins or leaves re-request the online count; only the first
        // matching branch runs.
        if ((id == 117 || id == RoomSession.USER_JOINED_OR_LEFT) && liveMsg != null) {
            liveMsg.requestOnlineNumber(titleBarView.tv_online_number);
        } else if (id == 7 && args.length > 1 && ((RoomUser) args[0]).peerId.equals(TKRoomManager.getInstance().getMySelf().peerId)
                && (((Map<?, ?>) args[1]).containsKey("inblacklist") || ((Map<?, ?>) args[1]).containsKey("disablechat"))) {
            // Notification 7 about my own user, with inblacklist or disablechat among args[1]'s
            // keys, recomputes my chat rights; any other 7 refreshes the blacklist popup instead.
            onChatRights();
        } else if (id == 7) {
            blackListPop.refresh();
        } else if (id == RoomSession.CHAT_RECEIVED) {
            // Appends "nick: msg", e.g. sender nickname N and msg hi give "N: hi"; a null sender
            // gives ": hi".
            chatList.add((args[0] == null ? "" : ((RoomUser) args[0]).nickName) + ": " + ((JSONObject) args[1]).optString("msg"));
        }
    }

    /** The chat hint and the blacklist flag follow my own inblacklist and disablechat. */
    private void onChatRights() {
        // Reads my inblacklist property and hands it, with the hint view and input popup, to
        // BlackListUtil.
        BlackListUtil.setBlackList(this, Tools.isTure(TKRoomManager.getInstance().getMySelf().properties.get("inblacklist")),
                tv_say_something, inputWindowPop);
    }

    @Override
    public void onClickNotice() {
        liveMsg.showNotice();
    }

    /** The large class's member list is the live user list; the title bar button only opens it. */
    @Override
    public void onClickMemberList(boolean isChecked) {
        if (isChecked) {
            // The checkbox is reset at once, so the button works as a one-shot opener rather than
            // a toggle.
            titleBarView.cb_member_list.setChecked(false);
            titleBarView.cb_member_list.setEnabled(true);
            // Skipped when the dialog is already added, so a second tap does not add the same
            // fragment twice.
            if (!LiveUserListDialog.getInstance().isAdded()) {
                LiveUserListDialog.getInstance().show(getSupportFragmentManager(), LiveUserListDialog.class.getName());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The live stream resumes after the base class resumes, and pauses before it pauses.
        liveView.onResumeLive();
    }

    @Override
    protected void onPause() {
        liveView.onPauseLive();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the live view, popup, message handler, board listener and co-editor before the
        // room is left and the base class is destroyed.
        liveView.onRelease();
        blackListPop.dismiss();
        liveMsg.onDestroy();
        WhiteBoradManager.getInstance().removeOnWhiteBoardChangeListener(wbResized);
        syncEdit.onDestroy();
        // Leaves only while still in the room, so a room already left is not left twice.
        if (RoomSession.isInRoom) {
            TKRoomManager.getInstance().leaveRoom();
        }
        super.onDestroy();
    }

    public void acceptSignalingClassOver() {
        // classTime, captured when the class stopped being begun, goes to the summary as roomTime.
        TKToast.showToast(this, R.string.tk_class_over);
        // as WarmFieldVideoActivity: the summary opens (and reads the room) before this classroom, going, leaves the room
        startActivity(new Intent(this, TKEndClassActivity.class).putExtra("roomTime", classTime));
        finish();
    }
}
