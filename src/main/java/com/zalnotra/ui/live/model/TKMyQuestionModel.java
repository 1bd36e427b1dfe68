package com.zalnotra.ui.live.model;

/** The askQuestion reply: the question as the server stored it. */
public class TKMyQuestionModel {
    private MyQuestionData data;

    public MyQuestionData getData() {
        return data;
    }

    /**
     * Package-private fields so TKQADataModel.clone, in the same package, can read them directly.
     */
    public static class MyQuestionData {
        String id;
        String userId;
        String userName;
        int userRoleId;
        String content;
        String createTime;
    }
}
