package com.zalnotra.ui.live.helper;

import com.talmeno.http.ResponseCallBack;
import com.talmeno.utils.TKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps the HTTP layer's callbacks onto onSuccess/onFailure. If "result" is missing or not an int,
 * the JSONException is logged and onFailure runs.
 */
public abstract class TKBaseResponseCallBack implements ResponseCallBack {

    // 返回 result = 0 表示 服务器返回正常
    // 否则返回"服务端返回失败"
    @Override
    public void success(int code, JSONObject response) {
        TKLog.d("goyw","response:"+response.toString());
        try {
            int result = response.getInt("result");
            // Only result 0 counts as success. Any other value reaches onFailure with the HTTP
            // code and a fixed message, not the server's own text.
            if(result == 0){
                onSuccess(response.toString());
            } else {
                onFailure(code, "服务端返回失败");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onFailure(code, "服务端返回失败");
        }
    }

    @Override
    public void failure(int code, Throwable error, JSONObject response) {
        // getMessage() can be null, so onFailure may receive a null error_msg.
        onFailure(code, error.getMessage());
    }

    public abstract void onSuccess(String response);
    public abstract void onFailure(int code, String error_msg);


}
