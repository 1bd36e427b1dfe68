/*
 * Shows a draggable popup with network statistics for the local user and for the other peers in a
 * room, and refreshes them while it is open. showPopupWindow builds a fresh PopupWindow, sizes it
 * from the root view and places it there, then builds one UpAndDownNetWorkBean row per peer and
 * asks TKRoomManager for stream status. setUpData merges the upstream JSON and
 * RoomSession.downListData into those rows by peer id, then writes the text fields. The first
 * setUpData after a show or reset also builds the list adapter and starts a 2-second timer. Each
 * timer tick sets changeMySelfData, so later setUpData calls only refresh the labels.
 */
package com.zalnotra.toolcase;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnotra.room.RoomControler;
import com.zalnotra.R;
import com.zalnotra.adapter.NetworkStatusAdapter;
import com.zalnotra.entity.DownNetWorkBean;
import com.zalnotra.entity.UpAndDownNetWorkBean;
import com.zalnotra.entity.UpNetWorkBean;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.MovePopupwindowTouchListener;
import com.zalnotra.tools.PopupWindowTools;
import com.zalnotra.ui.holder.VideoItemToMany;
import com.zalnotra.viewutils.NetworkListView;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NetworkStatusPopupWindow implements View.OnClickListener,View.OnTouchListener, MovePopupwindowTouchListener.onMoveListener {

    private PopupWindow popupWindow;
    private View contentView, mRootView;
    private Activity mActivity;
    private ImageView network_close;
    private TextView tv_up_network, tv_down_network, tv_my_network_status_roomid, tv_up_packet_loss_rate, tv_up_network_delay, tv_down_packet_loss_rate, tv_down_network_delay, tv_no_students_on_stage, tv_reset;
    private LinearLayout ll_other_network_status;
    private ScrollView sv_network_status;
    private NetworkListView rv_other_network_status;
    private boolean isShow = false;
    /**
     * Cleared by showPopupWindow and by the reset button, and set by every timer tick. While it is
     * false, the next setUpData rebuilds the adapter and restarts the timer.
     */
    private boolean changeMySelfData = false;
    private boolean inCountDownTimer = false;
    /**
     * One row per peer, keyed by peer id. initUpAndDownNetWorkBeans rebuilds the rows, and
     * setUpData overwrites their up and down figures in place.
     */
    List<UpAndDownNetWorkBean> upAndDownNetWorkBeans = new ArrayList<>();
    private List<DownNetWorkBean> downListData;
    private JSONObject upJsonObject;
    private double movieY ,moveX;
    private boolean isHaiping;
    private MovePopupwindowTouchListener movePopupwindowTouchListener;
    private int offsetX, offsetY;
    private NetworkStatusAdapter networkStatusAdapter;

    /**
     * volatile, so the double-checked locking in getInstance never hands out a half-built object.
     * resetInstance sets it back to null, so the next getInstance creates a new window object.
     */
    private static volatile NetworkStatusPopupWindow instance;

    private NetworkStatusPopupWindow() {
        // The constructor refuses a second object while one is registered, even through
        // reflection.
        if (instance != null) {
            throw new RuntimeException("instance is exist!");
        }

    }

    public static NetworkStatusPopupWindow getInstance() {
        if (instance == null) {
            synchronized (NetworkStatusPopupWindow.class) {
                if (instance == null) {
                    instance = new NetworkStatusPopupWindow();
                }
            }
        }
        return instance;
    }

    /**
     * Expects setViewAndActivity to have supplied mActivity, because inflation and the room-id
     * string both need it. It inflates a new view on every call, but creates a PopupWindow only
     * when none is held.
     */
    public void initPopupWindow() {
        //初始化view
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.network_status_dialog_fragment, null);
        if (popupWindow == null) {
            popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //透明背景
        popupWindow.setOutsideTouchable(false); //传false,点击外部点不消失
        popupWindow.setTouchable(true);
        contentView.setTag("TOOLS_DATIQI");

        //移动弹框
        if (movePopupwindowTouchListener == null) {
            // The drag listener is created once and kept across shows. showPopupWindow later
            // points it at each new PopupWindow with setPopupWindow.
            movePopupwindowTouchListener = new MovePopupwindowTouchListener(popupWindow, mActivity);

            movePopupwindowTouchListener.setOnMoveListener(this);

            movePopupwindowTouchListener.setType(1);
        }

        // Touches on the content view go to the drag listener, so dragging the panel moves the
        // window.
        contentView.setOnTouchListener(movePopupwindowTouchListener);

        //初始化一些控件
        network_close = contentView.findViewById(R.id.network_close);
        tv_up_network = contentView.findViewById(R.id.tv_up_network);
        tv_down_network = contentView.findViewById(R.id.tv_down_network);
        tv_my_network_status_roomid = contentView.findViewById(R.id.tv_my_network_status_roomid);
        tv_up_packet_loss_rate = contentView.findViewById(R.id.tv_up_packet_loss_rate);
        tv_down_packet_loss_rate = contentView.findViewById(R.id.tv_down_packet_loss_rate);
        tv_down_network_delay = contentView.findViewById(R.id.tv_down_network_delay);
        tv_up_network_delay = contentView.findViewById(R.id.tv_up_network_delay);
        ll_other_network_status = contentView.findViewById(R.id.ll_other_network_status);
        rv_other_network_status = contentView.findViewById(R.id.rv_other_network_status);
        tv_no_students_on_stage = contentView.findViewById(R.id.tv_no_students_on_stage);
        sv_network_status = contentView.findViewById(R.id.sv_network_status);
        tv_reset = contentView.findViewById(R.id.tv_reset);

        // The room-id label is set once here from RoomInfo and is not refreshed while the popup is
        // open.
        tv_my_network_status_roomid.setText(mActivity.getResources().getString(R.string.room_id) + RoomInfo.getInstance().getSerial());

        network_close.setOnClickListener(this);
        tv_reset.setOnClickListener(this);

    }

    /**
     * The row list always holds the local user, so a size of 0 or 1 means no other peer and shows
     * the empty label. Otherwise the scroll view returns to the top and a new adapter is bound to
     * the current rows.
     */
    private void initData(List<UpAndDownNetWorkBean> networkBeans) {
        if (networkBeans.size() <= 1) {
            rv_other_network_status.setVisibility(View.GONE);
            tv_no_students_on_stage.setVisibility(View.VISIBLE);
        } else {
            tv_no_students_on_stage.setVisibility(View.GONE);
            rv_other_network_status.setVisibility(View.VISIBLE);
            sv_network_status.scrollTo(0,0);
            if (networkStatusAdapter != null) {
                networkStatusAdapter = null;
            }
            networkStatusAdapter = new NetworkStatusAdapter(mActivity, networkBeans);
            rv_other_network_status.setAdapter(networkStatusAdapter);
        }
    }

    public void setViewAndActivity(View view, Activity activity) {
        this.mRootView = view;
        this.mActivity = activity;
    }

    /**
     * Runs in two passes. It first copies the up and down stats onto the matching rows, then sums
     * them for display. Rows whose peer id is in neither source keep their zero values. The
     * one-element arrays only hold running sums for the loop below.
     */
    public void setUpData(JSONObject object) {
        upJsonObject = object;
        final long[] mDownBitsPerSecond = {0};
        final long[] mDownTotalPackets = {0};
        final long[] mDownPacketsLost = {0};
        final long[] mDownCurrentDelay = {0};//当前延迟的总和

        //填充上行数据
        if (upJsonObject != null) {
            // Upstream stats are parsed only when the JSON text contains "videoWidth". Otherwise
            // the rows keep their earlier up values.
            if (upJsonObject.toString().contains("videoWidth")) {
                List<UpNetWorkBean> upNetWorkBeanList = UpNetWorkBean.handleUpData(upJsonObject.toString());
                for (int i = 0; i < upAndDownNetWorkBeans.size(); i++) {
                    for (int j = 0; j < upNetWorkBeanList.size(); j++) {
                        UpNetWorkBean netWorkBean = upNetWorkBeanList.get(j);
                        if (upAndDownNetWorkBeans.get(i).getPeerId().equals(netWorkBean.getPeerId())) {
                            upAndDownNetWorkBeans.get(i).setUpBitsPerSecond(netWorkBean.getBitsPerSecond());
                            upAndDownNetWorkBeans.get(i).setUpPacketsLost(netWorkBean.getPacketsLost());
                            upAndDownNetWorkBeans.get(i).setUpTotalPackets(netWorkBean.getTotalPackets());
                            upAndDownNetWorkBeans.get(i).setUpTurrentDelay(netWorkBean.getCurrentDelay());
                        }

                    }
                }
            }
        }

        downListData = RoomSession.downListData;

        if (downListData != null && downListData.size() != 0) {
            for (int i = 0; i < upAndDownNetWorkBeans.size(); i++) {
                for (int j = 0; j < downListData.size(); j++) {
                    DownNetWorkBean downNetWorkBean = downListData.get(j);
                    if (upAndDownNetWorkBeans.get(i).getPeerId().equals(downNetWorkBean.getPeerId())) {
                        upAndDownNetWorkBeans.get(i).setDownCurrentDelay(downNetWorkBean.getCurrentDelay());
                        upAndDownNetWorkBeans.get(i).setDownBitsPerSecond(downNetWorkBean.getBitsPerSecond());
                        upAndDownNetWorkBeans.get(i).setDownPacketsLost(downNetWorkBean.getPacketsLost());
                        upAndDownNetWorkBeans.get(i).setDownTotalPackets(downNetWorkBean.getTotalPackets());
                    }
                }
            }
        }
        // The local user's row fills the upstream labels. Every other row adds to the download
        // totals, and the bitrate label is rewritten with the running sum after each row.
        for (int i = 0; i < upAndDownNetWorkBeans.size(); i++) {
            if (TKRoomManager.getInstance().getMySelf().peerId.equals(upAndDownNetWorkBeans.get(i).getPeerId())) {
                tv_up_network.setText(bit2kbps(upAndDownNetWorkBeans.get(i).getUpBitsPerSecond()));
                // Rates come from the string totals via packetsLost. For example, 200 total and 7
                // lost gives 0.035, which rounds to 0.04, so the label shows "4%".
                tv_up_packet_loss_rate.setText(packetsLost(Long.parseLong(upAndDownNetWorkBeans.get(i).getUpTotalPackets()), Long.parseLong(upAndDownNetWorkBeans.get(i).getUpPacketsLost())));
                // A positive delay is shown as its stored string; zero or negative shows "0ms".
                // Integer.parseInt throws if the string is not an integer.
                tv_up_network_delay.setText(Integer.parseInt(upAndDownNetWorkBeans.get(i).getUpTurrentDelay()) > 0 ? upAndDownNetWorkBeans.get(i).getUpTurrentDelay() : "0ms");
            } else {
                mDownCurrentDelay[0] += upAndDownNetWorkBeans.get(i).getDownCurrentDelay();
                mDownBitsPerSecond[0] += upAndDownNetWorkBeans.get(i).getDownBitsPerSecond();
                tv_down_network.setText(bit2kbps(mDownBitsPerSecond[0] + ""));
                mDownTotalPackets[0] += upAndDownNetWorkBeans.get(i).getDownTotalPackets();
                mDownPacketsLost[0] += upAndDownNetWorkBeans.get(i).getDownPacketsLost();
            }
        }
        if (upAndDownNetWorkBeans.size() > 1) {
            // The summed delay is divided by the row count minus one, the one being the local
            // user's row. With 3 rows and a sum of 120 this gives 60ms.
            int currentDelay = (int) (mDownCurrentDelay[0] / (upAndDownNetWorkBeans.size() - 1));
            if (currentDelay > 0) {
                tv_down_network_delay.setText(currentDelay + "ms");
            } else {
                tv_down_network_delay.setText("0ms");
            }
            tv_down_packet_loss_rate.setText(packetsLost(mDownTotalPackets[0], mDownPacketsLost[0]));
        }
        if (tv_down_network_delay != null) {
            // Any download label still empty, for example when the local user is the only row, is
            // reset to zero text. This keeps the three labels consistent.
            if (tv_down_network_delay.getText().toString().isEmpty() || tv_down_network.getText().toString().isEmpty() || tv_down_packet_loss_rate.getText().toString().isEmpty()) {
                tv_down_network_delay.setText("0ms");
                tv_down_network.setText("0kbps");
                tv_down_packet_loss_rate.setText("0%");
            }
        }


        if (!changeMySelfData) {
            initData(upAndDownNetWorkBeans);
            countDownTimer.start();
        }
    }

    /**
     * Does nothing until setViewAndActivity has supplied both the root view and the activity. Any
     * existing popup is dismissed and dropped, so each show starts with a new window and new
     * views.
     */
    public void showPopupWindow() {
        if (mRootView == null || mActivity == null) {
            return;
        }
        isShow = true;
        contentView = null;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        initPopupWindow();
        getPlatformMemberList();//获取所有用户列表

        // Integer division runs first, so a root 1000 px high gives 1000/10*9 = 900. A root 1400
        // px wide gives 1400/7*5 = 1000.
        popupWindow.setHeight(mRootView.getMeasuredHeight() / 10 * 9);

        popupWindow.setWidth(mRootView.getMeasuredWidth() / 7 * 5);

        // The kept drag listener must be bound to the new window and root view, or dragging would
        // act on the window dismissed above.
        movePopupwindowTouchListener.setPopupWindow(popupWindow, mActivity);
        movePopupwindowTouchListener.setView(mRootView);

        int[] outLocation = new int[2];

        mRootView.getLocationOnScreen(outLocation); //获取在整个屏幕内的绝对坐标,注意这个值是要从屏幕顶端算起，也就是包括了通知栏的高度

        int xOffset = outLocation[0];
        int yOffset = outLocation[1];

        int parentH = mRootView.getMeasuredHeight();
        int parentW = mRootView.getMeasuredWidth();

        // The window is centred horizontally and placed a quarter of the spare height down. With
        // the sizes above, this gives 200 and 25, added to the root's screen position.
        int xOff = (parentW - popupWindow.getWidth()) / 2;
        int yOff = (parentH - popupWindow.getHeight()) / 4;

        if (mActivity != null && !mActivity.isFinishing())
            popupWindow.showAtLocation(mRootView, Gravity.NO_GRAVITY, xOffset + xOff, yOffset + yOff); //显示PopupWindow

        // Rows are rebuilt after the window is shown. The stats request and the flag reset come
        // after that, so the next setUpData fills the new rows and rebuilds the list.
        initUpAndDownNetWorkBeans();
        TKRoomManager.getInstance().getStreamStatus(null);
        changeMySelfData = false;
    }

    /**
     * 初始化接口之间互转的数据
     */
    private void initUpAndDownNetWorkBeans() {
        // Clearing in place keeps the same list object that any bound adapter was given.
        if (upAndDownNetWorkBeans != null && upAndDownNetWorkBeans.size() != 0) {
            upAndDownNetWorkBeans.clear();
        }
        //仅显示老师时只初始化老师和学生台上的名字其他学生未上台不显示在其他流的列表中
        if (RoomControler.isOnlyShowTeachersAndVideos()) {
            // In this mode, a user with role 2 sees users with role 0, plus themselves if they
            // appear in the member list. Other role-2 users are left out unless they are added by
            // the moved-video loop below.
            if (TKRoomManager.getInstance().getMySelf().role == 2) {
                for (int i = 0; i < getPlatformMemberList().size(); i++) {
                    RoomUser user = getPlatformMemberList().get(i);
                    if (user.role == 0) {
                        upAndDownNetWorkBeans.add(new UpAndDownNetWorkBean(getPlatformMemberList().get(i).peerId, getPlatformMemberList().get(i).nickName, "0", "0", "0", "0", 0, 0, 0, 0));
                    } else {
                        if (user.role == 2 && user.peerId.equals(TKRoomManager.getInstance().getMySelf().peerId)) {
                            upAndDownNetWorkBeans.add(new UpAndDownNetWorkBean(getPlatformMemberList().get(i).peerId, getPlatformMemberList().get(i).nickName, "0", "0", "0", "0", 0, 0, 0, 0));
                        }
                    }
                }

                //添加移动的视频窗口到流的添加列表上
                if (ToolCaseMgr.getInstance().getMovedVideoItems() != null && ToolCaseMgr.getInstance().getMovedVideoItems().size() != 0) {
                    ArrayList<VideoItemToMany> videoItemToManies = ToolCaseMgr.getInstance().getMovedVideoItems();
                    for (int i = 0; i < videoItemToManies.size(); i++) {
                        // A moved video window adds a row when it is not the local user, its role
                        // is not 0 and its state is Move. The nickname is looked up from its peer
                        // id.
                        if (!videoItemToManies.get(i).getPeerid().equals(TKRoomManager.getInstance().getMySelf().peerId)) {
                            if (videoItemToManies.get(i).role != 0 && videoItemToManies.get(i).videoState == VideoItemToMany.VideoState.Move) {
                                upAndDownNetWorkBeans.add(new UpAndDownNetWorkBean(videoItemToManies.get(i).getPeerid(),
                                        UpAndDownNetWorkBean.getNickNameToPeerId(videoItemToManies.get(i).getPeerid()),
                                        "0", "0", "0", "0", 0, 0, 0, 0));
                            }
                        }
                    }

                }
            } else {
                for (int i = 0; i < getPlatformMemberList().size(); i++) {
                    upAndDownNetWorkBeans.add(new UpAndDownNetWorkBean(getPlatformMemberList().get(i).peerId, getPlatformMemberList().get(i).nickName, "0", "0", "0", "0", 0, 0, 0, 0));
                }
            }
        } else {
            for (int i = 0; i < getPlatformMemberList().size(); i++) {
                upAndDownNetWorkBeans.add(new UpAndDownNetWorkBean(getPlatformMemberList().get(i).peerId, getPlatformMemberList().get(i).nickName, "0", "0", "0", "0", 0, 0, 0, 0));
            }
        }

        // getPlatformMemberList leaves out users whose publish state is 0 or 5. The local user is
        // added here in that case, so they always have a row for the upstream labels.
        if (TKRoomManager.getInstance().getMySelf().publishState == 0 || TKRoomManager.getInstance().getMySelf().publishState == 5) {
            upAndDownNetWorkBeans.add(new UpAndDownNetWorkBean(TKRoomManager.getInstance().getMySelf().peerId, TKRoomManager.getInstance().getMySelf().nickName, "0", "0", "0", "0", 0, 0, 0, 0));
        }

    }

    public void resetInstance() {
        instance = null;
    }

    /**
     * resetInstance runs only while the window is showing. The timer is cancelled either way.
     */
    public void dismissPop() {
        if (null != popupWindow && popupWindow.isShowing()) {
            resetInstance();
            popupWindow.dismiss();
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public boolean isShowing() {
        if (popupWindow != null) {
            return popupWindow.isShowing();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.network_close) {
            dismissPop();
        } else if (v.getId() == R.id.tv_reset) {
            // Reset stops the timer and rebuilds the rows. It then clears the flag before
            // requesting status, so the next setUpData rebuilds the list and restarts the timer.
            countDownTimer.cancel();
            initUpAndDownNetWorkBeans();
            changeMySelfData = false;
            TKRoomManager.getInstance().getStreamStatus(null);
        }
    }

    @Override
    public void onMove(int x, int y) {
        // Holds the last drag offset reported by the move listener.
        this.offsetX = x;
        this.offsetY = y;
    }

    /**
     * 界面旋转时popupWindow动态旋转移动
     *
     * @param mRootView
     * @param x
     * @param y
     * @param isHaiping
     */
    public void movePopupWindow(View mRootView, double x, double y, boolean isHaiping) {
        // The arguments are stored on this object, and the actual repositioning is done by
        // PopupWindowTools.
        this.mRootView=mRootView;
        this.moveX = x;
        this.movieY = y;
        this.isHaiping = isHaiping;
        PopupWindowTools.movePopupWindow(popupWindow, mRootView, x, y, isHaiping);

    }

    /**
     * Returns lost/total rounded half-up to two decimals and shown as a whole percent. It returns
     * "0%" when either count is zero or negative, which also avoids dividing by zero.
     */
    public static String packetsLost(long total, long lost) {
        String result = "0%";
        if (total > 0 && lost > 0) {
            BigDecimal numA = new BigDecimal(Double.toString(total));
            BigDecimal numB = new BigDecimal(Double.toString(lost));
            double num = numB.divide(numA, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
            result = (int) (num * 100) + "%";
        }
        return result;
    }

    /**
     * Divides by 1024 and rounds half-up to a whole number, returning 0 for zero or negative
     * input. For example, 524288 gives 512.0.
     */
    public static double packetsLost(long total) {
        double result = 0;
        if (total > 0) {
            BigDecimal numA = new BigDecimal(Double.toString(total));
            BigDecimal bit = new BigDecimal(Double.toString(1024));
            result = numA.divide(bit, 0, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        return result;
    }

    public static String bit2kbps(String str) {
        // The double is joined as text, so "524288" becomes "512.0kbps". Long.parseLong throws on
        // a string that is not a number.
        return packetsLost(Long.parseLong(str)) + "kbps";
    }

    /**
     * A new list is built from the room's user map on every call. It keeps users whose publish
     * state is neither 0 nor 5.
     */
    private List<RoomUser> getPlatformMemberList() {
        List<RoomUser> userList = new ArrayList<>();
        ArrayList<RoomUser> newUserList = new ArrayList<>();
        for (RoomUser item : TKRoomManager.getInstance().getUsers().values()) {
            userList.add(item);
        }
        for (int j = 0; j < userList.size(); j++) {
            RoomUser mRoomUser = userList.get(j);
            if (mRoomUser.getPublishState() != 0 && mRoomUser.getPublishState() != 5) {
                newUserList.add(mRoomUser);
            }
        }
        return newUserList;

    }
    /**
     * Keeps only users whose publish state is 1 or 3, and builds a new list on every call.
     */
    public static List<RoomUser> getHaveAudioMemberList() {
        List<RoomUser> userList = new ArrayList<>();
        ArrayList<RoomUser> newUserList = new ArrayList<>();
        for (RoomUser item : TKRoomManager.getInstance().getUsers().values()) {
            userList.add(item);
        }
        for (int j = 0; j < userList.size(); j++) {
            RoomUser mRoomUser = userList.get(j);
            if (mRoomUser.getPublishState() ==1|| mRoomUser.getPublishState() == 3) {
                newUserList.add(mRoomUser);
            }
        }
        return newUserList;
    }


    // 每2秒获取一次自己的流状态
    CountDownTimer countDownTimer = new CountDownTimer(1214752192L, 2000L) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick requests status for the local peer only. Setting the flag keeps the
            // setUpData calls that follow from rebuilding the adapter or restarting the timer.
            String[] peerIds = new String[]{TKRoomManager.getInstance().getMySelf().peerId};
            TKRoomManager.getInstance().getStreamStatus(peerIds);
            changeMySelfData = true;
        }

        @Override
        public void onFinish() {
            // Cancelling on finish leaves the timer stopped until setUpData starts it again.
            countDownTimer.cancel();
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch event passed to this listener is consumed.
        return true;
    }

}
