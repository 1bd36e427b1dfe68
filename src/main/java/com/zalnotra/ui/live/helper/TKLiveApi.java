/*
 * Builds form-encoded requests for the live room's HTTP endpoints and sends them through the
 * shared HttpHelp client, passing each caller's ResponseCallBack straight through. The request
 * methods read the room serial or company id from RoomInfo and the local user's peerId, role and
 * nickName from TKRoomManager at call time, so those must be set before a request is made. The web
 * form version is fetched with a GET; the other requests are POSTs to URLs from TKLiveConstants.
 */
package com.zalnotra.ui.live.helper;

import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.talmeno.utils.TKLog;
import com.zalnotra.room.RoomInfo;
import com.loopj.android.http.RequestParams;
import com.velmeren.room.TKRoomManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP接口统一管理类
 */
public class TKLiveApi {

    /**
     * volatile, so a thread that sees a non-null reference outside the lock also sees a fully
     * built object.
     */
    private static volatile TKLiveApi mInstance;

    /**
     * Throws when an instance already exists, so a second construction, such as through
     * reflection, fails instead of creating two objects.
     */
    private TKLiveApi() {
        if (mInstance != null) {
            throw new RuntimeException("TKLiveApi instance is exist!");
        }
    }

    /**
     * Double-checked locking: the first null check skips the lock once the instance exists, and
     * the second check, inside the lock, stops two threads that both saw null from each creating
     * one.
     */
    public static TKLiveApi getInstance() {
        if (mInstance == null) {
            synchronized (TKLiveApi.class) {
                if (mInstance == null) {
                    mInstance = new TKLiveApi();
                }
            }
        }
        return mInstance;
    }

    /**
     * 获取问答列表
     */
    public void requestQAData(String type, int curPage, ResponseCallBack cb){
        RequestParams params = new RequestParams();
        params.put("serial", RoomInfo.getInstance().getSerial());
        params.put("pageNum", curPage);
        params.put("listOrder", 0);
        params.put("pageListOrder", 1);
        // "type_my_question" narrows the list to the local user's questions and
        // "type_published_question" to published ones; any other type sends no filter. type must
        // not be null, because equals is called on it.
        if (type.equals("type_my_question")) {
            params.put("userId",TKRoomManager.getInstance().getMySelf().peerId);
        } else if (type.equals("type_published_question")) {
            params.put("isPublish",1);
        }
        HttpHelp.getInstance().post(TKLiveConstants.URL_LIVE_QA_LIST,params,cb);
    }

    /**
     * 提问
     */
    public void requestAskQuestion(String content,ResponseCallBack cb){
        RequestParams params = new RequestParams();
        params.put("serial", RoomInfo.getInstance().getSerial());
        params.put("userId",TKRoomManager.getInstance().getMySelf().peerId);
        params.put("userRoleId",TKRoomManager.getInstance().getMySelf().role);
        params.put("userName",TKRoomManager.getInstance().getMySelf().nickName);
        params.put("content",content);
        HttpHelp.getInstance().post(TKLiveConstants.URL_LIVE_ASK_QUESTION,params,cb);
    }

    public void requestSignIn(String signinId, ResponseCallBack cb){
        RequestParams params = new RequestParams();
        params.put("serial", RoomInfo.getInstance().getSerial());
        params.put("signinid", signinId);
        params.put("userid", TKRoomManager.getInstance().getMySelf().peerId);
        params.put("userroleid", TKRoomManager.getInstance().getMySelf().role);
        params.put("username", TKRoomManager.getInstance().getMySelf().nickName);
        HttpHelp.getInstance().post(TKLiveConstants.URL_LIVE_SIGN_IN,params,cb);
    }

    /**
     * 获取web 表单 版本
     */
    public void getWebFormVersion(ResponseCallBack cb) {
        HttpHelp.getInstance().onGet(TKLiveConstants.URL_WEB_FORM_VERSION, cb);
    }

    /**
     * 提交表单答案
     */
    public void requestSubmitForm(String formId, String formNumber, String lang, JSONObject obj, ResponseCallBack cb) {
        RequestParams params = new RequestParams();
        params.put("companyid", RoomInfo.getInstance().getCompanyid());
        params.put("type", 0);
        params.put("formid", formId);
        params.put("userid", TKRoomManager.getInstance().getMySelf().peerId);
        params.put("lang", lang);
        params.put("form_number", formNumber);
        params.put("serial", RoomInfo.getInstance().getSerial());
        try {
            // The nested answer array is flattened into indexed form fields. Example: an answer of
            // [["a","b"],"c"] becomes answer[0][0]=a, answer[0][1]=b and answer[1]=c. Only one
            // level of nesting is flattened; an array deeper than that is put as a single value.
            if (obj != null) {
                JSONArray jsonArray = obj.getJSONArray("answer");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object childObj = jsonArray.get(i);
                    if (childObj instanceof JSONArray) {
                        JSONArray array = (JSONArray) childObj;
                        for (int k = 0; k < array.length(); k++) {
                            params.put("answer[" + i + "][" + k + "]", array.get(k));
                        }
                    } else {
                        params.put("answer[" + i + "]", childObj);
                    }
                }
            } else {
                // With no answer object, an empty answer field is still sent.
                params.put("answer", "");
            }
            TKLog.d("goyw","params :"+params.toString());
        } catch (JSONException e) {
            // If "answer" is missing or is not an array, the exception is only logged. The request
            // below is still posted, carrying whatever answer fields were added before the
            // failure.
            e.printStackTrace();
        }

        HttpHelp.getInstance().post(TKLiveConstants.URL_WEB_FORM_SUBMIT, params, cb);
    }

    /**
     * 提交评阅
     */
    public void requestAnswerReview(String formId, String formNumber, ResponseCallBack cb) {
        RequestParams params = new RequestParams();
        params.put("formid", formId);
        params.put("serial", RoomInfo.getInstance().getSerial());
        params.put("userid", TKRoomManager.getInstance().getMySelf().peerId);
        params.put("companyid", RoomInfo.getInstance().getCompanyid());
        params.put("form_number", formNumber);
        HttpHelp.getInstance().post(TKLiveConstants.URL_WEB_FORM_ANSWER_REVIEW, params, cb);
    }


    /**
     * 获取在线人数
     */
    public void requestOnlineNumber(ResponseCallBack cb){
        // The online count is requested for one room serial within one company.
        RequestParams params = new RequestParams();
        params.put("serial", RoomInfo.getInstance().getSerial());
        params.put("companyid", RoomInfo.getInstance().getCompanyid());

        HttpHelp.getInstance().post(TKLiveConstants.URL_LIVE_ONLINE_NUMBER, params, cb);
    }

}
