/*
 * Gson maps a ShowPage message's JSON onto this bean and back. fromJson makes sure filedata is
 * never null, toString writes the bean out again, and clone goes through both, so the copy shares
 * no objects with the original. toShareDoc turns the file data into a ShareDoc by a second JSON
 * round trip, which works because the two classes share field names.
 */
package com.talmeno.bean;

import com.google.gson.Gson;

/** The data of a room "ShowPage" message: which document and page the whiteboard shows. */
public class ShowPageBean {
    /**
     * One Gson instance serves every conversion in the class; Gson skips static fields by default,
     * so this field never appears in the JSON.
     */
    private static final Gson GSON = new Gson();

    private boolean isDynamicPPT;
    private boolean isH5Document;
    private boolean isMedia;
    private FiledataBean filedata = new FiledataBean();

    public static class FiledataBean {
        /**
         * Gson runs the field initializers through the implicit no-arg constructor, so a message
         * without fileid reads as "0", the blank whiteboard; the quoted number still becomes
         * ShareDoc's long fileid in toShareDoc.
         */
        private String fileid = "0";
        private String filename;
        private String filetype;
        private String swfpath;
        private int fileprop;
        private int filecategory;
        /**
         * Both default to 1, so a message without page fields reads as page 1 of 1.
         */
        private int currpage = 1;
        private int pagenum = 1;
        private int pptstep;
        private int steptotal;

        public String getFileid() {
            return fileid;
        }

        public String getFilename() {
            return filename;
        }

        public String getFiletype() {
            return filetype;
        }

        public int getCurrpage() {
            return currpage;
        }

        public void setCurrpage(int currpage) {
            this.currpage = currpage;
        }

        public int getPagenum() {
            return pagenum;
        }

        public void setPagenum(int pagenum) {
            this.pagenum = pagenum;
        }

        public int getPptstep() {
            return pptstep;
        }

        public int getSteptotal() {
            return steptotal;
        }
    }

    public static ShowPageBean fromJson(String json) {
        ShowPageBean bean = GSON.fromJson(json, ShowPageBean.class);
        // Gson returns null for null or empty input, and an explicit "filedata": null overwrites
        // the initializer; replacing it keeps getFiledata and the is... checks from seeing a null
        // filedata.
        if (bean != null && bean.filedata == null) {
            bean.filedata = new FiledataBean();
        }
        return bean;
    }

    public FiledataBean getFiledata() {
        return filedata;
    }

    public boolean isDynamicPPT() {
        return isDynamicPPT;
    }

    public boolean isH5Document() {
        return isH5Document;
    }

    public boolean isMedia() {
        return isMedia;
    }

    public boolean isSvg() {
        return "svg".equalsIgnoreCase(filedata.filetype);
    }

    public boolean isGif() {
        return "gif".equalsIgnoreCase(filedata.filetype);
    }

    /** The same document data as the ShowPage JSON this bean was read from. */
    public ShareDoc toShareDoc() {
        // Shared keys (fileid, filename, filetype, swfpath, fileprop, filecategory, pagenum) carry
        // over; pptstep and steptotal have no ShareDoc field and are dropped.
        ShareDoc doc = GSON.fromJson(GSON.toJson(filedata), ShareDoc.class);
        // ShareDoc calls the page currentPage, not currpage, so it is copied by hand; for example
        // currpage 4 gives currentPage 4 instead of the default 1.
        doc.setCurrentPage(filedata.currpage);
        return doc;
    }

    @Override
    public ShowPageBean clone() {
        // Writing to JSON and reading it back builds new bean and filedata objects, so changing
        // the copy's page leaves the original as it was.
        return fromJson(toString());
    }

    /** The message body: the bean as JSON. */
    @Override
    public String toString() {
        // Keys come from the field names, so isDynamicPPT, isH5Document, isMedia and filedata
        // match the keys Packager writes.
        return GSON.toJson(this);
    }
}
