/*
 * Claims a red packet and reads its current state through two ClientAPI calls on the room's
 * server. Both send the packet id, the local user's peer id and nickname from TKRoomManager, and
 * the room serial, then parse the reply the same way: a "result" of 0 leads to a list of
 * RedpacketRecordBean built from "data" plus the received count and status. Callers share one
 * lazily created instance and register a single listener with setOnResponseCall, which returns the
 * instance for chaining. A transport failure or a non-zero result produces no callback.
 */
package com.zalnotra.net;

import com.talmeno.Config;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.zalnotra.entity.RedpacketRecordBean;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomVariable;
import com.loopj.android.http.RequestParams;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedpacketRequestUtil {
    public static RedpacketRequestUtil mInstance;
    private onResponseCall onResponseCall;
    /**
     * Locks on the class object so threads racing on the first call still get the same instance.
     */
    public static RedpacketRequestUtil getmInstance() {
        synchronized (RedpacketRequestUtil.class) {
            if (mInstance == null) {
                mInstance = new RedpacketRequestUtil();
            }
            return mInstance;
        }
    }

    /**
     * Asks the server to grab packet redId for the local user and reports the records it returns.
     */
    public void onRequestRedpacket(String redId){
        String path = Config.REQUEST_HEADERS + RoomVariable.host + ":" + RoomVariable.port + "/ClientAPI/grabRedPacket";
        RequestParams requestParams = new RequestParams();
        requestParams.put("packetId",redId);
        // The peer id and nickname are read when the request is built, so the local user must
        // already be known to TKRoomManager.
        requestParams.put("userId", TKRoomManager.getInstance().getMySelf().peerId);
        requestParams.put("userName",TKRoomManager.getInstance().getMySelf().nickName);
        requestParams.put("serial",RoomInfo.getInstance().getSerial());
        HttpHelp.getInstance().post(path, requestParams, new ResponseCallBack() {
            @Override
            public void success(int code, JSONObject response) {
                // This endpoint signals success with "result" rather than the "code" key used
                // elsewhere.
                if (response.optInt("result") == 0){
                        if (onResponseCall!=null){
                            try {
                                List<RedpacketRecordBean>list = new ArrayList<>();
                                JSONArray array = response.getJSONArray("data");
                                for (int i=0;i<array.length();i++){
                                    // Each record takes "creatTime", "userName", "packetNum" and
                                    // "userId" as strings, with "" for any that are missing.
                                    list.add(new RedpacketRecordBean(((JSONObject)array.get(i)).optString("creatTime"),((JSONObject)array.get(i)).optString("userName"),((JSONObject)array.get(i)).optString("packetNum"),((JSONObject)array.get(i)).optString("userId")));
                                }

                                // receivedNum and status are 0 when absent; a reply with no "data"
                                // array throws JSONException, which is caught, so the listener is
                                // not called.
                                onResponseCall.onSuccess(list,response.optInt("receivedNum"),response.optInt("status"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                }
            }
            @Override
            public void failure(int code, Throwable e, JSONObject response) {

            }
        });
    }


    /**
     * Same parameters as the grab request but a different endpoint, which returns the packet's
     * state.
     */
    public void onRequestRedpacketDetail(String redId){
        String path = Config.REQUEST_HEADERS + RoomVariable.host + ":" + RoomVariable.port + "/ClientAPI/getPacketStatus";
        RequestParams requestParams = new RequestParams();
        requestParams.put("packetId",redId);
        requestParams.put("userId", TKRoomManager.getInstance().getMySelf().peerId);
        requestParams.put("userName",TKRoomManager.getInstance().getMySelf().nickName);
        requestParams.put("serial",RoomInfo.getInstance().getSerial());
        HttpHelp.getInstance().post(path, requestParams, new ResponseCallBack() {
            @Override
            public void success(int code, JSONObject response) {
                if (response.optInt("result") == 0){
                    if (onResponseCall!=null){
                        try {
                            List<RedpacketRecordBean>list = new ArrayList<>();
                            JSONArray array = response.getJSONArray("data");
                            for (int i=0;i<array.length();i++){
                                list.add(new RedpacketRecordBean(((JSONObject)array.get(i)).optString("creatTime"),((JSONObject)array.get(i)).optString("userName"),((JSONObject)array.get(i)).optString("packetNum"),((JSONObject)array.get(i)).optString("userId")));
                            }

                            // Shares onSuccess with the grab request, so the listener cannot tell
                            // from the call which request answered.
                            onResponseCall.onSuccess(list,response.optInt("receivedNum"),response.optInt("status"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            @Override
            public void failure(int code, Throwable e, JSONObject response) {

            }
        });
    }
    public interface onResponseCall{
        void onSuccess(List<RedpacketRecordBean>list,int receivedNum,int status);
        void onFailure(String msg);
    }

    /**
     * Returns this, so registering the listener and sending a request can be one statement.
     */
    public RedpacketRequestUtil setOnResponseCall(onResponseCall onResponseCall) {
        this.onResponseCall = onResponseCall;
        return this;
    }
}
