package com.zalnotra.ui.live.model;

/** One reply to a live question, as the qaList reply and the "answer" signal carry it. */
public class TKLiveAnswerModel {
    /**
     * There are no setters, so every field stays null unless a JSON parser fills it by reflection.
     */
    private String questionId;
    private String content;
    private String userName;
    private String createTime;

    public String getQuestionId() {
        return questionId;
    }

    public String getContent() {
        return content;
    }

    public String getUserName() {
        return userName;
    }

    public String getCreateTime() {
        return createTime;
    }
}
