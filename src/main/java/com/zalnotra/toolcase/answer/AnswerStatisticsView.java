/*
 * Shows the results of a multiple-choice question with up to eight options, A to H, in two panels:
 * per-option bars with answer counts, and a paged list of each student's answer fetched over HTTP.
 * Room data reaches it through the setters, setQuestionCount and answerEnd, which fill the bars
 * and labels. startTime starts the elapsed-time chronometer and a once-a-second GetQuestionCount
 * poll; teacherAnswerEnd, clear and the offline path of sendEnd stop that poll. The end/restart
 * button works off its own label: stopTime sets it to restart and clear sets it back to end. The
 * local user's role decides which controls show and which end path runs.
 */
package com.zalnotra.toolcase.answer;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talmeno.Config;
import com.talmeno.bean.AnswerBean;
import com.talmeno.bean.AnswerDetailsBean;
import com.zalnotra.room.RoomControler;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.talmeno.manage.WBSession;
import com.talmeno.utils.Tools;
import com.talmeno.viewUi.TimerChronometer;
import com.zalnotra.R;
import com.zalnotra.adapter.AnswerDetailsAdapter;
import com.zalnotra.room.RoomOperation;
import com.zalnotra.room.RoomSession;
import com.zalnotra.tools.PopupWindowTools;
import com.zalnotra.ui.view.FixItemListView;
import com.zalnotra.viewutils.PlayBackSeekPopupWindow;
import com.loopj.android.http.RequestParams;
import com.velmeren.room.TKRoomManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 答题卡：答案统计以及答案详情
 */

public class AnswerStatisticsView extends FrameLayout implements View.OnClickListener, View.OnTouchListener
{

    /**
     * The action button; onClick reads its current text to choose between ending and restarting.
     */
    private TextView tvAnswerEndOrRestart;
    private TextView tvAnswerPublic;
    private TextView tvAnswerPeopleCount;
    /**
     * Set as the list's empty view in setContentView, so it shows whenever the details adapter
     * holds no rows.
     */
    private TextView amswer_nodata;
    private TimerChronometer answer_time;
    private TextView answer_detail;
    private ImageView answer_details_img_left, answer_details_img_right;
    private LinearLayout answer_ll_content;
    private LinearLayout answer_ll_details;
    private FixItemListView listView;
    private TextView answer_details_tv_page, answer_details_tv_pagecount,tvAnswerRightOrMy,tvAnswerAccuracy;
    /**
     * Created once in setContentView and kept for the view's lifetime; clear empties it and
     * getDetailsData refills it.
     */
    private AnswerDetailsAdapter answerDetailsAdapter;
    private LinearLayout answer_ll_a, answer_ll_b, answer_ll_c, answer_ll_d;
    /**
     * The a to h rows are hidden per option count by answerCount() and shown again by
     * initAnswerCount.
     */
    private LinearLayout answer_rl_a, answer_rl_b, answer_rl_c, answer_rl_d, answer_rl_e, answer_rl_f, answer_rl_g, answer_rl_h;
    /**
     * One bar per option index 0 to 7. Its max is the number of people who answered and its
     * progress is the count who chose that option.
     */
    private SeekBar answer_sbar_a, answer_sbar_b, answer_sbar_c, answer_sbar_d, answer_sbar_e, answer_sbar_f, answer_sbar_g, answer_sbar_h;
    private TextView answer_tv_a_number, answer_tv_b_number, answer_tv_c_number, answer_tv_d_number;
    private TextView answer_tv_e_number, answer_tv_f_number, answer_tv_g_number, answer_tv_h_number;
    /**
     * Created on the first non-empty details page, then cleared and refilled for each page after
     * that.
     */
    private List<AnswerDetailsBean> detailsBeanList;
    private Context context;
    /**
     * Sent as "id" in the details request and as "quesID" in the end message.
     */
    private String questionId;
    /**
     * Holds the letters of the correct options in the order given, for example "AC".
     * getDetailsData compares each student's letters against it, and the correct-answer label
     * shows it.
     */
    private StringBuilder rightAnswerStringBuilder;

    //已选的答案集合
    private List<AnswerBean> answerList;

    /**
     * 1-based page of the details list. The arrow handlers change it, and each details response
     * overwrites it.
     */
    private int page = 1;
    /**
     * Number of 20-row detail pages, recomputed from each details response.
     */
    private int countTotal = 1;
    /**
     * Number of options in the question. It sets how many rows answerCount() keeps and how many
     * bars getQuestionCount reads.
     */
    private int answerCount;
    /**
     * Number of people who answered. It is used as the max of every bar and published as
     * resultNum.
     */
    private int answerPeopleCount = 0;
    /**
     * Option indexes of the correct answers, starting at 0, published unchanged in the end and
     * result messages.
     */
    private JSONArray rightOptions = new JSONArray();
    /**
     * True when the next tap on answer_detail should switch from statistics to details; onClick
     * flips it after each tap.
     */
    private boolean isDetail = true;
    /**
     * Loaded in setContentView and compared against the button label in onClick, so the label text
     * itself carries the button's mode.
     */
    private String END_ANSWER_STRING;
    private String RESTART_ANSWER_STRING;
    private Handler getCountHandler = new Handler();
    /**
     * Reposts itself before calling getCount, so once posted it keeps firing about every 1000 ms
     * until removeCallbacks removes it.
     */
    private Runnable getCountRunnable = new Runnable() {
        @Override
        public void run() {
            getCountHandler.postDelayed(this, 1000);
            getCount();
        }
    };
    /**
     * elapsedRealtime at the last playback pause. 0 means no pause has been recorded, so the first
     * play starts the chronometer from zero.
     */
    private long mRecordTime;
    /**
     * The local user's own chosen answer text, shown after the end and appended after the correct
     * answer once results are published.
     */
    private StringBuffer lastAnswerBuffer;

    public AnswerStatisticsView(Context context)
    {
        super(context);
        // context must be stored before setContentView, which reads strings and inflates the
        // layout through it.
        this.context = context;
        rightAnswerStringBuilder = new StringBuilder();
        setContentView();

    }

    public AnswerStatisticsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        rightAnswerStringBuilder = new StringBuilder();
        setContentView();
    }

    public AnswerStatisticsView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.context = context;
        rightAnswerStringBuilder = new StringBuilder();
        setContentView();
    }

    /**
     * Keeps the caller's list as is; sendEnd later reads isChecked on each entry to build the
     * options array.
     */
    public void setAnswerList(List<AnswerBean> answerList){
        this.answerList = answerList;
    }

    /**
     * 设置正确答案
     * @param rightOptions
     */
    public void setRightOptions(JSONArray rightOptions) {
        // A null array leaves the previous correct options and label untouched.
        if (rightOptions == null) return;
        this.rightOptions = rightOptions;
        // Emptied first so repeated calls replace the letters rather than append to them.
        rightAnswerStringBuilder.delete(0,rightAnswerStringBuilder.length());
        if (rightOptions.length() > 0) {
            for (int i = 0; i < rightOptions.length(); i++) {
                try {
                    // Each entry is an option index used to pick its letter from
                    // PublishAnswerView.answerNames. For example, [0, 2] builds "AC" if those
                    // entries are A and C.
                    int position = (int) rightOptions.get(i);
                    rightAnswerStringBuilder.append(PublishAnswerView.answerNames[position]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        tvAnswerRightOrMy.setText(context.getString(R.string.answer_right) + rightAnswerStringBuilder.toString());
    }

    private void setContentView()
    {
        END_ANSWER_STRING = context.getString(R.string.answer_end);
        RESTART_ANSWER_STRING = context.getString(R.string.answer_restart);
        // Inflates the statistics layout with this view as the parent, so every findViewById below
        // searches only this card.
        View view = inflate(context, R.layout.tk_tools_answer_statistcs, this);
        answer_ll_a = view.findViewById(R.id.answer_ll_a);
        answer_ll_b = view.findViewById(R.id.answer_ll_b);
        answer_ll_c = view.findViewById(R.id.answer_ll_c);
        answer_ll_d = view.findViewById(R.id.answer_ll_d);

        answer_rl_a = view.findViewById(R.id.answer_rl_a);
        answer_rl_b = view.findViewById(R.id.answer_rl_b);
        answer_rl_c = view.findViewById(R.id.answer_rl_c);
        answer_rl_d = view.findViewById(R.id.answer_rl_d);
        answer_rl_e = view.findViewById(R.id.answer_rl_e);
        answer_rl_f = view.findViewById(R.id.answer_rl_f);
        answer_rl_g = view.findViewById(R.id.answer_rl_g);
        answer_rl_h = view.findViewById(R.id.answer_rl_h);

        answer_sbar_a = view.findViewById(R.id.answer_sbar_a);
        answer_sbar_b = view.findViewById(R.id.answer_sbar_b);
        answer_sbar_c = view.findViewById(R.id.answer_sbar_c);
        answer_sbar_d = view.findViewById(R.id.answer_sbar_d);
        answer_sbar_e = view.findViewById(R.id.answer_sbar_e);
        answer_sbar_f = view.findViewById(R.id.answer_sbar_f);
        answer_sbar_g = view.findViewById(R.id.answer_sbar_g);
        answer_sbar_h = view.findViewById(R.id.answer_sbar_h);

        // The same listener serves all eight bars. onTouch returns false, so the bars still get
        // their own touch handling.
        answer_sbar_a.setOnTouchListener(this);
        answer_sbar_b.setOnTouchListener(this);
        answer_sbar_c.setOnTouchListener(this);
        answer_sbar_d.setOnTouchListener(this);
        answer_sbar_e.setOnTouchListener(this);
        answer_sbar_f.setOnTouchListener(this);
        answer_sbar_g.setOnTouchListener(this);
        answer_sbar_h.setOnTouchListener(this);

        answer_tv_a_number = view.findViewById(R.id.answer_tv_a_number);
        answer_tv_b_number = view.findViewById(R.id.answer_tv_b_number);
        answer_tv_c_number = view.findViewById(R.id.answer_tv_c_number);
        answer_tv_d_number = view.findViewById(R.id.answer_tv_d_number);
        answer_tv_e_number = view.findViewById(R.id.answer_tv_e_number);
        answer_tv_f_number = view.findViewById(R.id.answer_tv_f_number);
        answer_tv_g_number = view.findViewById(R.id.answer_tv_g_number);
        answer_tv_h_number = view.findViewById(R.id.answer_tv_h_number);
        tvAnswerEndOrRestart = view.findViewById(R.id.tv_answer_end_or_restart);
        tvAnswerPublic = view.findViewById(R.id.answer_public);
        tvAnswerEndOrRestart.setOnClickListener(this);
        tvAnswerPublic.setOnClickListener(this);
        tvAnswerPeopleCount = view.findViewById(R.id.tv_answer_people_count);
        answer_time = view.findViewById(R.id.answer_time);
        answer_detail = view.findViewById(R.id.answer_detail);
        answer_detail.setOnClickListener(this);
        answer_ll_content = view.findViewById(R.id.answer_ll_content);
        answer_ll_details = view.findViewById(R.id.answer_ll_details);
        listView = view.findViewById(R.id.answer_details_lv);
        answer_details_img_left = view.findViewById(R.id.answer_details_img_left);
        answer_details_img_right = view.findViewById(R.id.answer_details_img_right);
        answer_details_tv_page = view.findViewById(R.id.answer_details_tv_page);
        answer_details_tv_pagecount = view.findViewById(R.id.answer_details_tv_pagecount);
        amswer_nodata = view.findViewById(R.id.amswer_nodata);
        answer_details_img_left.setOnClickListener(this);
        answer_details_img_right.setOnClickListener(this);
        tvAnswerRightOrMy = view.findViewById(R.id.tv_answer_right_or_my);
        tvAnswerAccuracy = view.findViewById(R.id.tv_answer_accuracy);
        // Starts at 0.00% until a details page computes a real accuracy.
        tvAnswerAccuracy.setText(context.getString(R.string.answer_accuracy) + "0.00%");
        if (answerDetailsAdapter == null) {
            answerDetailsAdapter = new AnswerDetailsAdapter(context);
        }

        listView.setAdapter(answerDetailsAdapter);
        listView.setEmptyView(amswer_nodata);
        // For role 4 the publish and end/restart buttons are hidden from the start;
        // teacherAnswerEnd hides them again for the same role.
        if (TKRoomManager.getInstance().getMySelf().role == 4) {
            tvAnswerPublic.setVisibility(GONE);
            tvAnswerEndOrRestart.setVisibility(GONE);
        }
    }

    /**
     * 初始化答题卡
     */
    public void initAnswerCount() {
        // Undoes every GONE or INVISIBLE that answerCount() sets, because answerCount() only ever
        // hides rows and never shows them.
        answer_ll_a.setVisibility(VISIBLE);
        answer_ll_b.setVisibility(VISIBLE);
        answer_ll_c.setVisibility(VISIBLE);
        answer_ll_d.setVisibility(VISIBLE);
        answer_rl_a.setVisibility(VISIBLE);
        answer_rl_b.setVisibility(VISIBLE);
        answer_rl_c.setVisibility(VISIBLE);
        answer_rl_d.setVisibility(VISIBLE);
        answer_rl_e.setVisibility(VISIBLE);
        answer_rl_f.setVisibility(VISIBLE);
        answer_rl_g.setVisibility(VISIBLE);
        answer_rl_h.setVisibility(VISIBLE);
        // ProgressBar clamps progress to its max, so a max of 0 also forces every bar's progress
        // to 0.
        setSeeBarMax(0);
    }

    /**
     * 设置答题进度条
     *
     * @param jsData 答题结果的数据
     */
    public void setQuestionCount(JSONObject jsData) throws JSONException {
        // Reads the number of people who answered into the shared field; getQuestionCount and the
        // publish messages use it later.
        answerPeopleCount = jsData.getInt("answerCount");
        int totalUsers = jsData.getInt("totalUsers");
        int correctAnswers = jsData.getInt("correctAnswers");
        String peopleCount = answerPeopleCount + context.getString(R.string.answer_people);
        tvAnswerPeopleCount.setText(peopleCount);
        // Clearing the max clamps old progress to 0 before labels and bars are reset. The real max
        // must be set before any setProgress, or progress would be clamped to 0.
        setSeeBarMax(0);
        initAnswerNumber();
        initAnswerSeeBar();
        setSeeBarMax(answerPeopleCount);
        JSONObject valObject = jsData.getJSONObject("values"); //选人的总数
        // Keys are option indexes as decimal strings and values are counts as strings; a
        // non-numeric key or value throws NumberFormatException. Keys outside 0 to 7 are skipped.
        // For example, {"0":"3","2":"1"} with answerCount 5 gives bars a=3/5 and c=1/5, and the
        // rest stay 0.
        Iterator it = valObject.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            int keyInt = Integer.parseInt(key);
            int userCount = Integer.parseInt(valObject.getString(key));
            String userCountStr = userCount + " " + context.getString(R.string.answer_people);
            if (keyInt == 0) {
                answer_sbar_a.setProgress(userCount);
                answer_tv_a_number.setText(userCountStr);
            }
            else if (keyInt == 1) {
                answer_sbar_b.setProgress(userCount);
                answer_tv_b_number.setText(userCountStr);
            }
            else if (keyInt == 2) {
                answer_sbar_c.setProgress(userCount);
                answer_tv_c_number.setText(userCountStr);
            }
            else if (keyInt == 3) {
                answer_sbar_d.setProgress(userCount);
                answer_tv_d_number.setText(userCountStr);
            }
            else if (keyInt == 4) {
                answer_sbar_e.setProgress(userCount);
                answer_tv_e_number.setText(userCountStr);
            }
            else if (keyInt == 5) {
                answer_sbar_f.setProgress(userCount);
                answer_tv_f_number.setText(userCountStr);
            }
            else if (keyInt == 6) {
                answer_sbar_g.setProgress(userCount);
                answer_tv_g_number.setText(userCountStr);
            }
            else if (keyInt == 7) {
                answer_sbar_h.setProgress(userCount);
                answer_tv_h_number.setText(userCountStr);
            }
        }
    }

    /**
     * 设置进度
     */
    public void setSeeBarProgress(JSONArray result) {
        // Array position i is option i, so [4, 0, 2] fills bars a, b and c and leaves the others
        // as they were. Entries past index 7 are ignored. A JSONException stops the loop, and
        // earlier bars keep their new values.
        try {
            for (int i = 0; i < result.length(); i++) {
                int userCount = result.getInt(i);
                String userCountStr = userCount + context.getString(R.string.answer_people);
                if (i == 0) {
                    answer_sbar_a.setProgress(userCount);
                    answer_tv_a_number.setText(userCountStr);
                }
                else if (i == 1) {
                    answer_sbar_b.setProgress(userCount);
                    answer_tv_b_number.setText(userCountStr);
                }
                else if (i == 2) {
                    answer_sbar_c.setProgress(userCount);
                    answer_tv_c_number.setText(userCountStr);
                }
                else if (i == 3) {
                    answer_sbar_d.setProgress(userCount);
                    answer_tv_d_number.setText(userCountStr);
                }
                else if (i == 4) {
                    answer_sbar_e.setProgress(userCount);
                    answer_tv_e_number.setText(userCountStr);
                }
                else if (i == 5) {
                    answer_sbar_f.setProgress(userCount);
                    answer_tv_f_number.setText(userCountStr);
                }
                else if (i == 6) {
                    answer_sbar_g.setProgress(userCount);
                    answer_tv_g_number.setText(userCountStr);
                }
                else if (i == 7) {
                    answer_sbar_h.setProgress(userCount);
                    answer_tv_h_number.setText(userCountStr);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the reference rather than a copy, so later changes by the caller show up the next
     * time it is displayed.
     */
    public void setLastAnswer(StringBuffer answerBuffer){
        this.lastAnswerBuffer = answerBuffer;
    }

    /**
     * 学生收到答案结束做一些UI布局改变
     */
    public void studentAnswerEnd() {
        // Puts the card back on the statistics panel and resets isDetail, so the next details tap
        // opens the details list.
        isDetail = true;
        answer_detail.setText(context.getString(R.string.answer_details));
        answer_ll_content.setVisibility(VISIBLE);
        answer_ll_details.setVisibility(GONE);
        tvAnswerAccuracy.setVisibility(GONE);
        // Without a stored own answer, the label keeps whatever it showed before.
        if (lastAnswerBuffer != null){
            tvAnswerRightOrMy.setVisibility(VISIBLE);
            tvAnswerRightOrMy.setText(lastAnswerBuffer.toString());
        }

        tvAnswerEndOrRestart.setVisibility(GONE);
        tvAnswerPublic.setVisibility(GONE);
    }

    /**
     * 老师收到答案结束后停止计时和按钮改变
     */
    public void teacherAnswerEnd() {
        // Stops the chronometer, switches the button to restart, and removes the per-second count
        // poll.
        stopTime();
        getCountHandler.removeCallbacks(getCountRunnable);
        if (TKRoomManager.getInstance().getMySelf().role == 4) {
            tvAnswerPublic.setVisibility(GONE);
            tvAnswerEndOrRestart.setVisibility(GONE);
        }
        tvAnswerRightOrMy.setText(context.getString(R.string.answer_right) + rightAnswerStringBuilder.toString());
    }

    /**
     * 停止答题
     */
    public void answerEnd(JSONObject jsData) throws JSONException {
        // getJSONObject and getJSONArray below throw on missing keys; opt* calls fall back to null
        // or 0.
        JSONObject stateObject = jsData.getJSONObject("state");
        JSONArray result = stateObject.optJSONArray("result");
        // With no result array, answerCount keeps its earlier value, so the rows hidden by
        // answerCount() reflect the last known option count.
        if (result != null) {
            answerCount = result.length();
        }
        answerPeopleCount = stateObject.optInt("resultNum");
        String peopleCount = answerPeopleCount + context.getString(R.string.answer_people);
        tvAnswerPeopleCount.setText(peopleCount);
        // Only hides rows. If a previous question had fewer options, the extra rows stay hidden
        // until initAnswerCount runs.
        answerCount(); //控制某个布局的隐藏和显示
        initAnswerNumber();
        rightAnswerStringBuilder.delete(0,rightAnswerStringBuilder.length());
        rightOptions = stateObject.getJSONArray("rightOptions");
        if (rightOptions.length() > 0) {
            for (int i = 0; i < rightOptions.length(); i++) {
                // Rebuilds the correct-answer letters from the message, the same way
                // setRightOptions does. A non-Integer entry makes the cast throw.
                int position = (int) rightOptions.get(i);
                rightAnswerStringBuilder.append(PublishAnswerView.answerNames[position]);
            }
        }
        // Roles 2, 98 and 6 take the student layout path; every other role stops the timer and
        // poll through teacherAnswerEnd.
        if (TKRoomManager.getInstance().getMySelf().role == 2
                || TKRoomManager.getInstance().getMySelf().role == 98
                || TKRoomManager.getInstance().getMySelf().role == 6) {
            studentAnswerEnd();
        }
        else {
            teacherAnswerEnd();
        }
        // ansTime is in seconds, so it is multiplied by 1000 for formatTime. For example, 75 gives
        // 75000.
        int time = stateObject.getInt("ansTime");
        answer_time.setText(Tools.formatTime(time * 1000));
        // The max is set before progress so counts up to resultNum are not clamped by an older,
        // smaller max.
        setSeeBarMax(answerPeopleCount);
        if (result != null) {
            setSeeBarProgress(result);
        }
    }

    /**
     * 设置进度条的最大值
     *
     * @param progresses 最大值
     */
    public void setSeeBarMax(int progresses) {
        answer_sbar_a.setMax(progresses);
        answer_sbar_b.setMax(progresses);
        answer_sbar_c.setMax(progresses);
        answer_sbar_d.setMax(progresses);
        answer_sbar_e.setMax(progresses);
        answer_sbar_f.setMax(progresses);
        answer_sbar_g.setMax(progresses);
        answer_sbar_h.setMax(progresses);
    }

    /**
     * 初始化人数显示
     */
    public void initAnswerNumber() {
        // Shows the same placeholder string on every count label until real counts arrive.
        answer_tv_a_number.setText(context.getString(R.string.answer_peoples));
        answer_tv_b_number.setText(context.getString(R.string.answer_peoples));
        answer_tv_c_number.setText(context.getString(R.string.answer_peoples));
        answer_tv_d_number.setText(context.getString(R.string.answer_peoples));
        answer_tv_e_number.setText(context.getString(R.string.answer_peoples));
        answer_tv_f_number.setText(context.getString(R.string.answer_peoples));
        answer_tv_g_number.setText(context.getString(R.string.answer_peoples));
        answer_tv_h_number.setText(context.getString(R.string.answer_peoples));
    }

    /**
     * 初始化答题详情图示
     */
    public void initAnswerSeeBar() {
        answer_sbar_a.setProgress(0);
        answer_sbar_b.setProgress(0);
        answer_sbar_c.setProgress(0);
        answer_sbar_d.setProgress(0);
        answer_sbar_e.setProgress(0);
        answer_sbar_f.setProgress(0);
        answer_sbar_g.setProgress(0);
        answer_sbar_h.setProgress(0);
    }

    @Override
    public void onClick(View view) {
        // Role -1 ignores every click on this card.
        if (TKRoomManager.getInstance().getMySelf().role == -1)
        {
            return;
        }
        int viewID = view.getId();
        if (viewID == R.id.tv_answer_end_or_restart)
        { //答题器  结束或者重新开始
            TextView tv = (TextView) view;
            // The mode comes from the visible label. stopTime and sendEnd set it to the restart
            // string, and clear sets it to the end string.
            String endOrRestart = tv.getText().toString();
            if (endOrRestart.equals(END_ANSWER_STRING))
            { //结束答题
                sendEnd();
            }
            else if (endOrRestart.equals(RESTART_ANSWER_STRING))
            { //重新答题

                //要先清空
                clear();
                //单独收到答案结束为重启  已开课状态下才执行答案开始的操作
                if (RoomSession.isClassBegin)
                {
                    String serial = TKRoomManager.getInstance().getRoomProperties().optString("serial");

                    Map<String, Object> attr = new HashMap<>();
                    // The existing Question message is deleted before a new one with action "open"
                    // is published. Both go to "__allExceptAuditor".
                    TKRoomManager.getInstance().delMsg("Question", "Question_" + serial, "__allExceptAuditor", attr);
                    JSONObject attrs = new JSONObject();
                    try
                    {
                        attrs.put("action", "open");
                        TKRoomManager.getInstance().pubMsg("Question", "Question_" + serial, "__allExceptAuditor", attrs.toString(), true, "ClassBegin", null);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (viewID == R.id.answer_detail)
        { //显示详情和答题统计切换
            // Going to details runs setRightBackGround and then setLeftBackGround. For example,
            // page 1 of 3 moves to 2 and back to 1, which leaves both arrow icons set for page 1
            // before that page is fetched.
            if (isDetail) {
                answer_detail.setText(context.getString(R.string.answer_statistics));
                answer_ll_content.setVisibility(GONE);
                answer_ll_details.setVisibility(VISIBLE);
                tvAnswerAccuracy.setVisibility(VISIBLE);
                setRightBackGround();
                setLeftBackGround();
                getDetailsData();
            }
            else {
                answer_detail.setText(context.getString(R.string.answer_details));
                answer_ll_content.setVisibility(VISIBLE);
                answer_ll_details.setVisibility(GONE);
                tvAnswerAccuracy.setVisibility(GONE);
            }
            isDetail = !isDetail;
        }
        if (viewID == R.id.answer_details_img_left)
        { //详情左边上一页
            // Ignored when there is only one page or the previous page would lie beyond
            // countTotal; otherwise setLeftBackGround decides whether page moves.
            if(page -1> countTotal || countTotal-1<1){
                return;
            }
            setLeftBackGround();
            getDetailsData();
        }
        if (viewID == R.id.answer_details_img_right)
        { //详情右边下一页
            // Ignored on the last page. For example, page 3 of 3 stays put.
            if(page +1> countTotal){
                return;
            }
            setRightBackGround();
            getDetailsData();
        }
        if (viewID == R.id.answer_public)
        { //公布结果
            try {
                if (RoomSession.isClassBegin) {
                    JSONObject pbOjb = new JSONObject();
                    // Publishes the counts currently on the bars, the people count and the
                    // chronometer's seconds, with hasPub true.
                    pbOjb.put("result", getQuestionCount());
                    pbOjb.put("resultNum", answerPeopleCount);
                    pbOjb.put("ansTime", PopupWindowTools.getChronometerSeconds(answer_time));
                    pbOjb.put("rightOptions", rightOptions);
                    pbOjb.put("hasPub", true);
                    TKRoomManager.getInstance().pubMsg("PublishResult", "PublishResult", "__allExceptAuditor", pbOjb.toString(), true, "ClassBegin", null);
                } else {  //下课的状态下  点击公布结果改变文字
                    // Before class starts, nothing is sent; the button just shows the published
                    // text and is disabled.
                    tvAnswerPublic.setText(context.getString(R.string.answer_published));
                    tvAnswerPublic.setEnabled(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set this before answerEnd or getQuestionCount so the right rows show and the right number of
     * bars is read.
     */
    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public void setAnswerPeopleCount(int answerPeopleCount) {
        this.answerPeopleCount = answerPeopleCount;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    /**
     * 根据所选答案个数选择性的显示进度条
     */
    public void answerCount() {
        // Counts 2 to 4 use GONE, so hidden rows take no space; counts 5 to 7 use INVISIBLE, so
        // the grid keeps its size. Any other count, such as 8, leaves every row as it was.
        if (answerCount == 2) {
            answer_rl_e.setVisibility(GONE);
            answer_rl_f.setVisibility(GONE);
            answer_ll_c.setVisibility(GONE);
            answer_ll_d.setVisibility(GONE);
        } else if (answerCount == 3) {
            answer_rl_e.setVisibility(GONE);
            answer_rl_f.setVisibility(GONE);
            answer_rl_g.setVisibility(GONE);
            answer_ll_d.setVisibility(GONE);
        } else if (answerCount == 4) {
            answer_rl_e.setVisibility(GONE);
            answer_rl_f.setVisibility(GONE);
            answer_rl_g.setVisibility(GONE);
            answer_rl_h.setVisibility(GONE);
        } else if (answerCount == 5) {
            answer_rl_f.setVisibility(INVISIBLE);
            answer_rl_g.setVisibility(INVISIBLE);
            answer_rl_h.setVisibility(INVISIBLE);
        } else if (answerCount == 6) {
            answer_rl_g.setVisibility(INVISIBLE);
            answer_rl_h.setVisibility(INVISIBLE);
        } else if (answerCount == 7) {
            answer_rl_h.setVisibility(INVISIBLE);
        }
    }

    public void setLeftBackGround() {
        // Moves back one page only when page-1 is between 1 and countTotal. For example, page 3 of
        // 5 becomes 2 with both arrows enabled; page 1 stays 1 with the left arrow disabled.
        if(page -1> countTotal || page -1<1){
            answer_details_img_left.setBackgroundResource(R.drawable.tk_common_icon_left_disable);
            if(countTotal == 1) {
                answer_details_img_right.setBackgroundResource(R.drawable.tk_common_icon_right_disable);
            }else{
                answer_details_img_right.setBackgroundResource(R.drawable.tk_common_icon_right);
            }
        }else{
            page -= 1;
            if (page == 1) {
                answer_details_img_left.setBackgroundResource(R.drawable.tk_common_icon_left_disable);
            }else{
                answer_details_img_left.setBackgroundResource(R.drawable.tk_common_icon_left);
            }
            if(countTotal == 1 || page == countTotal) {
                answer_details_img_right.setBackgroundResource(R.drawable.tk_common_icon_right_disable);
            }else{
                answer_details_img_right.setBackgroundResource(R.drawable.tk_common_icon_right);
            }
        }
        // The page labels are always rewritten, even when page did not change.
        answer_details_tv_page.setText(""+page);
        answer_details_tv_pagecount.setText("/"+countTotal);
    }

    public void setRightBackGround() {
        // Moves forward only while page+1 <= countTotal. For example, page 1 of 2 becomes 2, the
        // left arrow is enabled and the right arrow disabled.
        if(page +1> countTotal){
            if(page == 1) {
                answer_details_img_left.setBackgroundResource(R.drawable.tk_common_icon_left_disable);
            }
            answer_details_img_right.setBackgroundResource(R.drawable.tk_common_icon_right_disable);
        }else{
            page +=1 ;
            if (page == 1) {
                answer_details_img_left.setBackgroundResource(R.drawable.tk_common_icon_left_disable);
            }else{
                answer_details_img_left.setBackgroundResource(R.drawable.tk_common_icon_left);
            }
            if( countTotal == 1 || page == countTotal) {
                answer_details_img_right.setBackgroundResource(R.drawable.tk_common_icon_right_disable);
            }else{
                answer_details_img_right.setBackgroundResource(R.drawable.tk_common_icon_right);
            }
        }
        answer_details_tv_page.setText(""+page);
        answer_details_tv_pagecount.setText("/"+countTotal);
    }

    /**
     * 回放控制  答题器
     * @param playBackSeekPopupWindow
     */
    public void setPlayBackSeekPopupWindow(PlayBackSeekPopupWindow playBackSeekPopupWindow){
        if (playBackSeekPopupWindow != null)
        {
            playBackSeekPopupWindow.setPlayBackListener(new PlayBackSeekPopupWindow.PlayBackListener() {
                @Override
                public void playingState(boolean playing) {
                    // Only role -1 drives the chronometer from playback state.
                    if(TKRoomManager.getInstance().getMySelf().role == -1) {
                        if (playing) {
                            if (mRecordTime != 0) {
                                // On resume the base moves forward by the paused time, so the
                                // pause is not counted. For example, paused at 100000 ms and
                                // resumed at 105000 ms shifts the base by 5000 ms.
                                answer_time.setBase(answer_time.getBase() + (SystemClock.elapsedRealtime() - mRecordTime));
                            } else {
                                answer_time.setBase(SystemClock.elapsedRealtime());
                            }
                            answer_time.start();
                        }else{
                            answer_time.stop();
                            // Records when the pause began; the next resume uses it.
                            mRecordTime = SystemClock.elapsedRealtime();
                        }
                    }
                }
            });
        }
    }

    /**
     * 老师端获取详情数据
     */
    public void getDetailsData() {
        String serial = TKRoomManager.getInstance().getRoomProperties().optString("serial");
        // The URL is built from Config.REQUEST_HEADERS plus the WBSession host and port.
        String detailUrl = Config.REQUEST_HEADERS + WBSession.host + ":" + WBSession.port + "/ClientAPI/simplifyAnswer";
        RequestParams params = new RequestParams();
        // The page requested is the field's current value, already moved by the arrow handlers.
        params.put("id", questionId);
        params.put("page", page);
        params.put("serial", serial);
        HttpHelp.getInstance().post(detailUrl, params, new ResponseCallBack() {
            @Override
            public void success(int status, JSONObject response) {
                try {
                    int res = response.getInt("result");
                    // Only result 0 is processed; any other result, and the failure callback,
                    // leave the list and labels unchanged.
                    if (res == 0) {
                        JSONArray arr = response.getJSONArray("data");
                        JSONObject pageinfo = response.getJSONObject("pageinfo");
                        // The server's page replaces the local value, so the labels follow what
                        // was actually returned.
                        page = Integer.parseInt(pageinfo.getString("page"));
                        int count = pageinfo.getInt("count");
                        // Ceiling division by the 20-row page size: count 41 gives 41/20 = 2,
                        // remainder 1, so 3 pages; count 40 gives 2; count 0 gives 0.
                        countTotal = (int) (count % 20 == 0 ? count / 20 : ((count / 20) + 1));
                        answer_details_tv_page.setText(page + "");
                        answer_details_tv_pagecount.setText("/" + countTotal);
                        // An empty page leaves the previous rows, accuracy and adapter data in
                        // place.
                        if (arr != null && arr.length() > 0) {

                            //清除集合中的数据
                            if (detailsBeanList == null) {
                                detailsBeanList = new ArrayList<>();
                            } else {
                                detailsBeanList.clear();
                            }
                            int rightCount = 0;
                            for (int i = 0; i < arr.length(); i++) {
                                AnswerDetailsBean answerDetailsBean = new AnswerDetailsBean();
                                JSONObject answerDetailsJSO = (JSONObject) arr.get(i);
                                String studentName = answerDetailsJSO.getString("studentname"); // 学生姓名
                                String answerTime = answerDetailsJSO.getString("timestr"); // 非数据字符串形式答题时间
                                int inttime = answerDetailsJSO.getInt("time"); // 数字形式答题时间
                                answerDetailsBean.setNickname(studentName);
                                answerDetailsBean.setTime(answerTime);

                                JSONArray answerArray = answerDetailsJSO.getJSONArray("options");
                                StringBuffer answerBuffer = new StringBuffer();
                                // Each option index maps to a letter, and indexes outside 0 to 7
                                // are dropped. For example, [0, 3] gives "AD".
                                for (int j = 0; j < answerArray.length(); j++) {
                                    if (answerArray.getInt(j) == 0) {
                                        answerBuffer.append("A");
                                    } else if (answerArray.getInt(j) == 1) {
                                        answerBuffer.append("B");
                                    } else if (answerArray.getInt(j) == 2) {
                                        answerBuffer.append("C");
                                    } else if (answerArray.getInt(j) == 3) {
                                        answerBuffer.append("D");
                                    } else if (answerArray.getInt(j) == 4) {
                                        answerBuffer.append("E");
                                    } else if (answerArray.getInt(j) == 5) {
                                        answerBuffer.append("F");
                                    } else if (answerArray.getInt(j) == 6) {
                                        answerBuffer.append("G");
                                    } else if (answerArray.getInt(j) == 7) {
                                        answerBuffer.append("H");
                                    }
                                }
                                answerDetailsBean.setAnswer(answerBuffer.toString());
                                detailsBeanList.add(answerDetailsBean);
                                // A row counts as right only when its letters equal the
                                // correct-answer string exactly, in the same order.
                                if (answerBuffer.toString().equals(rightAnswerStringBuilder.toString())){
                                    rightCount++;
                                }
                            }
                            // The percentage is rightCount * 100 over the rows on this page,
                            // rounded half-up to two places. For example, 7 matches over 20 rows
                            // gives 35.00.
                            BigDecimal bigDecimal = new BigDecimal(rightCount * 100f / arr.length()).setScale(2, RoundingMode.HALF_UP);

                            tvAnswerAccuracy.setText(context.getString(R.string.answer_accuracy) + bigDecimal.toString() + "%");
                            // The adapter receives the correct-answer string with each page, along
                            // with the new rows.
                            answerDetailsAdapter.setRightOptionString(rightAnswerStringBuilder.toString());
                            answerDetailsAdapter.setData(detailsBeanList);
                            // Passes 4 to setFixItemCount on the list.
                            listView.setFixItemCount(4);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failure(int status, Throwable error, JSONObject erroMsg) {
            }
        });
    }

    /**
     * 返回进度条的集合
     *
     * @return
     */
    public JSONArray getQuestionCount() {
        // Reads the first answerCount bars in option order. For example, answerCount 3 with bars
        // 4, 0 and 2 gives [4,0,2]; 0 gives an empty array, and indexes past 7 add nothing.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < answerCount; i++) {
            if (i == 0) {
                jsonArray.put(answer_sbar_a.getProgress());
            } else if (i == 1) {
                jsonArray.put(answer_sbar_b.getProgress());
            } else if (i == 2) {
                jsonArray.put(answer_sbar_c.getProgress());
            } else if (i == 3) {
                jsonArray.put(answer_sbar_d.getProgress());
            } else if (i == 4) {
                jsonArray.put(answer_sbar_e.getProgress());
            } else if (i == 5) {
                jsonArray.put(answer_sbar_f.getProgress());
            } else if (i == 6) {
                jsonArray.put(answer_sbar_g.getProgress());
            } else if (i == 7) {
                jsonArray.put(answer_sbar_h.getProgress());
            }
        }
        return jsonArray;
    }

    /**
     * 开始时间
     */
    public void startTime(long ansTime) {
        // ansTime 0 means a restart, so the chronometer counts from now.
        if (ansTime == 0) { //重新答题走的流程
            answer_time.setBase(SystemClock.elapsedRealtime());
            //设置Chronometer的显示格式
            int hour = (int) ((SystemClock.elapsedRealtime() - answer_time.getBase()) / 1000 / 60);
            answer_time.setFormat("0" + String.valueOf(hour) + ":%s");
            answer_time.start();

        } else {
            // serviceTime and ansTime are in seconds. A positive gap means the question began
            // earlier, so the base is moved back by that many seconds. For example, 1060 - 1000
            // puts the base 60000 ms back, and the display starts at one minute.
            if (RoomOperation.serviceTime - ansTime > 0) { //非单独收到开始信令  中途进来的老师和学生
                long base = RoomOperation.serviceTime - ansTime;
                answer_time.setBase(SystemClock.elapsedRealtime() - base * 1000);
                // Whole hours already elapsed, put in front of the chronometer's own text. Under
                // an hour this gives "00:".
                int hour = (int) ((SystemClock.elapsedRealtime() - answer_time.getBase()) / 1000 / 60 / 60);
                answer_time.setFormat("0" + String.valueOf(hour) + ":%s");
                answer_time.start();
            } else { //单独收到开始信令  在答题期间进来的老师和学生
                answer_time.setBase(SystemClock.elapsedRealtime());
                //设置Chronometer的显示格式
                int hour = (int) ((SystemClock.elapsedRealtime() - answer_time.getBase()) / 1000 / 60);
                answer_time.setFormat("0" + String.valueOf(hour) + ":%s");
                answer_time.start();
            }
        }
        // Starts the once-a-second count poll through getCountRunnable.
        getCountHandler.postDelayed(getCountRunnable, 1000);
    }

    /**
     * 停止时间
     */
    public void stopTime() {
        // The publish button is shown and enabled only when
        // RoomControler.isShowEndOfTheAnswerCard() returns true.
        if (RoomControler.isShowEndOfTheAnswerCard()) {
            tvAnswerPublic.setVisibility(VISIBLE);
            tvAnswerPublic.setText(context.getString(R.string.answer_publish));
            tvAnswerPublic.setEnabled(true);
        }
        answer_time.stop();
        // Changing the label to restart is what makes the next tap on this button take the restart
        // branch in onClick.
        tvAnswerEndOrRestart.setText(context.getString(R.string.answer_restart));
        tvAnswerEndOrRestart.setTextColor(context.getColor(R.color.color_848493));
        tvAnswerEndOrRestart.setBackground(context.getDrawable(R.drawable.bg_0f8690ae_23));
    }


    /**
     * 发送结束信令
     */
    public void sendEnd() {
        // Before class starts, ending stays local: the timer and poll stop and the publish button
        // shows, but no message is sent.
        if (!(RoomSession.isClassBegin)) {// 未上课
            stopTime();
            getCountHandler.removeCallbacks(getCountRunnable);
            tvAnswerEndOrRestart.setText(context.getText(R.string.answer_restart));
            tvAnswerPublic.setVisibility(VISIBLE);
            return;
        }
        String serial = TKRoomManager.getInstance().getRoomProperties().optString("serial");
        JSONObject properties = new JSONObject();
        JSONArray options = new JSONArray();
        try
        {
            for (int i = 0; i < answerList.size(); i++)
            {
                // One entry per option, recording whether that option was checked in answerList.
                options.put(new JSONObject().put("hasChose", answerList.get(i).isChecked()));
            }
            JSONObject state = new JSONObject();
            state.put("show", true);
            state.put("questionState", "FINISHED");
            //page字段显示公布结果指令
            JSONObject pageObject = new JSONObject();
            pageObject.put("index", "STATISTICS");
            pageObject.put("data", new JSONObject());
            state.put("page", pageObject);
            state.put("options", options);
            state.put("result", getQuestionCount());
            state.put("hasPub", false);
            // Elapsed seconds are read from the chronometer at send time, so they match what is
            // shown.
            state.put("ansTime", PopupWindowTools.getChronometerSeconds(answer_time));
            state.put("resultNum", answerPeopleCount);
            state.put("rightOptions", rightOptions);
            state.put("detailData", new JSONArray());
            state.put("resizeInfo", new JSONObject().put("width", 5.20).put("height", 3.26));
            state.put("detailPageInfo", new JSONObject().put("current", 1).put("total", 1));
            state.put("hintShow", false);
            state.put("role", TKRoomManager.getInstance().getMySelf().role);
            JSONObject owner = new JSONObject();

            owner.put("id", TKRoomManager.getInstance().getMySelf().peerId);
            owner.put("watchStatus", 0);
            owner.put("role", TKRoomManager.getInstance().getMySelf().role);
            owner.put("nickname", TKRoomManager.getInstance().getMySelf().nickName);
            owner.put("publishstate", TKRoomManager.getInstance().getMySelf().publishState);
            owner.put("hasvideo", TKRoomManager.getInstance().getMySelf().hasVideo);
            owner.put("hasaudio", TKRoomManager.getInstance().getMySelf().hasAudio);
            owner.put("raisehand", false);
            owner.put("giftnumber", 0);
            owner.put("candraw", TKRoomManager.getInstance().getMySelf().canDraw);
            owner.put("disablevideo", TKRoomManager.getInstance().getMySelf().disablevideo);
            owner.put("disableaudio", TKRoomManager.getInstance().getMySelf().disableaudio);
            // Falls back to "#00000000" when the user has no primaryColor property.
            String primaryColor = TKRoomManager.getInstance().getMySelf().properties.containsKey("primaryColor") ? (String) TKRoomManager.getInstance().getMySelf().properties.get("primaryColor") : "#00000000";
            owner.put("pointerstate", false);
            owner.put("disablechat", false);
            owner.put("primaryColor", primaryColor);
            owner.put("systemversion", "");
            owner.put("version", "");
            owner.put("appType", "");
            owner.put("codeVersion", "");
            // getString throws if the room has no servername. The catch below then runs before
            // either pubMsg, so neither message is sent.
            owner.put("servername", TKRoomManager.getInstance().getRoomProperties().getString("servername"));
            owner.put("tk_ip", "");
            owner.put("tk_area", "");
            owner.put("tk_carrier", "");
            state.put("owner", owner);
            JSONObject event = new JSONObject();
            event.put("type", "roompubmsg");
            event.put("message", new JSONObject());
            state.put("event", event);
            properties.put("options", options);
            properties.put("action", "end");
            properties.put("rightOptions", rightOptions);
            properties.put("quesID", questionId);
            properties.put("state", state);
            // The Question end message with the full state goes out first, followed by a separate
            // PublishResult message with the same counts.
            TKRoomManager.getInstance().pubMsg("Question", "Question_" + serial, "__allExceptAuditor", properties.toString(), true, "ClassBegin", null);

            //发布当前所选答案结束以及答案结果
            JSONObject result = new JSONObject();
            result.put("result", getQuestionCount());
            result.put("resultNum", answerPeopleCount);
            result.put("ansTime", PopupWindowTools.getChronometerSeconds(answer_time));
            result.put("rightOptions", rightOptions);
            TKRoomManager.getInstance().pubMsg("PublishResult", "PublishResult", "__allExceptAuditor", result.toString(), true, "ClassBegin", null);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * 答题器  获取选人的总数
     */
    public void getCount() {
        // Before class begins the poll keeps firing, but each tick returns here without sending.
        if (!RoomSession.isClassBegin) {
            return;
        }
        JSONObject roomProperties = TKRoomManager.getInstance().getRoomProperties();
        if (roomProperties != null)
        {
            String serial = roomProperties.optString("serial");
            HashMap<String, Object> attr = new HashMap<>();
            attr.put("type", "getCount");
            // Asks for current answer counts with a GetQuestionCount message addressed to the
            // local peer's id and tagged with type "getCount".
            TKRoomManager.getInstance().pubMsg("GetQuestionCount", "Question_" + serial, TKRoomManager.getInstance().getMySelf().peerId, new JSONObject().toString(), false, "Question", null,attr);
        }
    }

    /**
     * 重新开始时要做的UI和参数的重置
     */
    public void clear() {
        // Returns the card to its just-opened state: statistics panel, end label, no publish
        // button, no polling.
        answer_detail.setText(context.getString(R.string.answer_details));
        answer_ll_content.setVisibility(VISIBLE);
        answer_ll_details.setVisibility(GONE);
        tvAnswerAccuracy.setVisibility(GONE);
        tvAnswerPublic.setVisibility(GONE);

        tvAnswerEndOrRestart.setText(context.getString(R.string.answer_end));
        tvAnswerEndOrRestart.setTextColor(context.getColor(R.color.white));
        tvAnswerEndOrRestart.setBackground(context.getDrawable(R.drawable.tk_shape_btn_answer_bg));

        tvAnswerPeopleCount.setText(context.getString(R.string.answer_peoples));
        getCountHandler.removeCallbacks(getCountRunnable);
        // initAnswerCount comes first so rows hidden for the previous option count come back and
        // every bar max drops to 0.
        initAnswerCount();
        initAnswerNumber();
        initAnswerSeeBar();
        answerDetailsAdapter.clear();
    }


    /**
     * 处理是否发布结果
     * @param hasPub 是否已发布结果
     */
    public void publishResultOperation(boolean hasPub) {
        // Roles 2, 98 and 6 change the correct-answer label; other roles change the publish
        // button.
        if (TKRoomManager.getInstance().getMySelf().role == 2
                || TKRoomManager.getInstance().getMySelf().role == 98
                || TKRoomManager.getInstance().getMySelf().role == 6) {
            if (hasPub) {
                String rightAnswerString ;
                if(lastAnswerBuffer != null){
                    // When results are published and the student's own answer is stored, the label
                    // shows the correct letters followed by a space and the student's answer.
                    rightAnswerString = rightAnswerStringBuilder!= null ?
                            context.getString(R.string.answer_right) + rightAnswerStringBuilder.toString() + " "+lastAnswerBuffer.toString() : lastAnswerBuffer.toString() ;
                }else{
                    rightAnswerString = rightAnswerStringBuilder!= null ? context.getString(R.string.answer_right) + rightAnswerStringBuilder.toString() : "";
                }
                tvAnswerRightOrMy.setVisibility(VISIBLE);
                tvAnswerRightOrMy.setText(rightAnswerString);
            } else {
                // Unpublished results hide the correct answer from these roles.
                tvAnswerRightOrMy.setVisibility(GONE);
            }
        }
        else if (RoomControler.isShowEndOfTheAnswerCard()) {
                // Only the publish button's text and enabled state follow hasPub here; it stays
                // disabled once results are published.
                if (hasPub) {
                    tvAnswerPublic.setText(context.getString(R.string.answer_published));
                    tvAnswerPublic.setEnabled(false);
                } else {
                    tvAnswerPublic.setText(context.getString(R.string.answer_publish));
                    tvAnswerPublic.setEnabled(true);
                }
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false does not consume the event, so each bar still handles the touch itself.
        return false;
    }

    /**
     * A single callback fired when answering ends.
     */
    public interface StatisticsListener{
        /**
         * 答题结束回调
         */
        void endAnswerCallBack();
    }

}
