/*
 * Sends paged POST requests for beauty and animation props to the room's ClientAPI server and
 * passes parsed replies to one registered listener. Callers share one lazily created instance from
 * getmInstance and register the listener with setOnResponseCall, which returns the instance so a
 * request can be chained after it. Each reply reads the listener field when it arrives, so the
 * listener must be set before the server answers. onRequestAnim turns the "data" array into
 * BeautyAnimBean items and works out from "pageinfo" whether another page exists.
 */
package com.zalnotra.net;

import com.talmeno.Config;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.zalnotra.entity.BeautyAnimBean;
import com.zalnotra.room.RoomVariable;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BeautyRequestUtil {
    public static BeautyRequestUtil mInstance;
    /**
     * The single listener for every request made through the shared instance; replacing it also
     * redirects replies to requests already sent.
     */
    private onResponseCall onResponseCall;
    /**
     * Locks on the class object so threads racing on the first call still get the same instance.
     */
    public static BeautyRequestUtil getmInstance() {
        synchronized (BeautyRequestUtil.class) {
            if (mInstance == null) {
                mInstance = new BeautyRequestUtil();
            }
            return mInstance;
        }
    }
    public void onRequestBeauty(int num,int limit){
        // The URL is the prefix, host, a colon, the port and the endpoint, so host "h" with port
        // 80 gives the prefix followed by "h:80/ClientAPI/bandDucument".
        String path = Config.REQUEST_HEADERS + RoomVariable.host + ":" + RoomVariable.port + "/ClientAPI/bandDucument";
        RequestParams requestParams = new RequestParams();
        requestParams.put("pagenum",num);
        requestParams.put("pagesize",limit);
        HttpHelp.getInstance().post(path, requestParams, new ResponseCallBack() {
            @Override
            public void success(int code, JSONObject response) {
                if (response.optInt("code") == 0){
                        if (onResponseCall!=null){

                        }
                }
            }
            @Override
            public void failure(int code, Throwable e, JSONObject response) {

            }
        });
    }

    /**
     * Asks for page num with limit items per page; only a reply whose "code" is 0 reaches the
     * listener, and any other code produces no callback at all.
     */
    public void onRequestAnim(int num,int limit){

        String path = Config.REQUEST_HEADERS + RoomVariable.host + ":" + RoomVariable.port + "/ClientAPI/getAnimationProps";
        RequestParams requestParams = new RequestParams();
        requestParams.put("pagenum",num);
        requestParams.put("pagesize",limit);
        HttpHelp.getInstance().post(path, requestParams, new ResponseCallBack() {
            @Override
            public void success(int code, JSONObject response) {
                if (response.optInt("code") == 0){
                    if (onResponseCall!=null){
                        List<BeautyAnimBean> list = new ArrayList<>();
                        // Each element needs both "imgUrl" and "zipUrl"; a missing key throws
                        // JSONException, which is caught for that element only, so it is left out
                        // and the loop goes on.
                        for (int i=0;i<response.optJSONArray("data").length();i++){
                            try {
                                list.add(new BeautyAnimBean(response.optJSONArray("data").getJSONObject(i).getString("imgUrl"),false,response.optJSONArray("data").getJSONObject(i).getString("zipUrl")));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // This local limit holds the server's current page number and hides the
                        // method's limit parameter.
                        int limit = response.optJSONObject("pageinfo").optInt("pagenum");
                        int size = response.optJSONObject("pageinfo").optInt("pagesize");
                        int total = response.optJSONObject("pageinfo").optInt("pagetotal");
                        // true while more pages remain after the current one
                        boolean hasMore = false;
                        // More pages exist when total is positive and pagenum times pagesize is
                        // below it: page 2 of size 10 with total 25 gives 20 < 25, true; page 3
                        // gives 30, false; total 0 is always false.
                        if (total > 0){
                            if (limit*size<total){
                                hasMore = true;
                            }
                        }

                        // The list can be shorter than the reply's array when elements were
                        // skipped.
                        onResponseCall.onSuccess(list,hasMore);
                    }
                }
            }
            @Override
            public void failure(int code, Throwable e, JSONObject response) {
                if (onResponseCall!=null){
                    // A failure with no reply (the network failed) passes "null".
                    onResponseCall.onFailure(String.valueOf(response));
                }
            }
        });
    }

    //下载压缩包
    public void onDownloadZip(File file,String url){

    }

    public interface onResponseCall{
        void onSuccess(List<BeautyAnimBean>list,boolean hasMore);
        void onFailure(String msg);
        void onDownLoadSuccess();
    }

    /**
     * Returns this, so getmInstance().setOnResponseCall(l).onRequestAnim(1, 10) registers and
     * requests in one statement.
     */
    public BeautyRequestUtil setOnResponseCall(onResponseCall onResponseCall) {
        this.onResponseCall = onResponseCall;
        return this;
    }

}
