/*
 * Shows one answer. The constructor inflates the item layout into this view, and setLiveAnswerData
 * fills in the answer content, the answerer's name and the formatted creation time.
 */
package com.zalnotra.ui.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnotra.R;
import com.zalnotra.tools.HttpTextView;
import com.zalnotra.ui.live.model.TKLiveAnswerModel;
import com.zalnotra.utils.DataUtil;

public class TKLiveAnswerView extends RelativeLayout {

    /**
     * 回答内容
     */
    HttpTextView answerContentTv;

    /**
     * 回答人名字
     */
    TextView answerNameTv;

    /**
     * 回答日期
     */
    TextView answerDateTv;

    private Context mContext;

    public TKLiveAnswerView(Context context) {
        this(context,null);
    }

    public TKLiveAnswerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TKLiveAnswerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        // Passing this as the root adds the layout's views as children, which the findViewById
        // calls below depend on.
        View.inflate(mContext, R.layout.tk_layout_live_answer_item, this);
        answerContentTv = (HttpTextView) findViewById(R.id.tv_answer_item_content);
        answerNameTv = (TextView) findViewById(R.id.tv_answer_item_name);
        answerDateTv = (TextView) findViewById(R.id.tv_answer_item_date);
    }

    /**
     * 设置回答数据
     * @param answerModel
     */
    public void setLiveAnswerData(TKLiveAnswerModel answerModel) {
        // A null model changes nothing, so the view keeps whatever it showed before.
        if(answerModel != null) {
            // Content goes through setUrlText rather than setText.
            answerContentTv.setUrlText(answerModel.getContent());
            answerNameTv.setText(answerModel.getUserName());
            // The creation time is formatted by DataUtil.formatDate before it is shown.
            answerDateTv.setText(DataUtil.formatDate(answerModel.getCreateTime()));
        }
    }
}
