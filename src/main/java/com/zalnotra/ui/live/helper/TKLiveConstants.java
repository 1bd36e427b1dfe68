/*
 * Holds the endpoint URLs used by the live-room HTTP calls and builds the address of the web form
 * page with its query parameters. All URLs share BASE_URL, which joins Config.REQUEST_HEADERS and
 * RoomClient.webServer.
 */
package com.zalnotra.ui.live.helper;

import com.talmeno.Config;
import com.zalnotra.room.RoomClient;
import com.zalnotra.room.RoomInfo;
import com.velmeren.room.TKRoomManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TKLiveConstants {
    private static final String URL_COMMON = "/ClientAPI";
    /**
     * Because this is a static final field, it is computed once, when the class is first
     * initialized. A later change to RoomClient.webServer does not change it or any URL below.
     */
    public static final String BASE_URL = Config.REQUEST_HEADERS + RoomClient.webServer;
    public static final String URL_LIVE_SIGN_IN = BASE_URL + URL_COMMON +"/signIn";
    public static final String URL_LIVE_QA_LIST = BASE_URL + URL_COMMON +"/qaList";
    public static final String URL_LIVE_ASK_QUESTION = BASE_URL + URL_COMMON +"/askQuestion";
    public static final String URL_WEB_FORM_VERSION = BASE_URL + URL_COMMON +"/getWebFormVersion";
    public static final String URL_WEB_FORM_SUBMIT = BASE_URL + URL_COMMON +"/submitForm";
    // 提交评阅
    public static final String URL_WEB_FORM_ANSWER_REVIEW = BASE_URL + URL_COMMON +"/answerReview";
    // 获取在线人数
    public static final String URL_LIVE_ONLINE_NUMBER = BASE_URL + URL_COMMON +"/serialOnlineNumber";

    /**
     * 表单的地址
     * */
    public static String getLiveFormUrl(String version,String mode,String formId,String formNumber,String form_type,String lang) {
        // The version picks the static folder: for example, version "v2" gives BASE_URL +
        // "/static/v2/index.html?", and the query parameters follow the '?'.
        String url = BASE_URL + "/static/" + version + "/index.html?";
        StringBuilder sb = new StringBuilder(url);
        try {
            // The host address and the other values, such as user_name, are URL-encoded, so an
            // '&' or a space in them does not break the query.
            String baseurl = URLEncoder.encode(BASE_URL, "UTF-8");
            // For example, a nickname "A B&C" is written as user_name=A+B%26C. A null argument
            // goes through String.valueOf and is sent as the text "null". role is appended without
            // encoding, and startTime is the current time in whole seconds.
            sb.append("client_type=").append("app").append("&")
                    .append("mode=").append(URLEncoder.encode(String.valueOf(mode), "UTF-8")).append("&")
                    .append("host_address=").append(baseurl).append("&")
                    .append("form_type=").append(URLEncoder.encode(String.valueOf(form_type), "UTF-8")).append("&")
                    .append("lang=").append(URLEncoder.encode(String.valueOf(lang), "UTF-8")).append("&")
                    .append("form_id=").append(URLEncoder.encode(String.valueOf(formId), "UTF-8")).append("&")
                    .append("user_id=").append(URLEncoder.encode(String.valueOf(TKRoomManager.getInstance().getMySelf().peerId), "UTF-8")).append("&")
                    .append("role=").append(TKRoomManager.getInstance().getMySelf().role).append("&")
                    .append("companyid=").append(URLEncoder.encode(String.valueOf(RoomInfo.getInstance().getCompanyid()), "UTF-8")).append("&")
                    .append("form_number=").append(URLEncoder.encode(String.valueOf(formNumber), "UTF-8")).append("&")
                    .append("serial=").append(URLEncoder.encode(String.valueOf(RoomInfo.getInstance().getSerial()), "UTF-8")).append("&")
                    .append("user_name=").append(URLEncoder.encode(String.valueOf(TKRoomManager.getInstance().getMySelf().nickName), "UTF-8")).append("&")
                    .append("startTime=").append(System.currentTimeMillis()/1000);
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the partly built URL is still returned.
            e.printStackTrace();
        }
        return sb.toString();
    }
}
