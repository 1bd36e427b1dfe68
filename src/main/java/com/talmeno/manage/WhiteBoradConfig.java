/*
 * Singleton holding the room's document list, with the blank whiteboard from WhiteBoradManager at
 * its head, plus the whiteboard's zoom and tool state. The list fills from the server's
 * getroomfile reply, shrinks after delroomfile, and stays current through takeDoc and renameFile,
 * which WBSession messages drive. Page turns and the switch to the blank board after a delete
 * publish a ShowPage message through WBSession once class has begun. They show the page locally
 * through WhiteBoradManager before class, or when no sender is set. setToolsType and the setm...
 * tool setters end by asking WhiteBoradManager to redraw.
 */
package com.talmeno.manage;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.talmeno.Config;
import com.talmeno.bean.ShareDoc;
import com.talmeno.bean.ShowPageBean;
import com.talmeno.common.Packager;
import com.talmeno.common.ToolsFormType;
import com.talmeno.common.ToolsPenType;
import com.talmeno.common.ToolsType;
import com.talmeno.http.HttpHelp;
import com.talmeno.http.ResponseCallBack;
import com.talmeno.interfaces.ShowPageInterface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The room's documents, the whiteboard's scale and tool settings. */
public class WhiteBoradConfig {

    /**
     * Zoom moves in steps of 0.5 between 1 and 3: 1, 1.5, 2, 2.5, 3.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;
    private static final float SCALE_STEP = 0.5f;

    private static WhiteBoradConfig instance;
    /**
     * Changed only through this class; HttpHelp runs its callbacks on the main thread, so the
     * server replies update the list there.
     */
    private final List<ShareDoc> docList = new ArrayList<>();
    private ShowPageInterface showPageInterface;
    private float scale = MIN_SCALE;

    private ToolsType toolsType = ToolsType.defaule;
    private boolean hideDraw = true;
    private boolean visibilityTop = true;
    /**
     * These start at 0 or null, not at GlobalToolsType's defaults, and stay so until a setter
     * runs; getToolSettings prints them as they are.
     */
    private int mToolsPenColor;
    private ToolsPenType mToolsPenType;
    private int mToolsPenProgress;
    private int mToolsFontColor;
    private int mToolsFontSize;
    private int mToolsFormColor;
    private ToolsFormType mToolsFormType;
    private int mToolsFormWidth;
    private int mToolsEraserWidth;

    /**
     * The constructor calls WhiteBoradManager.getInstance, so that manager must be able to supply
     * its blank document when this is first called.
     */
    public static synchronized WhiteBoradConfig getsInstance() {
        if (instance == null) {
            instance = new WhiteBoradConfig();
        }
        return instance;
    }

    private WhiteBoradConfig() {
        // The very object the manager holds is listed, so the identity checks against the blank
        // document hold.
        docList.add(WhiteBoradManager.getInstance().getmBlankShareDoc());
    }

    /** The blank board, while it is shown, is shown as a file is, so the page bar can turn and add its pages. */
    public void showBlankPage() {
        ShareDoc blank = WhiteBoradManager.getInstance().getmBlankShareDoc();
        // Compares by identity, so this acts only while the blank document object itself is
        // current, and shows it again from its own page data; WBSession calls this on each
        // ClassBegin change.
        if (WhiteBoradManager.getInstance().getCurrentFileDoc() == blank) {
            localChangeDoc(blank);
        }
    }

    /** A copy of the room's document list (the blank whiteboard first); the documents are shared. */
    public List<ShareDoc> getDocList() {
        return new ArrayList<>(docList);
    }

    public ShareDoc getCurrentFileDoc() {
        return WhiteBoradManager.getInstance().getCurrentFileDoc();
    }

    public void setCurrentMediaDoc(ShareDoc doc) {
        WhiteBoradManager.getInstance().setCurrentMediaDoc(doc);
    }

    /**
     * Read from WBSession's static fields, which onJoinRoom sets.
     */
    public String getFileServierUrl() {
        return WBSession.host;
    }

    public int getFileServierPort() {
        return WBSession.port;
    }

    public void setShowPageInterface(ShowPageInterface showPageInterface) {
        this.showPageInterface = showPageInterface;
    }

    ShowPageInterface getShowPageInterface() {
        return showPageInterface;
    }

    /** Shows the document on this device only (before class). */
    public void localChangeDoc(ShareDoc doc) {
        // Packs the document and parses it back, so a local display goes through the same
        // ShowPageBean path as a received message; nothing is published.
        WhiteBoradManager.getInstance().showPage(ShowPageBean.fromJson(Packager.pageSendData(doc).toString()));
    }

    private static String api(String name) {
        // For host H and port 443 this gives REQUEST_HEADERS + H + ":443/ClientAPI/getroomfile".
        return Config.REQUEST_HEADERS + WBSession.host + ":" + WBSession.port + "/ClientAPI/" + name;
    }

    /** Loads the room's files from the server. */
    public void getRoomFile() {
        RequestParams params = new RequestParams();
        // Relies on WBSession.serial, which onJoinRoom sets before calling this.
        params.put("serial", WBSession.serial);
        HttpHelp.getInstance().post(api("getroomfile"), params, new ResponseCallBack() {
            @Override
            public void success(int status, JSONObject response) {
                JSONArray files = response.optJSONArray("roomfile");
                // Only result 0 with a roomfile array changes the list; any other reply leaves it
                // as it was.
                if (response.optInt("result") != 0 || files == null) {
                    return;
                }
                Gson gson = new Gson();
                for (int i = 0; i < files.length(); i++) {
                    JSONObject file = files.optJSONObject(i);
                    // Skips ids already listed, such as the blank board's 0 or documents takeDoc
                    // added, so repeated loads add no duplicates.
                    if (file != null && findDoc(file.optLong("fileid")) == null) {
                        // Gson fills ShareDoc by its field names; pagenum and currentPage start at
                        // 1 when the JSON leaves them out.
                        docList.add(gson.fromJson(file.toString(), ShareDoc.class));
                    }
                }
            }

            // Network and server errors are ignored, so the list keeps what it had.
            @Override
            public void failure(int status, Throwable error, JSONObject response) {
            }
        });
    }

    /**
     * Deletes a file of the room on the server, then from the list. A deleted document on show
     * gives way to the blank whiteboard: for everyone once class has begun.
     */
    public void delRoomFile(String serial, final long fileid, final boolean isMedia, final boolean isClassBegin) {
        RequestParams params = new RequestParams();
        params.put("serial", serial);
        params.put("fileid", fileid);
        HttpHelp.getInstance().post(api("delroomfile"), params, new ResponseCallBack() {
            @Override
            public void success(int status, JSONObject response) {
                // Only result 0 removes anything; otherwise the list and the board stay as they
                // were.
                if (response.optInt("result") != 0) {
                    return;
                }
                ShareDoc doc = findDoc(fileid);
                // The blank whiteboard (id 0) is never removed, and an id not in the list is
                // ignored even after the server deleted it.
                if (doc == null || fileid == 0) {
                    return;
                }
                // Removal is by object, so only the first document with this id goes.
                docList.remove(doc);
                WhiteBoradManager manager = WhiteBoradManager.getInstance();
                if (isMedia) {
                    // Media is cleared only when the deleted file is the one playing; a non-media
                    // delete looks only at the current file document.
                    if (manager.getCurrentMediaDoc().getFileid() == fileid) {
                        manager.setCurrentMediaDoc(null);
                    }
                } else if (manager.getCurrentFileDoc().getFileid() == fileid) {
                    ShareDoc blank = manager.getmBlankShareDoc();
                    // Before class, the blank board is shown locally. After class begins, the
                    // ShowPage message goes to everyone and nothing is shown here directly. If
                    // publishing fails because no sender is set, it falls back to the local
                    // display.
                    if (!isClassBegin || !WBSession.getInstance().pubMsg("ShowPage", "DocumentFilePage_ShowPage",
                            Packager.pageSendData(blank).toString())) {
                        localChangeDoc(blank);
                    }
                }
            }

            // A failed request leaves the list and board as they were.
            @Override
            public void failure(int status, Throwable error, JSONObject response) {
            }
        });
    }

    /**
     * Called for FileRename messages; an id missing from the list still renames the current file
     * or media document when it matches.
     */
    void renameFile(long fileid, String filename) {
        ShareDoc doc = findDoc(fileid);
        if (doc != null) {
            doc.setFilename(filename);
        }
        WhiteBoradManager manager = WhiteBoradManager.getInstance();
        // The current documents may be separate objects from the listed ones, so each is renamed
        // too; when they are the same object it is just set twice.
        if (manager.getCurrentFileDoc().getFileid() == fileid) {
            manager.getCurrentFileDoc().setFilename(filename);
        }
        if (manager.getCurrentMediaDoc().getFileid() == fileid) {
            manager.getCurrentMediaDoc().setFilename(filename);
        }
    }

    /**
     * Linear search returning the first match, or null.
     */
    private ShareDoc findDoc(long fileid) {
        for (ShareDoc doc : docList) {
            if (doc.getFileid() == fileid) {
                return doc;
            }
        }
        return null;
    }

    /** The listed document a ShowPage message names; added to the list when not there yet. */
    ShareDoc takeDoc(ShowPageBean bean) {
        // The message's page becomes the new ShareDoc's currentPage.
        ShareDoc shown = bean.toShareDoc();
        // A listed document wins and comes back unchanged, so the page in the message is not
        // copied onto it here.
        ShareDoc doc = findDoc(shown.getFileid());
        if (doc == null) {
            doc = shown;
            docList.add(doc);
        }
        return doc;
    }

    public void prePage() {
        // Bounds are left to skipToPageNum, so on page 1 the request for page 0 does nothing;
        // nextPage stops the same way at the last page.
        skipToPageNum(getCurrentFileDoc().getCurrentPage() - 1);
    }

    public void nextPage() {
        skipToPageNum(getCurrentFileDoc().getCurrentPage() + 1);
    }

    /** Turns the current document to a page: for everyone once class has begun. */
    public void skipToPageNum(int page) {
        ShareDoc doc = getCurrentFileDoc();
        // Pages run from 1 to pagenum; with pagenum 5, page 0 or 6 is ignored.
        if (page < 1 || page > doc.getPagenum()) {
            return;
        }
        // Built from the current document with only the page replaced, so the document's own
        // currentPage is not changed here.
        ShowPageBean bean = ShowPageBean.fromJson(Packager.pageSendData(doc).toString());
        bean.getFiledata().setCurrpage(page);
        // Same choice as after a delete: publish once class has begun, otherwise, or when
        // publishing fails, show locally.
        if (!WBSession.isClassBegin || !WBSession.getInstance().pubMsg("ShowPage", "DocumentFilePage_ShowPage", bean.toString())) {
            WhiteBoradManager.getInstance().showPage(bean);
        }
    }

    public float getScale() {
        return scale;
    }

    /** The scale one step larger or smaller (1 to 3); taken when apply is true. */
    public float getScale(boolean enlarge, boolean apply) {
        // Clamped to 1..3: from 2.5 enlarging gives 3, from 3 it stays 3, and from 1 shrinking
        // gives max(1, 0.5) = 1; with apply false the value is only a preview.
        float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale + (enlarge ? SCALE_STEP : -SCALE_STEP)));
        if (apply) {
            scale = next;
            WhiteBoradManager.getInstance().notifyChanged();
        }
        return next;
    }

    /** The scale back to 1; taken when apply is true. */
    public float getresetLargeOrSmallscale(boolean apply) {
        // Always returns 1, whether or not it is applied.
        if (apply) {
            scale = MIN_SCALE;
            WhiteBoradManager.getInstance().notifyChanged();
        }
        return MIN_SCALE;
    }

    /** Dynamic PPT, H5, SVG and GIF pages zoom themselves to the scale. */
    public void EnlargeOrNarrowWhiteboard(boolean enlarge) {
        WhiteBoradManager.getInstance().notifyChanged();
    }

    public ToolsType getToolsType() {
        return toolsType;
    }

    public void setToolsType(ToolsType toolsType) {
        this.toolsType = toolsType;
        WhiteBoradManager.getInstance().notifyChanged();
    }

    public void setHideDraw(boolean hideDraw) {
        this.hideDraw = hideDraw;
    }

    public void setVisibilityTop(boolean visibilityTop) {
        this.visibilityTop = visibilityTop;
    }

    public void setmToolsPenColor(int color) {
        mToolsPenColor = color;
        WhiteBoradManager.getInstance().notifyChanged();
    }

    public void setmToolsPenType(ToolsPenType penType) {
        mToolsPenType = penType;
        WhiteBoradManager.getInstance().notifyChanged();
    }

    public void setmToolsPenProgress(int progress) {
        mToolsPenProgress = progress;
        WhiteBoradManager.getInstance().notifyChanged();
    }

    public void setmToolsFontColor(int color) {
        mToolsFontColor = color;
        WhiteBoradManager.getInstance().notifyChanged();
    }

    public void setmToolsFontSize(int size) {
        mToolsFontSize = size;
        WhiteBoradManager.getInstance().notifyChanged();
    }

    public void setmToolsFormColor(int color) {
        mToolsFormColor = color;
        WhiteBoradManager.getInstance().notifyChanged();
    }

    public void setmToolsFormType(ToolsFormType formType) {
        mToolsFormType = formType;
        WhiteBoradManager.getInstance().notifyChanged();
    }

    public void setmToolsFormWidth(int width) {
        mToolsFormWidth = width;
        WhiteBoradManager.getInstance().notifyChanged();
    }

    public void setmToolsEraserWidth(int width) {
        mToolsEraserWidth = width;
        WhiteBoradManager.getInstance().notifyChanged();
    }

    /** The current tool's colour and size (and pen or shape kind), as the board draws with them. */
    public String getToolSettings() {
        // Example: pen, colour Color.RED, size 10, fountainPen gives "#FF0000 10 fountainPen"; the
        // eraser gives only its width, and defaule or finger give "".
        switch (toolsType) {
            case pen:
                return colour(mToolsPenColor) + " " + mToolsPenProgress + " " + mToolsPenType;
            case font:
                return colour(mToolsFontColor) + " " + mToolsFontSize;
            case form:
                return colour(mToolsFormColor) + " " + mToolsFormWidth + " " + mToolsFormType;
            case eraser:
                return String.valueOf(mToolsEraserWidth);
            default:
                return "";
        }
    }

    private static String colour(int color) {
        // The mask drops the alpha byte and %06X pads to six hex digits: 0xFFFF0000 gives
        // "#FF0000", 0xFF0000FF gives "#0000FF".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /**
     * Called from WBSession.onRelease: keeps only the blank board, resets zoom and tool type, and
     * leaves the colours, sizes and ShowPageInterface as they were.
     */
    void reset() {
        docList.clear();
        docList.add(WhiteBoradManager.getInstance().getmBlankShareDoc());
        scale = MIN_SCALE;
        toolsType = ToolsType.defaule;
    }
}
