/*
 * Describes one course file found by a search: id, title, type, file type, name, upload time,
 * size, paths, file count, fileprop and tailor, all fixed at construction. A mutable select flag
 * sits beside them.
 */
package com.zalnotra.entity;

public class SearchCourseBean {
    private final String id;
    private final String title;
    private final String type;
    private final String filetype;
    private final String name;
    private final String uploadtime;
    private final long size;
    private final String swfpath;
    /**
     * Held as a string, unlike size which is a long, so it must be parsed before any arithmetic.
     */
    private final String fileCount;
    private final int fileprop;
    private final String downloadpath;
    private final String tailor;
    /**
     * The only mutable field; it starts false and changes only through setSelect.
     */
    private boolean select;

    /**
     * pid is accepted but not stored; the other twelve arguments map one-to-one onto the final
     * fields.
     */
    public SearchCourseBean(String id, String title, String pid, String type, String filetype, String name,
                            String uploadtime, long size, String swfpath, String fileCount, int fileprop,
                            String downloadpath, String tailor) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.filetype = filetype;
        this.name = name;
        this.uploadtime = uploadtime;
        this.size = size;
        this.swfpath = swfpath;
        this.fileCount = fileCount;
        this.fileprop = fileprop;
        this.downloadpath = downloadpath;
        this.tailor = tailor;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getFiletype() {
        return filetype;
    }

    public String getName() {
        return name;
    }

    public String getUploadtime() {
        return uploadtime;
    }

    public long getSize() {
        return size;
    }

    public String getSwfpath() {
        return swfpath;
    }

    public String getFileCount() {
        return fileCount;
    }

    public int getFileprop() {
        return fileprop;
    }

    public String getDownloadpath() {
        return downloadpath;
    }

    public String getTailor() {
        return tailor;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
