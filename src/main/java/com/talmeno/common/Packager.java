/*
 * Turns a ShareDoc into the JSON shape ShowPageBean.fromJson reads, with document fields under
 * filedata and three type flags at the top. WhiteBoradConfig either publishes its string as a
 * ShowPage message or parses it back to show the page locally.
 */
package com.talmeno.common;

import com.talmeno.bean.ShareDoc;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the data of the room "ShowPage" message that shows a document at its current page. */
public class Packager {

    public static JSONObject pageSendData(ShareDoc doc) {
        JSONObject data = new JSONObject();
        try {
            JSONObject filedata = new JSONObject();
            // Written as a string to match ShowPageBean's String fileid.
            filedata.put("fileid", String.valueOf(doc.getFileid()));
            filedata.put("filename", doc.getFilename());
            filedata.put("filetype", doc.getFiletype());
            filedata.put("swfpath", doc.getSwfpath());
            filedata.put("fileprop", doc.getFileprop());
            filedata.put("filecategory", doc.getFilecategory());
            filedata.put("currpage", doc.getCurrentPage());
            filedata.put("pagenum", doc.getPagenum());
            // Each document sent this way starts at PPT step 0 of 0.
            filedata.put("pptstep", 0);
            filedata.put("steptotal", 0);
            data.put("isDynamicPPT", doc.isDynamicPPT());
            data.put("isH5Document", doc.isH5Docment());
            data.put("isMedia", doc.isMedia());
            data.put("filedata", filedata);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
