package com.talmeno.bean;

/**
 * A document or media file of the room (fileid 0 is the blank whiteboard). Read from the
 * server's room file list with Gson, so the field names are the JSON keys.
 */
public class ShareDoc {
    private long fileid;
    private String filename;
    private String filetype;
    private String swfpath;
    private String downloadpath;
    private String tailor;
    /** 2: dynamic PPT, 3: H5 courseware. */
    private int fileprop;
    /** 1: from the company's catalog (bound to the room). */
    private int filecategory;
    private String uploadthirduserid;
    /**
     * Both start at 1 and keep that value when the JSON leaves them out, since Gson runs the
     * default constructor.
     */
    private int pagenum = 1;
    /**
     * No JSON key fills currentPage; ShowPageBean.toShareDoc copies it from currpage.
     */
    private int currentPage = 1;

    public long getFileid() {
        return fileid;
    }

    public void setFileid(long fileid) {
        this.fileid = fileid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFiletype() {
        return filetype;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public String getSwfpath() {
        return swfpath;
    }

    public String getDownloadpath() {
        return downloadpath;
    }

    public void setDownloadpath(String downloadpath) {
        this.downloadpath = downloadpath;
    }

    public String getTailor() {
        return tailor;
    }

    public int getFileprop() {
        return fileprop;
    }

    public int getFilecategory() {
        return filecategory;
    }

    public String getUploadthirduserid() {
        return uploadthirduserid;
    }

    public int getPagenum() {
        return pagenum;
    }

    public void setPagenum(int pagenum) {
        this.pagenum = pagenum;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * The match ignores case; a null filetype counts as not media.
     */
    public boolean isMedia() {
        return "mp3".equalsIgnoreCase(filetype) || "mp4".equalsIgnoreCase(filetype);
    }

    public boolean isDynamicPPT() {
        return fileprop == 2;
    }

    /**
     * Packager copies this into the ShowPage flag isH5Document.
     */
    public boolean isH5Docment() {
        return fileprop == 3;
    }
}
