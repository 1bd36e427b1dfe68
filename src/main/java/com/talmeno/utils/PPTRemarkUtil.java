/*
 * Singleton that asks the server for one page's remark text with a POST to getpptremark and hands
 * the result to a single registered listener. setChangePPtRemarkIF must be called first; with no
 * listener no request is sent. Each case ends in one listener call with a string: no file, a
 * non-zero result and a failed request all give an empty string.
 */
package com.talmeno.utils;

import android.app.Activity;

import com.loopj.android.http.RequestParams;
import com.talmeno.Config;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.talmeno.manage.WBSession;

import org.json.JSONObject;

/** Fetches the speaker notes of a document page for the classroom screen. */
public class PPTRemarkUtil {

    public interface ChangePPtRemarkIF {
        /** The notes of the page shown; empty when it has none. */
        void changePPtRemark(String remark);
    }

    private static PPTRemarkUtil instance;
    private Activity activity;
    private ChangePPtRemarkIF changePPtRemarkIF;

    public static synchronized PPTRemarkUtil getInstance() {
        if (instance == null) {
            instance = new PPTRemarkUtil();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setChangePPtRemarkIF(ChangePPtRemarkIF changePPtRemarkIF) {
        this.changePPtRemarkIF = changePPtRemarkIF;
    }

    public void getPPTRemark(String host, String fileid, int page) {
        if (changePPtRemarkIF == null) {
            return;
        }
        // A null or "0" file id sends no request and reports an empty remark at once.
        if (fileid == null || "0".equals(fileid)) {
            tell("");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("serial", WBSession.serial);
        params.put("fileid", fileid);
        params.put("page", page);
        // The URL is Config.REQUEST_HEADERS, the host, a colon, the session port and the API path,
        // with serial, fileid and page as parameters.
        HttpHelp.getInstance().post(Config.REQUEST_HEADERS + host + ":" + WBSession.port + "/ClientAPI/getpptremark",
                params, new ResponseCallBack() {
                    @Override
                    public void success(int status, JSONObject response) {
                        // A result of 0 means the remark is in the response; any other result
                        // gives an empty string.
                        tell(response.optInt("result") == 0 ? response.optString("remark") : "");
                    }

                    @Override
                    public void failure(int status, Throwable error, JSONObject response) {
                        tell("");
                    }
                });
    }

    private void tell(String remark) {
        // Skipped if the listener was cleared in the meantime or the set activity is finishing;
        // with no activity set the listener is still called.
        if (changePPtRemarkIF != null && (activity == null || !activity.isFinishing())) {
            changePPtRemarkIF.changePPtRemark(remark);
        }
    }
}
