package com.talmeno.interfaces;

import com.talmeno.bean.ShowPageBean;

/** Told about each page the whiteboard shows (the page bar implements it). */
public interface ShowPageInterface {
    /** isPage: only the page changed, the document stayed. */
    void setShowPageBean(ShowPageBean showPageBean, boolean isPage);

    void SetShowPage(ShowPageBean showPageBean);

    /**
     * Takes no data; the implementer reads what it needs.
     */
    void setViewState();
}
