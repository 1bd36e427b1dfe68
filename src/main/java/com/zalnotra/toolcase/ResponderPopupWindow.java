/*
 * Shows a draggable, single-instance popup that runs a timed rush-to-answer round and mirrors that
 * round to other room members through TKRoomManager messages. initPopupWindow inflates and wires
 * the views. showPopupWindow sizes the popup and centers it over a parent view, and setVisibility
 * hides or restores it while keeping its last percent position and drag offset. A round starts in
 * readyRushAnswer, where a one-second Handler chain in startDownTime counts 3, 2, 1, switches to
 * rushAnswering, then counts 5 down to 1 and ends in noBodyRushAnswer, unless someOneRushAnswer
 * stops it first. Most branches depend on the local user's role number, which is read fresh from
 * TKRoomManager each time.
 */
package com.zalnotra.toolcase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talmeno.utils.TKLog;
import com.zalnotra.R;
import com.zalnotra.interfaces.ShowingPopupWindowInterface;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.MovePopupwindowTouchListener;
import com.zalnotra.tools.PopupWindowTools;
import com.velmeren.room.TKRoomManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives clicks on the close image and on the main button, and receives drag offsets from
 * MovePopupwindowTouchListener through onMove.
 */
public class ResponderPopupWindow implements View.OnClickListener, MovePopupwindowTouchListener.onMoveListener {

    /**
     * Created once by initPopupWindow and reused afterwards; later calls to initPopupWindow only
     * replace its content view.
     */
    private PopupWindow popupWindow;
    private View rootView;
    /**
     * showPopupWindow inflates this again when it is null or was built with a Context other than
     * mActivity.
     */
    public View contentView;
    /**
     * Used for inflating and for every string lookup, so it must be set through setmActivity
     * before the first show.
     */
    private Context mActivity;
    /**
     * True from showPopupWindow until dismiss. setVisibility(GONE) leaves it set, so a later
     * VISIBLE can restore the popup, and the countdown chain keeps running while the popup is
     * hidden.
     */
    private boolean isShow = false;
    /**
     * Last drag offset reported through onMove, applied again when setVisibility re-shows the
     * popup.
     */
    private int offsetX, offsetY;
    /**
     * Last percent position passed to movePopupWindow; setVisibility(VISIBLE) replays it when
     * either value is non-zero.
     */
    private double moveX, movieY;
    private boolean isHaiping;
    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a partly
     * built object.
     */
    private static volatile ResponderPopupWindow instance;

    /**
     * Throws if an instance already exists, so no second object can be made while the static one
     * is set; resetInstance has to clear it first.
     */
    private ResponderPopupWindow()
    {
        if(instance != null){
            throw new RuntimeException("instance is exist!");
        }
    }

    /**
     * Called by the drag listener; the offsets are only stored here and are used later by
     * setVisibility.
     */
    @Override
    public void onMove(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Only clears the static reference; the old object's popup and its pending Handler callbacks
     * are left as they are, and the next getInstance builds a new object.
     */
    public void resetInstance()
    {
        instance = null;
    }

    /**
     * The Handlers are field initialisers, so the first call has to come from a thread that has a
     * Looper.
     */
    public static ResponderPopupWindow getInstance() {
        if (instance == null) {
            synchronized (ResponderPopupWindow.class) {
                if (instance == null) {
                    instance = new ResponderPopupWindow();
                }
            }
        }
        return instance;
    }

    public void setmActivity(Context activity){
        mActivity = activity;
    }

    /**
     * 初始化
     */
    private ImageView responder_img_close;
    private TextView tvRespondsTop;
    private TextView tvRespondsBottom;
    private TextView tvSomeoneRushAnswer;
    private TextView responder_tv_btn;
    private MovePopupwindowTouchListener movePopupwindowTouchListener;
    private ShowingPopupWindowInterface showingPopupWindowInterface;
    private LinearLayout llSomeoneRushAnswer;
    TextView tv_time;
    ImageView iv_answer_status;
    private TextView tv_desc;
    /**
     * Returns at once while the popup is showing, so views already on screen are never replaced.
     * Otherwise it inflates the layout again, rebinds every view field and resets the views for
     * the current role.
     */
    public void initPopupWindow() {

        TKLog.d("QIANGDAQI","initPopupWindow");

        if (popupWindow != null && popupWindow.isShowing()){
            return;
        }

        contentView = LayoutInflater.from(mActivity).inflate(R.layout.tk_layout_tools_responder, null);

        responder_img_close = contentView.findViewById(R.id.responder_img_close);
        tvRespondsTop = contentView.findViewById(R.id.tv_responds_top);
        tvRespondsBottom = contentView.findViewById(R.id.tv_responds_bottom);
        tvSomeoneRushAnswer = contentView.findViewById(R.id.tv_someone_rush_answer);
        responder_tv_btn = contentView.findViewById(R.id.responder_tv_btn);
        tv_time = contentView.findViewById(R.id.tv_time);
        iv_answer_status = contentView.findViewById(R.id.iv_answer_status);
        llSomeoneRushAnswer = contentView.findViewById(R.id.ll_someone_rush_answer);
        tv_desc = contentView.findViewById(R.id.tv_desc);
        responder_img_close.setOnClickListener(this);
        responder_tv_btn.setOnClickListener(this);
        // Taken from the layout here, but dolayout overwrites it on each show with a size scaled
        // to the popup.
        defaultTimeSize = tv_time.getTextSize();

        initAnswerStatus();

        // Role 4 never sees the close image; initAnswerStatus hides it for that role as well.
        if(TKRoomManager.getInstance().getMySelf().role == 4){
            responder_img_close.setVisibility(View.GONE);
        }

        // The PopupWindow object outlives later inits, so the drag listener created below stays
        // bound to it.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(true);
        contentView.setTag(4);

        // The drag listener is created once, and only for roles other than 2; role 2 gets no touch
        // listener, so it cannot drag the popup.
        if(movePopupwindowTouchListener == null && TKRoomManager.getInstance().getMySelf().role != 2){
            movePopupwindowTouchListener = new MovePopupwindowTouchListener(popupWindow,mActivity);
            movePopupwindowTouchListener.setOnMoveListener(this);
        }
        if(TKRoomManager.getInstance().getMySelf().role != 2){
            contentView.setOnTouchListener(movePopupwindowTouchListener);
        }

        // Every dismissal, including the hide done by setVisibility(GONE), tells ToolsPopupWindow
        // to reset its responder button.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ToolsPopupWindow.getInstance().setResponderBtnReset();
            }
        });
    }

    /**
     * GONE dismisses the popup but does not clear isShow. VISIBLE shows it again only when a root
     * view is known and the popup had been shown before, then replays the stored percent move and
     * after that the drag offset.
     */
    public void setVisibility(int visibility) {
        TKLog.d("QIANGDAQI","setVisibility:"+visibility);
        if (popupWindow != null) {
            if (visibility == View.GONE) {
                popupWindow.dismiss();
                popupWindow.setTouchable(false);
            } else if (visibility == View.VISIBLE) {
                if(rootView!=null&&isShow){
                    showPopupWindow(rootView);
                    if(moveX!=0||movieY!=0){
                        movePopupWindow(rootView, moveX, movieY, isHaiping);
                    }
                    if(offsetX!=0||offsetY!=0){
                        PopupWindowTools.movePopupWindow(popupWindow,offsetX,offsetY);
                    }
                }
                popupWindow.setTouchable(true);
            }
            // The touchable change takes effect on the popup only through this update.
            popupWindow.update();
        }
    }

    /**
     * 显示popupWindow
     *
     * @param view 父布局，用来定位popupWindow的位置
     */
    public void showPopupWindow(View view) {
        // Set before the early return, so a call made while the popup is already showing still
        // marks it as wanted.
        isShow = true;
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }

        TKLog.d("QIANGDAQI","showPopupWindow");
        // Inflates again when the Activity passed to setmActivity has changed since the last
        // inflate.
        if (contentView == null || contentView.getContext() != mActivity)
            initPopupWindow();
        rootView = view;
        // Depends on initPopupWindow having created the drag listener under the same role
        // condition.
        if(TKRoomManager.getInstance().getMySelf().role != 2){
            movePopupwindowTouchListener.setView(view.getRootView());
        }

        if(TKRoomManager.getInstance().getMySelf().role == 4){
            responder_img_close.setEnabled(false);
            responder_tv_btn.setEnabled(false);
            responder_tv_btn.setVisibility(View.GONE);
        }
        if (showingPopupWindowInterface != null) {
            showingPopupWindowInterface.popupWindowShowing(4);
        }

        // Square popup, three fifths of the parent's height. The division is on integers, so a
        // height of 1002 gives 200 * 3 = 600 pixels, the same as a height of 1000.
        popupWindow.setWidth((view.getMeasuredHeight() / 5) * 3);
        popupWindow.setHeight((view.getMeasuredHeight() / 5) * 3);
        dolayout(view.getMeasuredHeight() / 5 * 3);

        int xy[] = new int[2];
        view.getLocationOnScreen(xy);
        int screen_offsetX = xy[0];
        int screen_offsetY = xy[1];
        // Centers the popup over the parent. For a 1600x1000 view at screen position (0, 100), the
        // popup is 600x600 and lands at x = 0 + 1000/2 = 500 and y = 100 + 400/2 = 300.
        int offsetX = view.getMeasuredWidth() - popupWindow.getWidth();
        int offsetY = view.getMeasuredHeight() - popupWindow.getHeight();
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, screen_offsetX + (offsetX / 2), screen_offsetY + (offsetY / 2));
        // For a layoutState above 1 other than 5 or 6, the popup is hidden right after it appears,
        // but isShow stays true, so setVisibility(VISIBLE) can bring it back.
        if (LayoutPopupWindow.getInstance().layoutState >1&&
                LayoutPopupWindow.getInstance().layoutState!=5&&
                LayoutPopupWindow.getInstance().layoutState!=6) {
            instance.setVisibility(View.GONE);
        }
    }

    public void setRootView(View view){
        rootView = view;
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Stores the view and the percentages so setVisibility can put the popup back in the same
     * place after a hide.
     */
    public void movePopupWindow(View view, double percentLeft, double percentTop, boolean isHaiping) {

        rootView = view;
        moveX = percentLeft;
        movieY = percentTop;
        this.isHaiping = isHaiping;

        PopupWindowTools.movePopupWindow(popupWindow, view, percentLeft, percentTop, isHaiping);

    }

    /**
     * Each coordinate is a float in [0, 1) from a new Random and is passed as percentLeft and
     * percentTop.
     */
    public void setRandom(){
        Random r = new Random();
        float xRandom = r.nextFloat();
        float yRandom = r.nextFloat();
        movePopupWindow(rootView, xRandom, yRandom, false);
    }

    /**
     * 判断角色
     */
    public void isRole(boolean isShow, boolean isBegin, long ts) {
            // When a round begins, roles 2 and 4 reset the countdown to 3 and start the ready
            // phase.
            if(isBegin){
                if (TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 4) {
                    long timeNow = System.currentTimeMillis() / 1000;
                    int diffT = (int) (System.currentTimeMillis() - ts * 1000);
                    Log.d("ResponderPopupWindow","ts: "+ts+" diffT:"+diffT);
                    downTime = 3;
                    readyRushAnswer();
                }
                // Roles 4 and -1 cannot close the popup or press the button during the round.
                if (TKRoomManager.getInstance().getMySelf().role == 4 || TKRoomManager.getInstance().getMySelf().role == -1) {
                    responder_img_close.setEnabled(false);
                    responder_tv_btn.setEnabled(false);
                    responder_tv_btn.setVisibility(View.GONE);
                }
        }
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Resets the views first, then clears isShow so the next countdown tick stops and resets
     * downTime to 3. Random moves are cancelled only when the popup was showing.
     */
    public void dismiss() {
        initAnswerStatus();
        isShow = false;
        if (popupWindow != null && popupWindow.isShowing()) {
            randomHandler.removeCallbacks(randomRunnable);
            randomCount = 0;
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // For role 0 with class begun, deletes the shared qiangDaQi message for everyone except
        // auditors before closing locally.
        if (id == R.id.responder_img_close) {
                if(TKRoomManager.getInstance().getMySelf().role == 0) {
                    if(RoomSession.isClassBegin) {
                        Map<String, Object> param = new HashMap<>();
                        TKRoomManager.getInstance().delMsg("qiangDaQi", "qiangDaQiMesg", "__allExceptAuditor", param);
                    }
                }
                dismiss();
        } else if (id == R.id.responder_tv_btn) {
                //QiangDaZhe_id
                if(TKRoomManager.getInstance().getMySelf().role == 2) {
                    // Role 2 claims the answer by publishing its nickname under an id that
                    // includes its own peerId, so each claimant gets a separate message.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("userAdmin",TKRoomManager.getInstance().getMySelf().nickName);
                        json.put("isClick",true);
                        TKRoomManager.getInstance().pubMsg("QiangDaZhe", "QiangDaZhe" + "_" + TKRoomManager.getInstance().getMySelf().peerId, "__allExceptAuditor", json.toString(), true, "qiangDaQiMesg", null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Role 0 acts on the button's current label. The restart and rob labels are
                // handled here and return early; any other label, including the empty text set by
                // noBodyRushAnswer, starts a new round below.
                if(TKRoomManager.getInstance().getMySelf().role == 0) {
                    if (responder_tv_btn.getText().toString().equals(mActivity.getString(R.string.responder_restart)) || responder_tv_btn.getText().toString().equals(mActivity.getString(R.string.responder_rob))) {
                        // Restart runs the countdown locally. With class begun, it also replaces
                        // the shared message with one marked begin false and sends a ResponderDrag
                        // message that puts the popup at the center, (0.5, 0.5).
                        if(responder_tv_btn.getText().toString().equals(mActivity.getString(R.string.responder_restart))) {
                            readyRushAnswer();
                            if(RoomSession.isClassBegin) {
                                Map<String, Object> param = new HashMap<>();
                                TKRoomManager.getInstance().delMsg("qiangDaQi", "qiangDaQiMesg", "__allExceptAuditor", param);
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("isShow",true);
                                    json.put("begin",false);
                                    json.put("userAdmin","");
                                    TKRoomManager.getInstance().pubMsg("qiangDaQi","qiangDaQiMesg","__allExceptAuditor",json.toString(),true,null,null);

                                    JSONObject drag = new JSONObject();
                                    drag.put("percentLeft",0.5);
                                    drag.put("percentTop",0.5);
                                    drag.put("isDrag",true);
                                    TKRoomManager.getInstance().pubMsg("ResponderDrag","ResponderDrag","__allExceptAuditor",drag.toString(),false,null,null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // For both labels this leaves the button enabled and visible, which undoes
                        // the disabling readyRushAnswer has just done in the restart case.
                        responder_tv_btn.setEnabled(true);
                        responder_tv_btn.setVisibility(View.VISIBLE);
                        return;
                    }
                    // The countdown uses the current downTime, which noBodyRushAnswer and the
                    // closed-window check both reset to 3.
                    readyRushAnswer();

                    if(RoomSession.isClassBegin) {

                        Map<String, Object> param = new HashMap<>();
                        // Deleting before publishing leaves the room with a single qiangDaQi
                        // message, now with begin true.
                        TKRoomManager.getInstance().delMsg("qiangDaQi", "qiangDaQiMesg", "__allExceptAuditor", param);
                        try {
                            JSONObject json = new JSONObject();
                            json.put("isShow",true);
                            json.put("begin",true);
                            json.put("userAdmin","");
                            TKRoomManager.getInstance().pubMsg("qiangDaQi","qiangDaQiMesg","__allExceptAuditor",json.toString(),true,null,null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
        }
    }

    /**
     * Pixel size of the countdown digits; rushAnswering shows three quarters of it.
     */
    float defaultTimeSize;
    public void setShowingPopupWindowInterface(ShowingPopupWindowInterface showingPopupWindowInterface) {
        this.showingPopupWindowInterface = showingPopupWindowInterface;
    }

    /**
     * Scales the digits to the popup side: a 600 pixel popup gives 600 * 77 / 219, about 210.96
     * pixels.
     */
    public void dolayout(int size) {
        defaultTimeSize = size / 1f * 77 / 219;
        tv_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTimeSize);
    }

    /**
     * Seconds left in the current phase. The ready phase starts at 3; the answer phase sets it to
     * 6 and decrements on the same tick, so 5 is shown first.
     */
    int downTime = 3;
    /**
     * True during the ready phase and false once rushAnswering has run.
     */
    boolean isReadyRushAnswer = true;
    /**
     * Drives the countdown. readyRushAnswer clears every pending callback before it starts a new
     * chain, so only one chain is pending at a time.
     */
    private Handler downTimerHandler = new Handler();

    /**
     * Each tick posts itself again one second later. Tracing from downTime 3: the first two ticks
     * show 2 and 1. The third calls rushAnswering, sets 6 and shows 5, and four more ticks show 4,
     * 3, 2 and 1. The next tick finds 1 in the answer phase and calls noBodyRushAnswer, which ends
     * the chain.
     */
    private void startDownTime() {
        downTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A claim from someOneRushAnswer ends the chain without resetting downTime.
                if(isSomeRushAnswer){//有人抢答了
                    return;
                }
                // A closed window ends the chain too, and the next round counts from 3 again.
                if (!isShow) {
                    downTime = 3;
                    return;
                }
                // This switch has to come before the check below: it raises downTime to 6, so the
                // nobody branch cannot fire on the same tick.
                if(isReadyRushAnswer && downTime==1){
                    downTime = 6;
                    rushAnswering();
                    isReadyRushAnswer = false;
                }
                if(!isReadyRushAnswer && downTime==1){
                    noBodyRushAnswer();
                }else {
                    downTime--;
                    tv_time.setText(String.valueOf(downTime));
                    startDownTime();
                }
            }
        }, 1000);
    }

    /**
     * Puts the views back in their pre-round state for the current role. It returns early when the
     * views have not yet been bound by initPopupWindow, which can happen when dismiss calls it.
     */
    private void initAnswerStatus() {
        TKLog.d("QIANGDAQI","initAnswerStatus");
        if(llSomeoneRushAnswer == null) return;
        llSomeoneRushAnswer.setVisibility(View.GONE);
        // This branch resets only the image and the digit; it does not touch the button or the
        // text labels.
        if (TKRoomManager.getInstance().getMySelf().role == 2) {
            iv_answer_status.setImageResource(R.drawable.tk_rush_answering);
            tv_time.setText("3");
        } else if (TKRoomManager.getInstance().getMySelf().role == 0) {
            responder_tv_btn.setVisibility(View.VISIBLE);
            responder_tv_btn.setEnabled(true);
            tvRespondsTop.setVisibility(View.VISIBLE);
            tvRespondsBottom.setVisibility(View.GONE);
            tvRespondsTop.setText(mActivity.getString(R.string.responder_click));
            iv_answer_status.setImageResource(R.drawable.tk_start_rush_answer);
        } else if (TKRoomManager.getInstance().getMySelf().role == 4){
            responder_img_close.setVisibility(View.GONE);
            responder_tv_btn.setVisibility(View.VISIBLE);
            responder_tv_btn.setEnabled(true);
            tvRespondsTop.setVisibility(View.VISIBLE);
            tvRespondsBottom.setVisibility(View.GONE);
            tvRespondsTop.setText(mActivity.getString(R.string.responder_click));
            iv_answer_status.setImageResource(R.drawable.tk_start_rush_answer);
        } else if (TKRoomManager.getInstance().getMySelf().role == -1){
            // Role -1 sees the button but cannot press it.
            responder_tv_btn.setVisibility(View.VISIBLE);
            responder_tv_btn.setEnabled(false);
            tvRespondsTop.setVisibility(View.VISIBLE);
            tvRespondsBottom.setVisibility(View.GONE);
            tvRespondsTop.setText(mActivity.getString(R.string.responder_click));
            iv_answer_status.setImageResource(R.drawable.tk_start_rush_answer);
        }
    }

    /**
     * Set by someOneRushAnswer to stop the countdown, and cleared when readyRushAnswer prepares a
     * new round.
     */
    boolean isSomeRushAnswer = false;

    /**
     * Shows the current downTime, resets the digits to full size, disables the button for every
     * role and starts a new countdown chain.
     */
    private void readyRushAnswer(){
        TKLog.d("QIANGDAQI","readyRushAnswer");
        isSomeRushAnswer = false;
        isReadyRushAnswer = true;
        tvRespondsTop.setVisibility(View.GONE);
        llSomeoneRushAnswer.setVisibility(View.GONE);

        tv_time.setText(String.valueOf(downTime));
        tv_time.setVisibility(View.VISIBLE);
        tv_time.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTimeSize);
        tvRespondsBottom.setVisibility(View.VISIBLE);
        tvRespondsBottom.setText(mActivity.getString(R.string.responder_ready));
        if (TKRoomManager.getInstance().getMySelf().role == 2) {
            responder_img_close.setVisibility(View.GONE);
            iv_answer_status.setImageResource(R.drawable.tk_rush_answering);
            responder_tv_btn.setEnabled(false);
        } else {
            iv_answer_status.setImageResource(R.drawable.tk_rush_answering);
            responder_tv_btn.setEnabled(false);
        }
        downTimerHandler.removeCallbacksAndMessages(null);
        startDownTime();
    }
    //开始抢答
    private void rushAnswering(){
        TKLog.d("QIANGDAQI","rushAnswering");
        // The close image is hidden for every role while answering. Role 2 gets the enabled answer
        // button with smaller digits, and the other roles see a waiting label instead.
        responder_img_close.setVisibility(View.GONE);
        if (TKRoomManager.getInstance().getMySelf().role == 2) {
            responder_tv_btn.setVisibility(View.VISIBLE);
            responder_tv_btn.setEnabled(true);
            // Three quarters of the full size, so 210.96 pixels becomes about 158.22.
            tv_time.setTextSize(TypedValue.COMPLEX_UNIT_PX,defaultTimeSize*3/4f);
            tvRespondsTop.setVisibility(View.GONE);
            tvRespondsBottom.setVisibility(View.GONE);
            responder_tv_btn.setText(mActivity.getString(R.string.rush_answer));
            iv_answer_status.setImageResource(R.drawable.tk_student_rush_answer);
        } else {
            responder_tv_btn.setEnabled(false);
            responder_tv_btn.setVisibility(View.GONE);
            tvRespondsTop.setVisibility(View.GONE);
            tvRespondsBottom.setVisibility(View.VISIBLE);
            tvRespondsBottom.setText(mActivity.getString(R.string.responder_answering_other));
            iv_answer_status.setImageResource(R.drawable.tk_rush_answering);
        }


        // Restarts the random-move sequence one second after the answer phase opens.
        randomHandler.removeCallbacks(randomRunnable);
        randomCount = 0;
        randomHandler.postDelayed(randomRunnable,1000);
    }

    /**
     * Handles a claim. It hides the countdown and the button, shows who claimed, and sets
     * isSomeRushAnswer so the next tick stops the chain.
     */
    public void someOneRushAnswer(String username,String id){
        isSomeRushAnswer = true;
        llSomeoneRushAnswer.setVisibility(View.VISIBLE);
        tvRespondsTop.setVisibility(View.GONE);
        tvRespondsBottom.setVisibility(View.GONE);
        tv_time.setVisibility(View.GONE);
        responder_tv_btn.setVisibility(View.GONE);
        iv_answer_status.setImageResource(R.drawable.tk_rush_answering);
        if(TKRoomManager.getInstance().getMySelf().role == 0||
                TKRoomManager.getInstance().getMySelf().role == -1) {
            responder_img_close.setVisibility(View.VISIBLE);
            responder_img_close.setEnabled(true);
        }else {
            responder_img_close.setVisibility(View.GONE);
            responder_img_close.setEnabled(false);
        }
        // When id matches the local peerId, the winning text is shown instead of the username. An
        // empty or null id shows the username.
        if(!StringUtils.isEmpty(id)&&TKRoomManager.getInstance().getMySelf().peerId.equals(id)){
            tvSomeoneRushAnswer.setText(mActivity.getString(R.string.responder_winning));
            tv_desc.setText(mActivity.getString(R.string.responder_already));
        }else {
            tvSomeoneRushAnswer.setText(username);
            tv_desc.setText(mActivity.getString(R.string.responder_already));
        }
        // Role 2 stops the random moves and puts the popup back at the center.
        if (TKRoomManager.getInstance().getMySelf().role == 2) {
            randomHandler.removeCallbacks(randomRunnable);
            randomCount = 0;
            movePopupWindow(rootView, 0.5, 0.5, false);
        }
    }

    /**
     * Called by the countdown when the answer phase runs out. Resetting downTime to 3 makes the
     * next round start there, and role 0 gets an enabled button with empty text, which onClick
     * treats as the start of a new round.
     */
    private void noBodyRushAnswer(){
        TKLog.d("QIANGDAQI","noBodyRushAnswer");
        tv_time.setVisibility(View.GONE);
        tvRespondsTop.setVisibility(View.VISIBLE);
        tv_time.setText("3");
        downTime = 3;
        // Role 2 also moves its popup back to the center, (0.5, 0.5).
        if (TKRoomManager.getInstance().getMySelf().role == 2) {
            iv_answer_status.setImageResource(R.drawable.tk_rush_answering);
            tvRespondsTop.setText(mActivity.getString(R.string.responder_nobody));
            responder_tv_btn.setEnabled(false);
            responder_tv_btn.setVisibility(View.GONE);
            movePopupWindow(rootView, 0.5, 0.5, false);
            tvRespondsBottom.setText(mActivity.getString(R.string.responder_not));
            tvRespondsBottom.setVisibility(View.VISIBLE);
        } else if (TKRoomManager.getInstance().getMySelf().role == 0) {
            responder_img_close.setVisibility(View.VISIBLE);
            responder_img_close.setEnabled(true);
            tvRespondsBottom.setVisibility(View.GONE);
            iv_answer_status.setImageResource(R.drawable.tk_un_rush_answer);
            tvRespondsTop.setText(mActivity.getString(R.string.responder_nobody));
            responder_tv_btn.setEnabled(true);
            responder_tv_btn.setVisibility(View.VISIBLE);
            responder_tv_btn.setText("");
        } else if(TKRoomManager.getInstance().getMySelf().role == 4){
            responder_img_close.setVisibility(View.GONE);
            tvRespondsBottom.setVisibility(View.GONE);
            iv_answer_status.setImageResource(R.drawable.tk_un_rush_answer);
            tvRespondsTop.setText(mActivity.getString(R.string.responder_nobody));
            responder_tv_btn.setEnabled(false);
            responder_tv_btn.setVisibility(View.VISIBLE);
            responder_tv_btn.setText("");
        } else if(TKRoomManager.getInstance().getMySelf().role == -1){
            responder_img_close.setVisibility(View.VISIBLE);
            responder_img_close.setEnabled(false);
            tvRespondsBottom.setVisibility(View.GONE);
            iv_answer_status.setImageResource(R.drawable.tk_un_rush_answer);
            tvRespondsTop.setText(mActivity.getString(R.string.responder_nobody));
            responder_tv_btn.setEnabled(false);
            responder_tv_btn.setVisibility(View.VISIBLE);
            responder_tv_btn.setText("");
        }
    }

    private Handler randomHandler = new Handler();
    /**
     * Counts the runs of randomRunnable; rushAnswering, someOneRushAnswer and dismiss set it back
     * to 0.
     */
    private int randomCount = 0;
    /**
     * For roles other than 0, -1 and 4, each run moves the popup to a random spot and posts itself
     * again, giving moves at 1, 2 and 3 seconds; the fourth run finds a count of 3 and resets it.
     * For roles 0, -1 and 4, the count rises once and nothing is posted again.
     */
    private Runnable randomRunnable = new Runnable() {
        @Override
        public void run() {
            if(randomCount<3) {
                randomCount++;
                int role = TKRoomManager.getInstance().getMySelf().role;
                if((role==0||role==-1||role==4)){

                }else {
                    setRandom();
                    randomHandler.postDelayed(this, 1000);
                }
            }else {
                randomCount = 0;
                randomHandler.removeCallbacks(this);
            }
        }
    };
}
