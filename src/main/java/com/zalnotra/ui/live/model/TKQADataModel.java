/*
 * Holds one live question and its replies, built either from a list reply or, through clone, from
 * the reply to a question just asked. Identity is the server id alone, so lists and sets treat two
 * copies of a question as one.
 */
package com.zalnotra.ui.live.model;

import java.util.List;

/** One live question with its replies; two models are the same question when their ids match. */
public class TKQADataModel {
    private String id;
    private String userId;
    private String userName;
    private int userRoleId;
    private String content;
    private String createTime;
    private List<TKLiveAnswerModel> replyList;

    /**
     * Copies every field of the ask reply; replyList stays null until setReplyList is called, so
     * callers must handle a question with no list.
     */
    public static TKQADataModel clone(TKMyQuestionModel.MyQuestionData data) {
        TKQADataModel model = new TKQADataModel();
        model.id = data.id;
        model.userId = data.userId;
        model.userName = data.userName;
        model.userRoleId = data.userRoleId;
        model.content = data.content;
        model.createTime = data.createTime;
        return model;
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public int getUserRoleId() {
        return userRoleId;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public List<TKLiveAnswerModel> getReplyList() {
        return replyList;
    }

    public void setReplyList(List<TKLiveAnswerModel> replyList) {
        this.replyList = replyList;
    }

    @Override
    public boolean equals(Object o) {
        // A model whose id is null equals nothing, not even itself, so it can never be matched or
        // removed by equality.
        return o instanceof TKQADataModel && id != null && id.equals(((TKQADataModel) o).id);
    }

    @Override
    public int hashCode() {
        // Uses 0 for a null id, matching equals so models with equal ids always share a hash.
        return id == null ? 0 : id.hashCode();
    }
}
