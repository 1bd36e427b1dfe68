/*
 * Publishes room signaling messages for sign-in and for questions through TKRoomManager.pubMsg,
 * using the same lazily created singleton pattern as TKLiveApi. Each payload is built as JSON; if
 * a JSONException occurs, it is logged and nothing is published.
 */
package com.zalnotra.ui.live.helper;

import com.zalnotra.ui.live.model.TKMyQuestionModel;
import com.zalnotra.utils.TKJsonUtil;
import com.velmeren.room.TKRoomManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TKLiveSignalingApi {

    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile TKLiveSignalingApi mInstance;

    private TKLiveSignalingApi() {
        if (mInstance != null) {
            throw new RuntimeException("TKLiveSignalingApi instance is exist!");
        }
    }

    public static TKLiveSignalingApi getInstance() {
        if (mInstance == null) {
            synchronized (TKLiveSignalingApi.class) {
                if (mInstance == null) {
                    mInstance = new TKLiveSignalingApi();
                }
            }
        }
        return mInstance;
    }

    /**
     * 发送信令，签到
     */
    public void sendSignalingSignIn(){
        try {
            // 签到时需要发送信令
            JSONObject signInMsg = new JSONObject();
            // The payload carries only the local user's peerId. It is addressed to
            // "__allSuperUsers", while the question message below goes to "__all".
            signInMsg.put("id",TKRoomManager.getInstance().getMySelf().peerId);
            TKRoomManager.getInstance().pubMsg("UserSignIn", "UserSignIn", "__allSuperUsers", signInMsg.toString(),
                    false, "InitSignIn", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 自己的提问信令
     * @param myQuestionData
     */
    public void sendSignalingMyQuestion(TKMyQuestionModel.MyQuestionData myQuestionData) {
        try {
            // The model is serialized to a JSON string and parsed back so it can be nested as an
            // object under "data". If that string is not a JSON object, the constructor throws and
            // the message is not sent.
            String json = TKJsonUtil.objectToJson(myQuestionData);
            JSONObject myQuestionObj = new JSONObject();
            myQuestionObj.put("type", "question");
            myQuestionObj.put("data", new JSONObject(json));
            TKRoomManager.getInstance().pubMsg("questionAnswer", "questionAnswer",
                    "__all", myQuestionObj.toString(), false, "questionAnswer", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
