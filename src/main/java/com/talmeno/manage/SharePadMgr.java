package com.talmeno.manage;

import com.talmeno.bean.ShowPageBean;
import com.talmeno.interfaces.ShowPageInterface;

/** The whiteboard's pages and the listeners of the page bar and tool bar. */
public class SharePadMgr {

    public interface SelectMouseListener {
        void selectMouse(boolean selectMouse);
    }

    /**
     * Created lazily under the class lock.
     */
    private static SharePadMgr instance;
    /** The ShowPage data last shown. */
    public ShowPageBean mCurrentShareDoc;
    private ShowPageInterface showPageInterface;
    private SelectMouseListener selectMouseListener;

    public static synchronized SharePadMgr getInstance() {
        if (instance == null) {
            instance = new SharePadMgr();
        }
        return instance;
    }

    public void setShowPageOnclichListener(ShowPageInterface showPageInterface) {
        this.showPageInterface = showPageInterface;
    }

    ShowPageInterface getShowPageInterface() {
        return showPageInterface;
    }

    public void setSelectMouseListener(SelectMouseListener selectMouseListener) {
        this.selectMouseListener = selectMouseListener;
    }

    /** The teacher switched everyone between the mouse and the pen. */
    void selectMouse(boolean selectMouse) {
        if (selectMouseListener != null) {
            selectMouseListener.selectMouse(selectMouse);
        }
    }

    /** Shows a page picked here (not sent to the room). */
    public void showCourseSelectPage(ShowPageBean showPageBean, boolean isPage) {
        WhiteBoradManager.getInstance().showPage(showPageBean);
    }

    public void displayPage(ShowPageBean showPageBean, boolean isPage) {
        // Like showCourseSelectPage, this shows the page here only and publishes nothing.
        WhiteBoradManager.getInstance().showPage(showPageBean);
    }

    /** Redraws the drawings on the page. */
    public void refreshDoodling(ShowPageBean showPageBean) {
        WhiteBoradManager.getInstance().notifyChanged();
    }

    public String getHost() {
        return WBSession.host;
    }

    public String getDocServerAddr() {
        // No scheme: host h with port 443 gives "h:443".
        return WBSession.host + ":" + WBSession.port;
    }
}
