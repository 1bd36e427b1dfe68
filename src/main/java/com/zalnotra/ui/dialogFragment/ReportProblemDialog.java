/*
 * Shows a centered dialog where a room user picks problem types from a list fetched from the
 * server, can type a description and, for role 0, can pick a room member, then submits a work
 * order over HTTP. The constructor sizes the window, starts the question fetch and then inflates
 * the layout. The fetch callback fills the question grid and narrows the window to fit the widest
 * title. The commit button validates the input, calls commitReportRequest and then dismiss, which
 * resets every input so the same instance can be shown again. After a successful submit, show
 * refuses to open for one minute.
 */
package com.zalnotra.ui.dialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmeno.Config;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.zalnotra.R;
import com.zalnotra.adapter.BaseRecyclerViewAdapter;
import com.zalnotra.adapter.ReportProblemAdapter;
import com.zalnotra.adapter.ReportStudentsAdapter;
import com.zalnotra.entity.ReportProblemBean;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomSession;
import com.zalnotra.room.RoomVariable;
import com.zalnotra.tools.GetSystenLanguageUtil;
import com.talmeno.utils.KeyBoardUtil;
import com.talmeno.tools.ScreenScale;
import com.zalnotra.tools.TKToast;
import com.talmeno.utils.Tools;
import com.loopj.android.http.RequestParams;
import com.velmeren.room.RoomUser;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportProblemDialog extends Dialog implements View.OnClickListener, BaseRecyclerViewAdapter.OnItemClickListener {

    private Context mContext;
    private ReportProblemAdapter adapter;
    private RecyclerView recyclerView;
    private List<ReportProblemBean> list;
    /**
     * Question ids of the checked problems, handed to the adapter through setData and sent as
     * "questionid"; dismiss clears it.
     */
    private List<String> selectList;
    private EditText editText;
    /**
     * Set to false by a successful submit and back to true by a helper thread 60 seconds later;
     * while false, show only toasts.
     */
    private boolean checkIsCanShow = true;
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);

    private ImageView ivStudent, ivtype1, ivtype2;
    private TextView tvStudent, tvType1, tvType2;
    private CardView cvStudentList;
    private RecyclerView rvStudentList;
    private LinearLayoutManager rvStuLaymag ;
    private GridLayoutManager questionLaymag ;

    /**
     * Rows of the member picker, rebuilt from RoomSession.memberList each time the picker opens. A
     * row with an empty id is the "no students" placeholder.
     */
    private List<ReportProblemBean> reportStumBeans;
    private ReportStudentsAdapter reportStudentsAdapter;
    /**
     * Index into reportStumBeans of the chosen member, or -1 when none is chosen. A value of 0 or
     * more makes commit send "studentUserid".
     */
    private int stuSelect = -1;


    private LocationManager locationManager;

    private String locationProvider;
    private View rootView;
    private String country ;
    private String city ;

    public static final int LOCATION_CODE = 1005;


    public ReportProblemDialog(Context context) {
        this(context, R.style.ReportDialogStyle);
    }

    public ReportProblemDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;

        // The height scales 550/768 of the screen height, with 1.2 extra on phones, and the width
        // keeps a 600:475 ratio. For example, a 768 px screen on a pad gives a height of 550 and a
        // width of 550*600/475 = 694.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        int rootH = (int) ((ScreenScale.getScreenHeight() * 550) / 768 * (Tools.isPad(mContext) ? 1.0 : 1.2));
        int rootW = rootH * 600 / 475;
        lp.width = rootW;
        lp.height = rootH;
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(false);
        // initData runs before initView, so the callback it registers depends on adapter,
        // recyclerView and questionLaymag, which initView creates.
        initData();
        initView();

    }


    private void initData(){
        selectList = new ArrayList<>();
        list = new ArrayList<>();
        String url = Config.REQUEST_HEADERS + RoomVariable.host + ":" + RoomVariable.port + "/ClientAPI/workOrderQuestion";
        String sysytemLanguage = GetSystenLanguageUtil.getSysytemLanguage(mContext);
        RequestParams params = new RequestParams();
        // When the language string is empty, no "lang" parameter is added at all, so the server
        // chooses. Otherwise zh-CN maps to "zh", zh-TW stays as it is, and anything else becomes
        // "en".
        if (!TextUtils.isEmpty(sysytemLanguage)){
            if (sysytemLanguage.contains("zh-CN")) {
                params.put("lang","zh");
            } else if (sysytemLanguage.contains("zh-TW")) {
                params.put("lang","zh-TW");
            } else {
                params.put("lang","en");
            }    //设置默认语言，默认为英文
        }

        HttpHelp.getInstance().post(url, params, new ResponseCallBack() {
            @Override
            public void success(int statusCode, JSONObject response) {
                try {
                    int result = response.getInt("result");
                    // Only result 0 fills the list. Any other result, a JSON error or a failure
                    // leaves the grid empty.
                    if (result == 0) {
                        JSONArray jsonArray = response.getJSONArray("data");
                        int maxWidthPosition=0;
                        int tvContentMaxLength =0;
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ReportProblemBean bean = new ReportProblemBean();
                            bean.setCheck(false);
                            bean.setQuestionId(jsonObject.getString("questionid"));
                            bean.setTitle(jsonObject.getString("title"));
                            // Tracks the title with the most characters, whose rendered width is
                            // measured later to size the window.
                            if (tvContentMaxLength<bean.getTitle().length()){
                                tvContentMaxLength = bean.getTitle().length();
                                maxWidthPosition= i;
                            }
                            list.add(bean);
                        }
                        adapter.notifyDataSetChanged();

                        final int maxPosition = maxWidthPosition;
                        // Posted so that it runs after the RecyclerView has laid out the new
                        // items. findViewByPosition returns null for an item that is not laid out,
                        // and a zero width means the item is not measured yet; both cases keep the
                        // original size.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                View maxView = questionLaymag.findViewByPosition(maxPosition);
                                if (maxView == null){
                                    return;
                                }
                                TextView viewById = maxView.findViewById(R.id.tv_content);
                                int measuredWidth = viewById.getMeasuredWidth();
                                if (measuredWidth == 0){
                                    return;
                                }
                                Window window = getWindow();
                                WindowManager.LayoutParams lp = window.getAttributes();
                                if (Tools.isPad(mContext)){
                                    // Shrinks the window by the grid's spare width, so that two of
                                    // the widest titles plus an sp padding just fit. Example: a
                                    // grid 800 px wide, a title 300 px wide and a padding of 180
                                    // px give 800-(600+180)=20, so the window loses 20 px. A
                                    // negative spare width widens it instead.
                                    lp.width = lp.width  - (recyclerView.getMeasuredWidth()-(measuredWidth*2 + KeyBoardUtil.sp2px(mContext,90)));
                                }else {
                                    lp.width = lp.width  - (recyclerView.getMeasuredWidth()-(measuredWidth*2 + KeyBoardUtil.sp2px(mContext,110)));
                                }

                                window.setAttributes(lp);
                            }
                        });

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(int statusCode, Throwable error, JSONObject errorResponse) {
            }
        });
    }

    @Override
    public void show() {
        // Blocks reopening during the one-minute window that starts after a successful submit.
        if (checkIsCanShow) {
            super.show();
        } else {
            TKToast.showToast(mContext, mContext.getString(R.string.repeat_operation_message));
        }

    }

    private void initView() {
        rootView = View.inflate(mContext, R.layout.dialog_problem_report, null);
        setContentView(rootView);
        recyclerView = findViewById(R.id.recyclerView);
        editText = findViewById(R.id.et_other_content);
        RelativeLayout rlTypeLayout = findViewById(R.id.rl_tea_contorl);

        ivtype1 =  findViewById(R.id.iv_select_type1);
        ivtype2 =  findViewById(R.id.iv_select_type2);

        tvType1 =  findViewById(R.id.tv_select_type1);
        tvType2 =  findViewById(R.id.tv_select_type2);

        NestedScrollView scrollView =  findViewById(R.id.scrollView);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The picker's margins are computed from the arrow's position when it opens, so
                // scrolling collapses it rather than letting it drift.
                if (cvStudentList.getVisibility() == View.VISIBLE){
                    cvStudentList.setVisibility(View.GONE);
                    ivStudent.setImageResource(R.drawable.tk_iv_report_down);
                }
            }
        });

        tvStudent =  findViewById(R.id.tv_report_tudents);
        ivStudent =  findViewById(R.id.iv_report_tudents);
        cvStudentList =  findViewById(R.id.cv_student_list);
        rvStudentList =  findViewById(R.id.rv_student_list);


        // Role 0 gets the two report-type tabs and the member picker, with type 1 selected first.
        // Roles 2, 98, 6 and 4 lose the free-text field and can only tick problems.
        if (TKRoomManager.getInstance().getMySelf().role == 0) {
            ivtype1.setSelected(true);
            rvStuLaymag = new LinearLayoutManager(mContext);
            rvStudentList.setLayoutManager(rvStuLaymag);
            rlTypeLayout.setVisibility(View.VISIBLE);
            ivtype1.setOnClickListener(this);
            tvType1.setOnClickListener(this);
            ivtype2.setOnClickListener(this);
            tvType2.setOnClickListener(this);
            tvStudent.setOnClickListener(this);
            ivStudent.setOnClickListener(this);
        }else if (TKRoomManager.getInstance().getMySelf().role == 2
                || TKRoomManager.getInstance().getMySelf().role == 98
                || TKRoomManager.getInstance().getMySelf().role == 6
                || TKRoomManager.getInstance().getMySelf().role == 4) {
            editText.setVisibility(View.GONE);
        }

        //关闭
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        //提交
        findViewById(R.id.tv_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A submit needs at least one ticked problem or some typed text. In addition, when
                // the member picker label is showing (type 2 tab), a member must be chosen.
                if (selectList.size() <= 0&&TextUtils.isEmpty(editText.getText().toString())) {
                    TKToast.showToast(mContext, mContext.getString(R.string.please_add_the_problem));
                } else {
                    if (tvStudent.getVisibility() == View.VISIBLE && stuSelect<0){
                        TKToast.showToast(mContext,mContext.getString(R.string.tk_report_select_stu));
                        return;
                    }
                    // commitReportRequest reads the text field and the selection, which dismiss
                    // resets, so it has to run first.
                    commitReportRequest();
                    dismiss();
                }
            }
        });

        // The grid has two columns, which the width adjustment in initData relies on when it
        // doubles the widest title.
        questionLaymag = new GridLayoutManager( mContext, 2);
        recyclerView.setLayoutManager(questionLaymag);
        adapter = new ReportProblemAdapter(mContext);
        adapter.setData(list, selectList);
        recyclerView.setAdapter(adapter);


    }


    private void commitReportRequest() {
        String url = Config.REQUEST_HEADERS + RoomVariable.host + ":" + RoomVariable.port + "/ClientAPI/subWorkOrder";

        String msg = editText.getText().toString();

        RequestParams params = new RequestParams();
        params.put("serial", RoomInfo.getInstance().getSerial());
        params.put("questionid", selectList);
        params.put("companyid", RoomInfo.getInstance().getCompanyid());
        // Roles 0 and 4 send themselves as "teaInfo". Roles 2, 98 and 6 send themselves as
        // "stuInfo" and send the first room user with role 0 as "teaInfo". If no such user is
        // found, "teaInfo" is left out.
        if (TKRoomManager.getInstance().getMySelf().role == 0
                || TKRoomManager.getInstance().getMySelf().role == 4) {
            params.put("teaInfo", getUserJson(TKRoomManager.getInstance().getMySelf()));
        } else if (TKRoomManager.getInstance().getMySelf().role == 2
                || TKRoomManager.getInstance().getMySelf().role == 98
                || TKRoomManager.getInstance().getMySelf().role == 6) {
            if (TKRoomManager.getInstance().getUsers().size() > 0) {
                for (RoomUser roomUser : TKRoomManager.getInstance().getUsers().values()) {
                    if (roomUser.role == 0) {
                        params.put("teaInfo", getUserJson(roomUser));
                        break;
                    }
                }
            }
            params.put("stuInfo", getUserJson(TKRoomManager.getInstance().getMySelf()));
        }
        params.put("roomInfo", getRoomJson());
        // A chosen student replaces any "stuInfo" set above, while still in the room. The bean's
        // questionId holds that user's peerId.
        if (stuSelect>=0){
            params.put("studentUserid", reportStumBeans.get(stuSelect).getQuestionId());
            RoomUser student = TKRoomManager.getInstance().getUser(reportStumBeans.get(stuSelect).getQuestionId());
            if (student != null) {
                params.put("stuInfo", getUserJson(student));
            }
        }
        params.put("userid", TKRoomManager.getInstance().getMySelf().peerId);
        params.put("subRole", TKRoomManager.getInstance().getMySelf().role);
        params.put("nickname", TKRoomManager.getInstance().getMySelf().nickName);
        // The "content" field is sent only when text was typed, so a report with problems ticked
        // but no text has no "content" key.
        if (!TextUtils.isEmpty(msg)) {
            params.put("content", msg);
        }

        HttpHelp.getInstance().post(url, params, new ResponseCallBack() {
            @Override
            public void success(int statusCode, JSONObject response) {
                try {
                    int result = response.getInt("result");
                    if (result == 0) {
                        TKToast.showToast(mContext, mContext.getString(R.string.tk_report_commit_msg));
                        // The flag is cleared from the response callback and restored by a plain
                        // thread after a 60 second sleep, so show stays blocked for that minute.
                        checkIsCanShow = false;
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(60 * 1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                checkIsCanShow = true;
                            }
                        });
                        thread.start();
                    } else {
                        TKToast.showToast(mContext, mContext.getString(R.string.tk_core_request_failed));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(int statusCode, Throwable error, JSONObject errorResponse) {
                TKToast.showToast(mContext, mContext.getString(R.string.tk_core_request_failed));
            }
        });
    }

    /**
     * 点击学生列表以外的地方收起学生列表
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked. Touches on the label or the arrow are excluded so that
        // their onClick toggle alone decides the state; otherwise the list would close here and
        // then reopen in onClick.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (cvStudentList.getVisibility() == View.VISIBLE){
                if (!Tools.isInView(ev,cvStudentList)&&!Tools.isInView(ev,tvStudent)&&!Tools.isInView(ev,ivStudent)){
                    cvStudentList.setVisibility(View.GONE);
                    ivStudent.setImageResource(R.drawable.tk_iv_report_down);
                }
            }
        }
        // The event is always passed on, so the touch still reaches its target after the list
        // collapses.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void dismiss() {
        // For role 0 the dialog returns to the type 1 tab with no member chosen, matching the
        // state initView sets up.
        if (TKRoomManager.getInstance().getMySelf().role == 0){
            onTabUi(true);
            tvStudent.setText(mContext.getString(R.string.tk_report_select_stu));
            stuSelect=-1;
        }
        NestedScrollView scrollView =  findViewById(R.id.scrollView);
        scrollView.scrollTo(0,0);
        //清除数据
        editText.setText("");
        editText.clearFocus();
        if (cvStudentList.getVisibility() == View.VISIBLE){
            cvStudentList.setVisibility(View.GONE);
            ivStudent.setImageResource(R.drawable.tk_iv_report_down);
        }


        // The fetched questions are kept and only unchecked, so reopening does not fetch them
        // again.
        for (ReportProblemBean reportProblemBean : list) {
            reportProblemBean.setCheck(false);
        }
        selectList.clear();
        adapter.setData(list, selectList);
        adapter.notifyDataSetChanged();
        super.dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * 封装老师学生数据的json对象
     */
    private JSONObject getUserJson(RoomUser roomUser) {
        // Copies the user's name, role, peerId and four entries from its properties map.
        // org.json's put drops a key when the value is null, so a missing property does not appear
        // in the output.
        JSONObject teaInfoJson = new JSONObject();
        try {
            teaInfoJson.put("nickName", roomUser.nickName);
            teaInfoJson.put("role", roomUser.role);
            teaInfoJson.put("userid", roomUser.peerId);
            teaInfoJson.put("deviceModel", (String) roomUser.properties.get("deviceModel"));
            teaInfoJson.put("systemversion", (String) roomUser.properties.get("systemversion"));
            teaInfoJson.put("tk_area", (String) roomUser.properties.get("tk_area"));
            teaInfoJson.put("tk_ip", (String) roomUser.properties.get("tk_ip"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return teaInfoJson;
    }

    /**
     * 房间信息json 对象
     */
    private JSONObject getRoomJson() {
        JSONObject roomInfoJson = new JSONObject();
        try {
            roomInfoJson.put("roomid", RoomInfo.getInstance().getSerial());
            roomInfoJson.put("roomname", RoomInfo.getInstance().getRoomName());
            roomInfoJson.put("roomtype", RoomInfo.getInstance().getRoomType());
            roomInfoJson.put("starttime", RoomInfo.getInstance().starttime);
            roomInfoJson.put("endtime", RoomInfo.getInstance().getEndtime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return roomInfoJson;
    }


    @Override
    public void onItemClick(RecyclerView.Adapter adapter, View view, int position) {
        // The placeholder row has an empty id and ignores taps.
        if (TextUtils.isEmpty(reportStumBeans.get(position).getQuestionId())){
            return;
        }
        // Tapping the chosen row again deselects it. Tapping a different row unchecks the old row
        // and redraws it first, so only one row is ever checked.
        if (stuSelect == position) {
            stuSelect = -1;
        } else {
            if (stuSelect >= 0) {
                reportStumBeans.get(stuSelect).setCheck(false);
                reportStudentsAdapter.notifyItemChanged(stuSelect);
            }
            stuSelect = position;
        }
        // The label shows the tapped row's title when a member is chosen and the prompt text when
        // the choice is cleared. The tapped row's check flag follows the same outcome.
        tvStudent.setText(stuSelect>= 0? reportStumBeans.get(position).getTitle():mContext.getString(R.string.tk_report_select_stu));
        reportStumBeans.get(position).setCheck(stuSelect!=-1);
        reportStudentsAdapter.notifyItemChanged(position);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ivStudent.getId()||v.getId() == tvStudent.getId()){
            if (cvStudentList.getVisibility() == View.GONE){
                if (reportStumBeans == null) {
                    reportStumBeans = new ArrayList<>();
                }
                // The chosen member is remembered by peerId, not by index, because the list is
                // rebuilt. stuSelect becomes that member's new index, or stays -1 if the member is
                // no longer listed.
                String selectedId = stuSelect >= 0 ? reportStumBeans.get(stuSelect).getQuestionId() : null;
                reportStumBeans.clear();
                stuSelect = -1;

                RoomSession.getInstance().getMemberList();
                for (int i = 0; i <RoomSession.memberList.size() ; i++) {
                    // Every member whose role is not 1 is offered.
                    if (RoomSession.memberList.get(i).role!=1){
                        boolean isSelected = selectedId != null && selectedId.equals(RoomSession.memberList.get(i).peerId);
                        if (isSelected) {
                            stuSelect = reportStumBeans.size();
                        }
                        reportStumBeans.add(new ReportProblemBean(RoomSession.memberList.get(i).peerId,
                                RoomSession.memberList.get(i).nickName,isSelected));
                    }
                }
                if (stuSelect < 0) {
                    tvStudent.setText(mContext.getString(R.string.tk_report_select_stu));
                }
                // An empty result gets one placeholder row, so the card is never empty.
                if (reportStumBeans.size()==0){
                    reportStumBeans.add(new ReportProblemBean("",mContext.getString(R.string.tk_report_notstu),false));
                }
                reportStudentsAdapter =
                        new ReportStudentsAdapter(mContext, reportStumBeans, R.layout.tk_item_report_user);
                rvStudentList.setAdapter(reportStudentsAdapter);


                // INVISIBLE still lets the card be measured and laid out, while hiding it until
                // the posted runnable has computed its size and position.
                cvStudentList.setVisibility(View.INVISIBLE);

                cvStudentList.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams cvLayoutParam = (RelativeLayout.LayoutParams) cvStudentList.getLayoutParams();
                        // The card's height is capped at 304/551 of the dialog root. For example,
                        // a root 1102 px high caps the card at 608 px, and a shorter card keeps
                        // its own height.
                        if (cvStudentList.getMeasuredHeight()>rootView.getHeight()*304/551){
                            cvLayoutParam.height =rootView.getHeight()*304/551;
                        }

                        // The card's right edge is aligned with the arrow's right edge, and its
                        // top is placed under the arrow's bottom. Both are shifted by the scroll
                        // view's offset in the parent plus half of 19 dp.
                        cvLayoutParam.leftMargin = ivStudent.getRight()-cvStudentList.getMeasuredWidth()
                                +findViewById(R.id.scrollView).getLeft()+KeyBoardUtil.dp2px(getContext(),19)/2;
                        cvLayoutParam.topMargin= ivStudent.getBottom()
                                +findViewById(R.id.scrollView).getTop()+KeyBoardUtil.dp2px(getContext(),19)/2;
                        cvStudentList.setLayoutParams(cvLayoutParam);

                        cvStudentList.setVisibility(View.VISIBLE);
                        if (stuSelect>=0){
                            // Brings a remembered selection into view after the card reappears.
                            rvStuLaymag.scrollToPosition(stuSelect);
                        }
                    }
                });
                reportStudentsAdapter.setOnItemClickListener(this);
            }else {
                cvStudentList.setVisibility(View.GONE);
            }
            ivStudent.setImageResource(cvStudentList.getVisibility() == View.VISIBLE?R.drawable.tk_iv_report_up:R.drawable.tk_iv_report_down);
        }else if (v.getId() == ivtype1.getId() || v.getId() == tvType1.getId()){
            // Going back to type 1 drops any member choice, since that tab hides the picker and
            // commit no longer requires a member.
            if (ivStudent.getVisibility() == View.VISIBLE){
                stuSelect = -1;
                tvStudent.setText(mContext.getString(R.string.tk_report_select_stu));
            }
            onTabUi(true);
        }else if (v.getId() == ivtype2.getId() || v.getId() == tvType2.getId()){
            onTabUi(false);
        }
    }


    /**
     * true selects type 1 and hides the member label and arrow; false selects type 2 and shows
     * them. The two tab texts swap colors to mark the selected tab.
     */
    private void onTabUi(boolean type1) {
        ivStudent.setVisibility(type1?View.GONE:View.VISIBLE);
        tvStudent.setVisibility(type1?View.GONE:View.VISIBLE);

        ivtype2.setSelected(!type1);
        ivtype1.setSelected(type1);
        tvType1.setTextColor(getContext().getColor(type1?R.color.tk_report_type2:R.color.tk_report_type1));
        tvType2.setTextColor(getContext().getColor(type1?R.color.tk_report_type1:R.color.tk_report_type2));
    }


}
