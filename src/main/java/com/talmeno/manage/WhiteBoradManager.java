/*
 * Holds what the whiteboard shows as a lazily created singleton: the current document, the current
 * media document and a full-screen flag. The current document falls back to a blank "whiteboard"
 * document rather than null. setCurrentFileDoc, fullScreenToLc, showPage and reset change this
 * state and then call notifyChanged, which tells every registered listener. showPage takes a
 * ShowPage message and gets its document from WhiteBoradConfig. For a non-media message it also
 * updates the page fields, records the message in SharePadMgr and tells one or two page bars.
 * reset puts everything back to the blank document at page 1 of 1.
 */
package com.talmeno.manage;

import com.talmeno.bean.ShareDoc;
import com.talmeno.bean.ShowPageBean;
import com.talmeno.interfaces.ShowPageInterface;

import java.util.ArrayList;
import java.util.List;

/** What the whiteboard shows: the current document and page, the media file, full screen. */
public class WhiteBoradManager {

    /** Told after every change the whiteboard shows (page, tool, scale, full screen). */
    public interface OnWhiteBoardChangeListener {
        void onWhiteBoardChanged();
    }

    private static WhiteBoradManager instance;
    private final ShareDoc mBlankShareDoc = new ShareDoc();
    private ShareDoc currentFileDoc = mBlankShareDoc;
    private ShareDoc currentMediaDoc = new ShareDoc();
    private boolean fullScreen;
    private final List<OnWhiteBoardChangeListener> listeners = new ArrayList<>();

    public static synchronized WhiteBoradManager getInstance() {
        if (instance == null) {
            instance = new WhiteBoradManager();
        }
        return instance;
    }

    private WhiteBoradManager() {
        mBlankShareDoc.setFilename("whiteboard");
        mBlankShareDoc.setFiletype("whiteboard");
    }

    public ShareDoc getmBlankShareDoc() {
        return mBlankShareDoc;
    }

    public ShareDoc getCurrentFileDoc() {
        return currentFileDoc;
    }

    public void setCurrentFileDoc(ShareDoc doc) {
        // A null document maps to the blank one, so callers such as SortFileUtil can read
        // getFileid() without a null check.
        currentFileDoc = doc == null ? mBlankShareDoc : doc;
        notifyChanged();
    }

    public ShareDoc getCurrentMediaDoc() {
        return currentMediaDoc;
    }

    public void setCurrentMediaDoc(ShareDoc doc) {
        // Unlike setCurrentFileDoc, this does not notify listeners, and null becomes a fresh empty
        // ShareDoc.
        currentMediaDoc = doc == null ? new ShareDoc() : doc;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /** Whiteboard full screen on this device. */
    public void fullScreenToLc(boolean isFullScreen, boolean isSend) {
        fullScreen = isFullScreen;
        notifyChanged();
    }

    public void addOnWhiteBoardChangeListener(OnWhiteBoardChangeListener listener) {
        // The contains check keeps a listener from being registered, and so told, twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnWhiteBoardChangeListener(OnWhiteBoardChangeListener listener) {
        listeners.remove(listener);
    }

    void notifyChanged() {
        // The loop runs over a copy, so a listener may add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (OnWhiteBoardChangeListener listener : new ArrayList<>(listeners)) {
            listener.onWhiteBoardChanged();
        }
    }

    /** Shows a ShowPage message's document and page, and tells the page bar. */
    void showPage(ShowPageBean bean) {
        if (bean == null) {
            return;
        }
        ShareDoc doc = WhiteBoradConfig.getsInstance().takeDoc(bean);
        // Media messages only swap the media document; the file document, SharePadMgr and the page
        // bars are left as they were.
        if (bean.isMedia()) {
            currentMediaDoc = doc;
            notifyChanged();
            return;
        }
        // This is computed before currentFileDoc is replaced, so it is true when the new document
        // has the same file id as the one shown before.
        boolean samePage = doc.getFileid() == currentFileDoc.getFileid();
        doc.setCurrentPage(bean.getFiledata().getCurrpage());
        doc.setPagenum(bean.getFiledata().getPagenum());
        currentFileDoc = doc;
        // reset sets this back to null.
        SharePadMgr.getInstance().mCurrentShareDoc = bean;
        ShowPageInterface bar = SharePadMgr.getInstance().getShowPageInterface();
        ShowPageInterface configBar = WhiteBoradConfig.getsInstance().getShowPageInterface();
        tellPageBar(bar, bean, samePage);
        // Both lookups may return the same bar; the identity check keeps that bar from being told
        // twice.
        if (configBar != bar) {
            tellPageBar(configBar, bean, samePage);
        }
        notifyChanged();
    }

    /**
     * A null bar is skipped, and a non-null bar gets its three calls in this fixed order.
     */
    private void tellPageBar(ShowPageInterface bar, ShowPageBean bean, boolean samePage) {
        if (bar != null) {
            bar.setShowPageBean(bean, samePage);
            bar.SetShowPage(bean);
            bar.setViewState();
        }
    }

    void reset() {
        // The shared blank document is put back to page 1 of 1 before it becomes current again.
        mBlankShareDoc.setCurrentPage(1);
        mBlankShareDoc.setPagenum(1);
        currentFileDoc = mBlankShareDoc;
        currentMediaDoc = new ShareDoc();
        fullScreen = false;
        SharePadMgr.getInstance().mCurrentShareDoc = null;
        notifyChanged();
    }
}
