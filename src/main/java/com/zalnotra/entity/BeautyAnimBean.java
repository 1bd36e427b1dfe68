/*
 * Holds one beauty-effect entry in one of two shapes: a network entry with an image URL, a zip
 * package URL and a download flag, or a local entry with a name and two image resource ids for the
 * default and selected states. Each constructor leaves the other shape's fields at their defaults
 * (null, 0 or false), so readers must know which constructor built the object before trusting a
 * getter.
 */
package com.zalnotra.entity;

/**
 * 美颜动效
 *
 */

public class BeautyAnimBean {

    private String beautyName;//名字
    private String imgUrl;//图片url地址
    private String zipUrl;//zip包地址
    private boolean isDownload;//是否下载了
    private int imgResDefault;//本地美颜图片
    private int imgResSelect;//本地选中美颜图片

    /*
     * 初始化网络美颜动效
     */
    public BeautyAnimBean(String imgUrl, boolean isDownload, String zipUrl) {
        // Name and both resource ids stay null and 0 for network entries.
        this.imgUrl = imgUrl;
        this.isDownload = isDownload;
        this.zipUrl = zipUrl;
    }

    /*
     * 初始化本地美颜
     */
    public BeautyAnimBean(String beautyName, int imgResDefault, int imgResSelect) {
        // URLs stay null and isDownload stays false for local entries until a setter changes them.
        this.beautyName = beautyName;
        this.imgResDefault = imgResDefault;
        this.imgResSelect = imgResSelect;
    }

    public boolean isDownload() {
        return isDownload;
    }

    /**
     * Lets the download flag change after construction, since neither constructor can be called
     * again on the same object.
     */
    public void setDownload(boolean download) {
        isDownload = download;
    }

    public String getBeautyName() {
        return beautyName;
    }

    public void setBeautyName(String beautyName) {
        this.beautyName = beautyName;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getZipUrl() {
        return zipUrl;
    }

    public void setZipUrl(String zipUrl) {
        this.zipUrl = zipUrl;
    }

    public int getImgResDefault() {
        return imgResDefault;
    }

    public void setImgResDefault(int imgResDefault) {
        this.imgResDefault = imgResDefault;
    }

    public int getImgResSelect() {
        return imgResSelect;
    }

    public void setImgResSelect(int imgResSelect) {
        this.imgResSelect = imgResSelect;
    }
}
