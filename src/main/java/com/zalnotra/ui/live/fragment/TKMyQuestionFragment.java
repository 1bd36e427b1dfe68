/*
 * Fragment that shows one question-list tab, chosen by the type string given to newInstance:
 * published questions, all questions, or the user's own questions. It loads pages from TKLiveApi,
 * and each pull-to-refresh fetches the next page, which is placed in front of the rows already
 * shown. It reports the tab's total to the owning TKLiveQAView. On the own-questions tab an input
 * popup sends a new question, appends it locally and passes it to TKLiveSignalingApi. Remote
 * signals dispatched by the base class add, remove or annotate entries in qaDataList, which the
 * inner MyQAdapter draws as question rows with nested answer views.
 */
package com.zalnotra.ui.live.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talmeno.interfaces.OnSendClickListener;
import com.talmeno.utils.TKLog;
import com.zalnotra.R;
import com.talmeno.tools.ScreenScale;
import com.zalnotra.tools.TKToast;
import com.zalnotra.ui.live.TKBaseQARecyclerViewAdapter;
import com.zalnotra.ui.live.TKInputQuestionPopupView;
import com.zalnotra.ui.live.TKLiveAnswerView;
import com.zalnotra.ui.live.TKLiveQAView;
import com.zalnotra.ui.live.TKQuestionTextView;
import com.zalnotra.ui.live.helper.TKBaseResponseCallBack;
import com.zalnotra.ui.live.helper.TKLiveApi;
import com.zalnotra.ui.live.helper.TKLiveSignalingApi;
import com.zalnotra.ui.live.model.TKLiveAnswerModel;
import com.zalnotra.ui.live.model.TKMyQuestionModel;
import com.zalnotra.ui.live.model.TKQADataModel;
import com.zalnotra.ui.live.model.TKQAModel;
import com.zalnotra.utils.DataUtil;
import com.zalnotra.utils.TKJsonUtil;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

public class TKMyQuestionFragment extends TKBaseQAFragment {
    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefresh;
    private MyQAdapter mQAAdapter;
    protected TKInputQuestionPopupView mInputView;
    private TextView mInputTv;
    private LinearLayout mInputLl;
    /**
     * Page index sent with each list request: it starts at 1, is raised before each refresh, and
     * is lowered again when a request fails, so the next refresh asks for the same page.
     */
    private int pageNum = 1;
    /**
     * Page length used to detect the last page: a reply with fewer than 20 items turns refresh
     * off.
     */
    private int pageSize = 20;
    private String mType;
    /**
     * List handed to the adapter: loaded pages are inserted at the front, while new or signaled
     * items are appended at the end.
     */
    private List<TKQADataModel> qaDataList = new ArrayList<>();
    /**
     * Null when the no-argument constructor is used; every call on it in this class is guarded by
     * a null check.
     */
    private TKLiveQAView mTKLiveQAView;
    private LinearLayoutManager mLayoutManger;
    private String questionContent;
    /**
     * Question count for this tab; it is taken from the server total and then adjusted locally as
     * items are added or removed.
     */
    private int mCount;

    /**
     * Android uses this constructor when it recreates the fragment, which leaves mTKLiveQAView
     * null.
     */
    public TKMyQuestionFragment() {
    }

    public TKMyQuestionFragment(TKLiveQAView tkLiveQAView) {
        mTKLiveQAView = tkLiveQAView;
    }

    /**
     * Tab type goes into the arguments bundle, which onCreate reads into mType before initView
     * needs it.
     */
    public static TKMyQuestionFragment newInstance(String param, TKLiveQAView tkLiveQAView) {
        TKMyQuestionFragment fragment = new TKMyQuestionFragment(tkLiveQAView);
        Bundle args = new Bundle();
        args.putString(KEY_ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getString(KEY_ARG_PARAM);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tk_layout_fragment_my_question;
    }

    @Override
    protected void initView() {
        ScreenScale.scaleView(mView);
        mRefresh = mView.findViewById(R.id.refresh_my_question);
        mRecyclerView = mView.findViewById(R.id.rv_my_question);
        mInputTv = mView.findViewById(R.id.tv_input_question);
        mInputLl = mView.findViewById(R.id.ll_input_question);
        // mType must already be set here. The input bar and popup exist only on the own-questions
        // tab, and initListener checks mInputView to decide whether to wire the input.
        if (mType.equals(TYPE_MY_QUESTION)) {
            mInputLl.setVisibility(View.VISIBLE);
            mInputView = new TKInputQuestionPopupView((Activity) mContext);
        } else {
            mInputLl.setVisibility(View.GONE);
        }
        mLayoutManger = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManger);
        mQAAdapter = new MyQAdapter(mContext);
        mRecyclerView.setAdapter(mQAAdapter);
        mQAAdapter.setData(qaDataList);
    }

    @Override
    public void initData() {
        requestQAData();
    }

    @Override
    protected void initListener() {
        mRefresh.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Each pull fetches the next page; finishRefresh undoes this increment if the
                // request fails.
                pageNum++;
                requestQAData();
            }
        });
        if (mInputView != null) {
            mInputTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Text submitted from the popup is saved in questionContent and sent at once.
                    mInputView.showBoardPopupWindow(mView, true, new OnSendClickListener() {
                        @Override
                        public void ShowText(String string) {
                            questionContent = string;
                            requestAskQuestion();
                        }

                        @Override
                        public void textChange(String string) {
                        }
                    });
                }
            });
        }
    }

    /**
     * 我的提问发送问题
     */
    public void requestAskQuestion() {
        // On success the server reply is parsed into a MyQuestionData, added to the local list,
        // then passed to the signaling API; on failure only a toast is shown.
        TKLiveApi.getInstance().requestAskQuestion(questionContent, new TKBaseResponseCallBack() {
            @Override
            public void onSuccess(String response) {
                TKMyQuestionModel.MyQuestionData data = TKJsonUtil.jsonToBean(response, TKMyQuestionModel.class).getData();
                setMyQuestionData(data);
                TKLiveSignalingApi.getInstance().sendSignalingMyQuestion(data);
            }

            @Override
            public void onFailure(int statusCode, String failureContent) {
                TKToast.showToast(mContext, mContext.getString(R.string.request_failed));
            }
        });
    }

    /**
     * 设置我的提问
     *
     * @param data myQuestionData
     */
    private void setMyQuestionData(TKMyQuestionModel.MyQuestionData data) {
        // The reply is converted into a list item, appended as the last row, the count is raised
        // by one and the last row is scrolled into view. For example, with 5 items and mCount 5,
        // the list grows to 6, the tab shows 6 and row index 5 is shown.
        TKQADataModel qadata = TKQADataModel.clone(data);
        qaDataList.add(qadata);
        mQAAdapter.setData(qaDataList);
        setQACountData(++mCount);
        mLayoutManger.scrollToPositionWithOffset(mQAAdapter.getItemCount() - 1, 0);
    }

    /**
     * 获得当前tab列表的数据
     */
    public void requestQAData() {
        TKLiveApi.getInstance().requestQAData(mType, pageNum, new TKBaseResponseCallBack() {
            @Override
            public void onSuccess(String response) {
                // The page and the server's total count are applied before the refresh indicator
                // is closed as successful.
                TKQAModel qaModel = TKJsonUtil.jsonToBean(response.toString(), TKQAModel.class);
                setQAData(qaModel.getData());
                setQACountData(qaModel.getCount());
                finishRefresh(true);
            }

            @Override
            public void onFailure(int statusCode, String failureContent) {
                TKToast.showToast(mContext, mContext.getString(R.string.request_failed));
                finishRefresh(false);
            }
        });
    }

    /**
     * 更新问答数量
     *
     * @param count
     */
    private void setQACountData(int count) {
        // The stored value is the base for later local increments and decrements.
        mCount = count;
        if (mTKLiveQAView != null) {
            mTKLiveQAView.setTabPositionCount(mType, count);
        }
    }

    /**
     * 设置当前Tab下的数据列表
     *
     * @param data 问答列表类实体
     */
    private void setQAData(List<TKQADataModel> data) {
        // A page shorter than pageSize, or an empty one, marks the end: refresh is turned off, and
        // a no-more toast shows only for pages after the first. For example, pageNum 3 returning 7
        // items inserts them, disables refresh and shows the toast.
        if (data != null && !data.isEmpty()) {
            if (data.size() < pageSize) {
                mRefresh.setEnableRefresh(false);
                if (pageNum != 1) {
                    // 没有更多
                    TKToast.showToast(mContext, R.string.footer_nothing);
                }
            }
            // Each new page goes in front of the rows already shown, so rows loaded earlier stay
            // at the bottom.
            qaDataList.addAll(0, data);
            mQAAdapter.setData(qaDataList);
            // Only the first page scrolls to the last row; later pages leave the scroll position
            // alone.
            if (pageNum == 1) {
                mLayoutManger.scrollToPositionWithOffset(mQAAdapter.getItemCount() - 1, 0);
            }
        } else {
            mRefresh.setEnableRefresh(false);
            if (pageNum != 1) {
                // 没有更多
                TKToast.showToast(mContext, R.string.footer_nothing);
            }
        }

    }

    /**
     * 刷新
     *
     * @param flag
     */
    private void finishRefresh(boolean flag) {
        // On failure pageNum is stepped back so that a repeated pull asks for the same page again;
        // on success it stays.
        mRefresh.finishRefresh(flag);
        if (!flag) {
            pageNum--;
        }
    }

    @Override
    protected void setAllData(TKQADataModel tkqaDataModel) {
        // Only the all-questions tab takes incoming questions. Each one is appended, the list
        // scrolls to it, and a broadcast intent is sent.
        if (TYPE_ALL_QUESTION.equals(mType)) {
            qaDataList.add(tkqaDataModel);
            if (mQAAdapter != null) {
                mQAAdapter.notifyDataSetChanged();
            }
            if (mLayoutManger != null) {
                mLayoutManger.scrollToPositionWithOffset(mQAAdapter.getItemCount() - 1, 0);
            }
            Intent intent = new Intent("com.velmeren.plus.live.dot.show");
            mContext.sendBroadcast(intent);
        }
    }

    @Override
    protected void setAnswerData(String questionId, TKLiveAnswerModel data) {
        // The loop finds the first question whose id matches, creates its reply list if absent,
        // appends the answer and stops. An unknown questionId changes nothing, and getId() must be
        // non-null for every listed item.
        for (TKQADataModel m : qaDataList) {
            if (!m.getId().equals(questionId)) {
                continue;
            }
            List<TKLiveAnswerModel> list = m.getReplyList();
            if (list == null) {
                list = new ArrayList<>();
                m.setReplyList(list);
            }
            list.add(data);
            if (mQAAdapter != null) {
                mQAAdapter.notifyDataSetChanged();
            }
            // Only the own-questions tab shows a reply toast, while any tab that has a parent view
            // gets its dot set.
            if (mType.equals(TYPE_MY_QUESTION)) {
                TKToast.showToast(mContext, R.string.remind_reply_content);
            }
            if (mTKLiveQAView != null) {
                mTKLiveQAView.setTabPositionDot(mType);
            }
            break;
        }
    }

    @Override
    protected void setUnPublishData(String questionId, TKQADataModel tkqaDataModel) {
        if (TYPE_PUBLISHED_QUESTION.equals(mType)) {
            // Matching uses TKQADataModel.equals against the freshly parsed object; with no match
            // neither the list nor the count changes.
            if (!qaDataList.contains(tkqaDataModel)) {
                return;
            }
            qaDataList.remove(tkqaDataModel);
            if (mQAAdapter != null) {
                mQAAdapter.notifyDataSetChanged();
            }
            if (mTKLiveQAView != null) {
                mTKLiveQAView.setTabPositionCount(mType, --mCount);
            }
        }
    }

    @Override
    protected void setPublishData(String questionId, TKQADataModel tkqaDataModel) {
        if (TYPE_PUBLISHED_QUESTION.equals(mType)) {
            // A question already in the list is ignored, so a repeated publish signal neither
            // duplicates the row nor raises mCount.
            if (qaDataList.contains(tkqaDataModel)) {
                return;
            }
            qaDataList.add(tkqaDataModel);
            if (mQAAdapter != null) {
                mQAAdapter.notifyDataSetChanged();
            }
            if (mLayoutManger != null) {
                mLayoutManger.scrollToPositionWithOffset(mQAAdapter.getItemCount() - 1, 0);
            }
            if (mTKLiveQAView != null) {
                // mCount changes here only when a parent view exists to display it.
                mCount++;
                TKLog.d("goyw", "mCount :" + mCount);
                mTKLiveQAView.setTabPositionCount(mType, mCount);
                mTKLiveQAView.setTabPositionDot(mType);
            }
        }
    }

    @Override
    protected void setDisableQuestion(boolean isDisableQuestion) {
        // The disabled state replaces the prompt text and turns off clicks, so the input popup
        // can't be opened.
        if (isDisableQuestion) {
            mInputTv.setText(mContext.getString(R.string.forbidden_ask_questions));
            mInputTv.setEnabled(false);
        } else {
            mInputTv.setText(mContext.getString(R.string.enter_your_question));
            mInputTv.setEnabled(true);
        }
    }

    /**
     * Adapter that draws one question per row with its answers stacked beneath it; rows come from
     * dataList in the base adapter class.
     */
    class MyQAdapter extends TKBaseQARecyclerViewAdapter<TKQADataModel, MyQAdapter.MyQuestionViewHolder> {

        private Context mContext;
        private LayoutInflater inflater;

        MyQAdapter(Context context) {
            this.mContext = context;
            this.inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public MyQuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.tk_layout_live_question_rv_item, parent, false);
            return new MyQuestionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyQuestionViewHolder holder, int position) {
            TKQADataModel model = dataList.get(position);
            String content = model.getContent();
            // The asker's name is hidden on the own-questions tab and shown on the others.
            if (mType.equals(TYPE_MY_QUESTION)) {
                holder.nameTv.setVisibility(View.GONE);
            } else {
                holder.nameTv.setVisibility(View.VISIBLE);
                holder.nameTv.setText(model.getUserName());
            }
            holder.labelTv.setVisibility(View.VISIBLE);
            holder.contentTv.setQuestionText(model.getUserRoleId(), content);
            holder.dateTv.setText(DataUtil.formatDate(model.getCreateTime()));
            List<TKLiveAnswerModel> answerList = model.getReplyList();
            // The answer container is cleared first because a recycled holder still holds views
            // added for its previous row.
            holder.answerContainerLl.removeAllViews();
            if (answerList == null || answerList.isEmpty()) {
                holder.answerContainerLl.setVisibility(View.GONE);
            } else {
                holder.answerContainerLl.setVisibility(View.VISIBLE);
                for (int i = 0; i < answerList.size(); i++) {
                    TKLiveAnswerModel answerModel = answerList.get(i);
                    // Only answers whose questionId matches this question are shown, and a divider
                    // follows each one unless it is the list's last entry. For example, three
                    // matching answers give answer, line, answer, line, answer.
                    if (answerModel.getQuestionId().equals(model.getId())) {
                        TKLiveAnswerView answerView = new TKLiveAnswerView(mContext);
                        answerView.setLiveAnswerData(answerModel);
                        holder.answerContainerLl.addView(answerView);
                        if (i != answerList.size() - 1) {
                            LayoutInflater.from(mContext).inflate(R.layout.tk_layout_live_answer_line, holder.answerContainerLl);
                        }
                    }
                }
            }
            // The bottom separator is hidden only on the final row.
            if (position != dataList.size() - 1) {
                holder.bottomLineView.setVisibility(View.VISIBLE);
            } else {
                holder.bottomLineView.setVisibility(View.GONE);
            }

        }

        class MyQuestionViewHolder extends RecyclerView.ViewHolder {
            TextView labelTv;
            TKQuestionTextView contentTv;
            TextView nameTv;
            TextView dateTv;
            View bottomLineView;
            LinearLayout answerContainerLl;

            public MyQuestionViewHolder(@NonNull View itemView) {
                super(itemView);
                labelTv = itemView.findViewById(R.id.tv_question_item_label);
                contentTv = itemView.findViewById(R.id.tv_question_item_content);
                nameTv = itemView.findViewById(R.id.tv_question_item_name);
                dateTv = itemView.findViewById(R.id.tv_question_item_date);
                bottomLineView = itemView.findViewById(R.id.view_bottom_line_question);
                answerContainerLl = itemView.findViewById(R.id.ll_answer_container);
            }
        }
    }
}
