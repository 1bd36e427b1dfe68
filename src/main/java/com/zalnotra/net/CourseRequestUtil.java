/*
 * Wraps the room's course-document calls to the ClientAPI server: listing or searching the
 * catalog, binding files to catalogs, renaming a file and removing a binding. Each method builds
 * its URL from Config.REQUEST_HEADERS and the RoomVariable host and port, adds the room serial and
 * company id from RoomInfo where the endpoint needs them, and posts through HttpHelp. Catalog
 * results and bind success go to one listener set with setOnResponseCall. A successful rename
 * changes the name in the whiteboard's document list and current documents and broadcasts a
 * FileRename message to the room.
 */
package com.zalnotra.net;

import android.text.TextUtils;

import com.talmeno.Config;
import com.talmeno.bean.ShareDoc;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.talmeno.manage.WhiteBoradConfig;
import com.talmeno.manage.WhiteBoradManager;
import com.zalnotra.entity.SearchCourseBean;
import com.zalnotra.room.RoomInfo;
import com.zalnotra.room.RoomVariable;
import com.loopj.android.http.RequestParams;
import com.velmeren.room.TKRoomManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseRequestUtil {
    public static CourseRequestUtil mInstance;

    /**
     * Locks on the class object so threads racing on the first call still get the same instance.
     */
    public static CourseRequestUtil getmInstance() {
        synchronized (CourseRequestUtil.class) {
            if (mInstance == null) {
                mInstance = new CourseRequestUtil();
            }
            return mInstance;
        }
    }

    /**
     * key is final because the callbacks read it later to tell a search from a plain listing;
     * index, pId and size go to the server unchanged.
     */
    public void onGetCourse(final String key,String index,int size,String pId) {
        String path = Config.REQUEST_HEADERS + RoomVariable.host + ":" + RoomVariable.port + "/ClientAPI/getCatalog";
        RequestParams requestParams = new RequestParams();
        // Serial and company id are read when the request is built, so they must already hold the
        // current room's values.
        requestParams.add("serial", RoomInfo.getInstance().getSerial());
        requestParams.add("companyid", RoomInfo.getInstance().getCompanyid());
        requestParams.add("index", index);
        requestParams.add("pid", pId);
        requestParams.add("keyword",key);
        // RequestParams.add takes only strings, so the page size is converted first.
        requestParams.add("pagesize",String.valueOf(size));
        HttpHelp.getInstance().post(path, requestParams, new ResponseCallBack() {
            @Override
            public void success(int code, JSONObject response) {
                if (response.optInt("code") == 0) {
                    try {
                        JSONArray array = response.getJSONArray("data");
                        List<SearchCourseBean> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            // Each element is parsed again from its text form; an element that is
                            // not a JSON object throws JSONException, which abandons the whole
                            // list and produces no callback.
                            JSONObject jsonObject = new JSONObject(array.get(i).toString());
                            // The opt getters give "" or 0 for missing keys, so an item with
                            // absent fields is still added rather than stopping the parse.
                            list.add(new SearchCourseBean(jsonObject.optString("id"),
                                    jsonObject.optString("title"),
                                    jsonObject.optString("pid"),
                                    jsonObject.optString("type"),
                                    jsonObject.optString("filetype"),
                                    jsonObject.optString("name"),
                                    jsonObject.optString("uploadtime"),
                                    jsonObject.optLong("size"),
                                    jsonObject.optString("swfpath"),
                                    jsonObject.optString("fileCount"),
                                    jsonObject.optInt("fileprop"),
                                    jsonObject.optString("downloadpath"),
                                    jsonObject.optString("tailor")));
                        }

                        if (onResponseCall!=null) {
                            // fileCount comes from the top level of the reply, not from the items,
                            // and is 0 when absent.
                            onResponseCall.onSuccess(list,response.optInt("fileCount"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (onResponseCall != null) {
                        // A non-zero code and a transport failure reach onFailure. A
                        // JSONException is silent.
                        onResponseCall.onFailure(!TextUtils.isEmpty(key),"");
                    }
                }
            }

            @Override
            public void failure(int code, Throwable e, JSONObject response) {
                if (onResponseCall != null) {
                    // key "math" gives onFailure(true, ""), while an empty or null key gives
                    // onFailure(false, ""), because TextUtils.isEmpty treats both as empty.
                    onResponseCall.onFailure(!TextUtils.isEmpty(key),"");
                }
            }
        });
    }

    /**
     * Sends the file ids and catalog ids as array parameters to the same bind endpoint, with the
     * room's serial and company id.
     */
    public void onBindCourse(Object[]fileid,Object[]catalogs){
        String path = Config.REQUEST_HEADERS + RoomVariable.host + ":" + RoomVariable.port + "/ClientAPI/bandDucument";
        RequestParams requestParams = new RequestParams();
        requestParams.put("serial",RoomInfo.getInstance().getSerial());
        requestParams.put("companyid",RoomInfo.getInstance().getCompanyid());
        requestParams.put("fileids",fileid);
        requestParams.put("catalogs",catalogs);
        HttpHelp.getInstance().post(path, requestParams, new ResponseCallBack() {
            @Override
            public void success(int code, JSONObject response) {
                if (response.optInt("code") == 0){
                        // The room's file list is refreshed before the listener hears of the bind.
                        WhiteBoradConfig.getsInstance().getRoomFile();
                        if (onResponseCall!=null){
                            onResponseCall.onBindSuccess();
                        }
                }
            }
            @Override
            public void failure(int code, Throwable e, JSONObject response) {

            }
        });
    }

    /**
     * Both arguments are final because the reply handler compares and applies them after the
     * request returns.
     */
    public void onRenameCourse(final long fileid,final String filename) {
        String path = Config.REQUEST_HEADERS + RoomVariable.host + ":" + RoomVariable.port + "/ClientAPI/setFileName";
        RequestParams requestParams = new RequestParams();
        requestParams.put("companyid", RoomInfo.getInstance().getCompanyid());
        requestParams.put("filename", filename);
        requestParams.put("fileid",fileid);

        // Local names change only when the server answers with code 0.
        HttpHelp.getInstance().post(path, requestParams, new ResponseCallBack() {
            @Override
            public void success(int code, JSONObject response) {
                if (response.optInt("code") != 0) {
                    return;
                }
                // Only the first document with a matching id is renamed and announced; the break
                // stops the search, so one FileRename message goes to "__all" carrying fileid and
                // filename.
                for (ShareDoc shareDoc : WhiteBoradConfig.getsInstance().getDocList()){
                    if (shareDoc.getFileid()==fileid){
                        shareDoc.setFilename(filename);
                        com.tk.fastjson.JSONObject jsonObject = new com.tk.fastjson.JSONObject();
                        jsonObject.put("fileid",fileid);
                        jsonObject.put("filename",filename);
                        TKRoomManager.getInstance().pubMsg("FileRename","FileRename","__all",jsonObject.toJSONString(),false,"ClassBegin","");
                        break;
                    }
                }
                // The current file and media documents are checked even when the list held no
                // match, so their names can change with no message sent.
                if (WhiteBoradManager.getInstance().getCurrentFileDoc().getFileid()==fileid){
                    WhiteBoradManager.getInstance().getCurrentFileDoc().setFilename(filename);
                }

                if (WhiteBoradManager.getInstance().getCurrentMediaDoc().getFileid()==fileid){
                    WhiteBoradManager.getInstance().getCurrentMediaDoc().setFilename(filename);
                }
            }

            @Override
            public void failure(int code, Throwable e, JSONObject response) {

            }
        });
    }
    /**
     * Unlike the other calls, serial comes from the caller instead of RoomInfo, and the reply is
     * read under "status" rather than "code".
     */
    public void onCancleBindCourse(String serial,String id){
        String path = Config.REQUEST_HEADERS + RoomVariable.host + ":" + RoomVariable.port + "/ClientAPI/delBandDucument";
        RequestParams requestParams = new RequestParams();
        requestParams.add("serial", serial);
        requestParams.add("fileid", id);
        HttpHelp.getInstance().post(path, requestParams, new ResponseCallBack() {
            @Override
            public void success(int code, JSONObject response) {
                if (response.optInt("status") == 0){

                }else {

                }
            }
            @Override
            public void failure(int code, Throwable e, JSONObject response) {

            }
        });
    }

    /**
     * Shared by the catalog and bind replies; it is read when each reply arrives.
     */
    private onResponseCall onResponseCall;
    public interface onResponseCall{
        /**
         * fileCount is the reply's top-level count, which need not equal the size of list.
         */
        void onSuccess(List<SearchCourseBean>list,int fileCount);
        void onFailure(boolean isSearch,String msg);

        void onBindSuccess();
    }

    /**
     * Returns nothing, unlike the setters in the other request classes, so it cannot start a
     * chain.
     */
    public void setOnResponseCall(onResponseCall onResponseCall) {
        this.onResponseCall = onResponseCall;
    }
}
