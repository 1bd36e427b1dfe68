/*
 * Keeps one shared answer-card popup that switches between a publish/answer panel and a statistics
 * panel, based on the local user's role and on question start and end messages. Callers set the
 * activity first. showPopupWindow then inflates lazily and centres the popup over a given view,
 * and setStartData and setEndData feed parsed JSON into the two child views, which share the same
 * answerList. Placement from movePopupWindow and drag offsets from onMove are kept, so
 * setVisibility(VISIBLE) can show the popup again in the same place. dismiss clears both panels;
 * the close button also deletes the question messages once class has begun and the role is 0.
 */
package com.zalnotra.toolcase.answer;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.talmeno.bean.AnswerBean;
import com.zalnotra.R;
import com.zalnotra.interfaces.ShowingPopupWindowInterface;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.toolcase.LayoutPopupWindow;
import com.zalnotra.toolcase.ToolsPopupWindow;
import com.zalnotra.tools.MovePopupwindowTouchListener;
import com.zalnotra.tools.PopupWindowTools;
import com.talmeno.tools.ScreenScale;
import com.talmeno.utils.Tools;
import com.zalnotra.viewutils.PlayBackSeekPopupWindow;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerPopupWindow implements View.OnClickListener, View.OnTouchListener,
        AnswerStatisticsView.StatisticsListener, MovePopupwindowTouchListener.onMoveListener {
    /**
     * Volatile together with the double-checked lock in getInstance, so a thread that sees a
     * non-null instance sees it fully built.
     */
    private static volatile AnswerPopupWindow instance;
    private Activity mActivity;
    private View contentView;
    private View mRootView;
    private PopupWindow popupWindow;
    private ShowingPopupWindowInterface showingPopupWindowInterface;
    private ImageView close;
    private MovePopupwindowTouchListener movePopupwindowTouchListener;
    PublishAnswerView publishAnswerView;
    AnswerStatisticsView answerStatisticsView;
    /**
     * Last drag offset reported through onMove, applied again when setVisibility shows the popup
     * again.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Last arguments given to movePopupWindow, applied again on reshow when either coordinate is
     * non-zero.
     */
    private double moveX;
    private double movieY;
    private boolean isHaiping;
    private String quesID;
    JSONArray rightOptions;
    /**
     * One list object handed to both child views, so both work on the same entries.
     */
    private List<AnswerBean> answerList = new ArrayList<>();
    private int answerCount = 0;

    /**
     * Throws while a singleton exists, so creation should go through getInstance; after
     * resetInstance a new object can be built.
     */
    private AnswerPopupWindow() {
        if (instance != null) {
            throw new RuntimeException("instance is exist!");
        }
    }

    /**
     * True from showPopupWindow until dismiss; setVisibility(VISIBLE) reshows only while it is
     * true.
     */
    private boolean isShow = false;

    // return instance
    public static AnswerPopupWindow getInstance() {
        if (instance == null) {
            synchronized (AnswerPopupWindow.class) {
                if (instance == null) {
                    instance = new AnswerPopupWindow();
                }
            }
        }
        return instance;
    }

    /**
     * Drops only the static reference; the current object and its popup stay as they are, and the
     * next getInstance builds a new one.
     */
    public void resetInstance() {
        instance = null;
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Needs initPopupWindow to have run, since answerStatisticsView is assigned there.
     */
    public void setLastMyAnswer(StringBuffer answer) {
        answerStatisticsView.setLastAnswer(answer);
    }

    public void initPopupWindow() {
        contentView = LayoutInflater.from(mActivity).inflate(R.layout.tk_layout_tools_answer_pad, null);
        publishAnswerView = contentView.findViewById(R.id.publish_answer_view);
        answerStatisticsView = contentView.findViewById(R.id.answer_statistics_view);
        publishAnswerView.setAnswerList(answerList);
        answerStatisticsView.setAnswerList(answerList);
        close = contentView.findViewById(R.id.tools_img_close);
        close.setOnClickListener(this);
        // Pads use half the screen height, other devices 8/9 of it, and width is height*5/4; e.g.
        // a 1080 px pad screen gives 540 tall and 675 wide.
        int height;
        if (Tools.isPad(mActivity)) {
            height = ScreenScale.getScreenHeight() / 2;
        } else {
            height = ScreenScale.getScreenHeight() * 8 / 9;
        }
        int width = height * 5 / 4;
        contentView.measure(0, 0);
        // The PopupWindow is kept across re-inflation, so it keeps its first size and only the
        // content view is replaced.
        if (popupWindow == null) {
            popupWindow = new PopupWindow(width, height);
        }
        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(true);

        contentView.setTag(1);
        // Created once and bound to the first popupWindow, which stays the same object because it
        // is also created only once.
        if (movePopupwindowTouchListener == null) {
            movePopupwindowTouchListener = new MovePopupwindowTouchListener(popupWindow, mActivity);
            movePopupwindowTouchListener.setOnMoveListener(this);
            movePopupwindowTouchListener.setType(1);
        }
        contentView.setOnTouchListener(movePopupwindowTouchListener);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                ToolsPopupWindow.getInstance().setAnswerBtnReset();
            }
        });
    }

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public void setVisibility(int visibility) {
        if (popupWindow != null) {
            // GONE dismisses but keeps isShow and the stored positions, unlike dismiss(), so a
            // later VISIBLE can restore the popup.
            if (visibility == View.GONE) {
                popupWindow.dismiss();
                popupWindow.setTouchable(false);
            } else if (visibility == View.VISIBLE) {
                if (null != mRootView && isShow) {
                    showPopupWindow(mRootView);

                    // Relative placement is applied first and the drag offset second, so the
                    // offset moves the popup from its placed position.
                    if (0 != moveX || 0 != movieY) {
                        movePopupWindow(mRootView, moveX, movieY, isHaiping);
                    }
                    if (0 != offsetX || 0 != offsetY) {
                        PopupWindowTools.movePopupWindow(popupWindow, offsetX, offsetY);
                    }
                }
                popupWindow.setTouchable(true);
            }
            // Runs for any visibility value, including ones other than GONE and VISIBLE.
            popupWindow.update();
        }
    }

    /**
     * Needs quesID, options and rightOptions; a missing key throws JSONException, which is logged,
     * and steps already done stay applied, e.g. the question id is set even when options is
     * absent.
     */
    public void setStartData(JSONObject msg, long ts) {
        if (msg == null) {
            return;
        }
        try {
            quesID = msg.getString("quesID");
            answerStatisticsView.setQuestionId(quesID);
            publishAnswerView.setQuestionId(quesID);
            JSONArray options = msg.getJSONArray("options");
            rightOptions = msg.getJSONArray("rightOptions");
            // Roles 2, 98 and 6 get the answer panel sized to the option count; every other role
            // gets statistics with a timer started from ts.
            if (TKRoomManager.getInstance().getMySelf().role == 2 || TKRoomManager.getInstance().getMySelf().role == 98 || TKRoomManager.getInstance().getMySelf().role == 6) {
                if (options.length() > 0 && null != publishAnswerView) {
                    publishAnswerView.initData(true, options.length());
                }
                answerStatisticsView.setVisibility(View.GONE);
                answerStatisticsView.clear();
                publishAnswerView.setRightAnswerSize(rightOptions.length());
                publishAnswerView.setVisibility(View.VISIBLE);
                publishAnswerView.setAnswerList(answerList);
                publishAnswerView.studentStartAnswer();
            } else {
                publishAnswerView.setVisibility(View.GONE);
                answerStatisticsView.setVisibility(View.VISIBLE);
                answerStatisticsView.setAnswerCount(options.length());
                answerStatisticsView.setRightOptions(rightOptions);
                answerStatisticsView.answerCount();
                answerStatisticsView.initAnswerNumber();
                if (TKRoomManager.getInstance().getMySelf().role != 2 && TKRoomManager.getInstance().getMySelf().role != 98) {
                    answerStatisticsView.startTime(ts);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * event and message are read only to require their presence; a missing key aborts before any
     * UI change. With inListPub the answer panel is rebuilt with one entry per result item before
     * statistics are shown.
     */
    public void setEndData(JSONObject jsdata, boolean inListPub) {
        if (jsdata != null) {
            try {
                JSONObject state = jsdata.getJSONObject("state");
                JSONArray result = state.getJSONArray("result");
                JSONObject event = state.getJSONObject("event");
                JSONObject message = event.getJSONObject("message");

                quesID = jsdata.getString("quesID");
                answerStatisticsView.setQuestionId(quesID);
                publishAnswerView.setQuestionId(quesID);

                if (inListPub && null != publishAnswerView) {
                    publishAnswerView.initData(true, result.length());
                }
                setEndAnswerUi(jsdata);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike setEndData, lets JSONException from answerEnd reach the caller.
     */
    public void setEndAnswerUi(JSONObject jsData) throws JSONException {
        answerStatisticsView.answerEnd(jsData);
        publishAnswerView.setVisibility(View.GONE);
        answerStatisticsView.setVisibility(View.VISIBLE);
    }

    /**
     * 公布结果 取消公布结果
     */
    public void publishResultOperation(boolean show) {
        answerStatisticsView.publishResultOperation(show);
    }

    public void showPopupWindow(View view) {
        mRootView = view;
        isShow = true;
        // Lazy setup on the first show and again for a new activity; setActivity must have been
        // called before, as inflation uses mActivity.
        if (contentView == null || contentView.getContext() != mActivity) {
            initPopupWindow();
        }
        // mRootView and isShow are already updated even when this early return is taken.
        if (popupWindow.isShowing()) {
            return;
        }
        // The close button is hidden for any role other than 0.
        if (TKRoomManager.getInstance().getMySelf().role != 0) {
            close.setVisibility(View.GONE);
        }
        if (null != showingPopupWindowInterface) {
            showingPopupWindowInterface.popupWindowShowing(1);
        }

        movePopupwindowTouchListener.setView(view.getRootView());
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int rootX = location[0]; // 获取相对于屏幕的坐标，以左上角为原点
        int rootY = location[1];
        int rootWidth = view.getMeasuredWidth();
        int rootHeight = view.getMeasuredHeight();
        int popupWidth = getPopupWindow().getWidth();
        int popupHeight = getPopupWindow().getHeight();

        Log.d("AnswerPopupWindow", "showPopupWindow: rootX_" + rootX + " rootY_" + rootY + " rootWidth_" + rootWidth + " rootHeight_" + rootHeight
                + " popupWidth_" + popupWidth + " popupHeight_" + popupHeight);

        // Centres horizontally and clamps vertically; e.g. rootWidth 1920, popupWidth 675 gives x
        // = rootX + 622, and a popup taller than the root gets a negative half-difference, clamped
        // to 0, so it starts at rootY.
        int x = rootX + (rootWidth - popupWidth) / 2;
        int y = rootY + Math.max((rootHeight - popupHeight) / 2, 0);

        // When the activity is finishing, nothing is shown, but the layout checks below still run.
        if (null != mActivity && !mActivity.isFinishing()) {
            popupWindow.showAtLocation(view.getRootView(), Gravity.NO_GRAVITY, x, y);
        }

        // Right after showing, the popup is hidden again for some layouts: room type 0 hides on
        // layoutState 3, type 4 never hides, and other types hide for states above 1 except 5 and
        // 6. Hiding goes through setVisibility, so isShow stays true and a later VISIBLE brings it
        // back.
        if (RoomInfo.getInstance().getRoomType() == 0) {
            if (LayoutPopupWindow.getInstance().layoutState == 3) {
                instance.setVisibility(View.GONE);
            }
        } else if (RoomInfo.getInstance().getRoomType() == 4) {

        } else if (LayoutPopupWindow.getInstance().layoutState > 1 && LayoutPopupWindow.getInstance().layoutState != 5 && LayoutPopupWindow.getInstance().layoutState != 6) {
            instance.setVisibility(View.GONE);
        }
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * isShow is cleared in every case, but the panels are cleared only when the window was
     * showing.
     */
    public void dismiss() {
        isShow = false;
        if (popupWindow != null && popupWindow.isShowing()) {
            clear();
            popupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored for role -1.
        if (TKRoomManager.getInstance().getMySelf().role == -1) {
            return;
        }
        if (view.getId() == R.id.tools_img_close) {
            closeAnswerPopup();
        }
    }

    private void closeAnswerPopup() {
        dismiss();
        // Outside class only the local popup closes; in class, role 0 also deletes the "Question_"
        // plus serial and "PublishResult" messages for "__allExceptAuditor".
        if (!RoomSession.isClassBegin) {
            return;
        }
        if (TKRoomManager.getInstance().getMySelf().role == 0) {
            JSONObject att = TKRoomManager.getInstance().getRoomProperties();
            String serial = att.optString("serial");
            TKRoomManager.getInstance().delMsg("Question", "Question_" + serial, "__allExceptAuditor", new HashMap<>());
            TKRoomManager.getInstance().delMsg("PublishResult", "PublishResult", "__allExceptAuditor", "");
        }
    }

    /**
     * Puts the popup back into its starting state, with the publish panel visible and statistics
     * hidden.
     */
    public void clear() {
        publishAnswerView.clear();
        answerStatisticsView.clear();
        publishAnswerView.setVisibility(View.VISIBLE);
        answerStatisticsView.setVisibility(View.GONE);
    }

    /**
     * A JSONException from the statistics view is logged and not passed on.
     */
    public void setQuestionCount(JSONObject jsonObject) {
        if (null != jsonObject) {
            try {
                answerStatisticsView.setQuestionCount(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 调整答题器的位置
     *
     * @param view
     * @param x
     * @param y
     */
    public void movePopupWindow(View view, double x, double y, boolean isHaiPing) {
        // Stores the arguments so setVisibility can apply the same placement when the popup is
        // shown again.
        mRootView = view;
        moveX = x;
        movieY = y;
        isHaiping = isHaiPing;
        PopupWindowTools.movePopupWindow(popupWindow, view, x, y, isHaiPing);
    }

    public void setShowingPopupWindowInterface(ShowingPopupWindowInterface showingPopupWindowInterface) {
        this.showingPopupWindowInterface = showingPopupWindowInterface;
    }

    /**
     * Returns true, so every event passed to this listener is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Called by the drag listener; stores the offset for reuse when the popup is shown again.
     */
    @Override
    public void onMove(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    @Override
    public void endAnswerCallBack() {

    }

    /**
     * Needs initPopupWindow to have run, since the statistics view is created there.
     */
    public void setPlayBackSeekPopupWindow(PlayBackSeekPopupWindow playBackSeekPopupWindow) {
        answerStatisticsView.setPlayBackSeekPopupWindow(playBackSeekPopupWindow);
    }
}
