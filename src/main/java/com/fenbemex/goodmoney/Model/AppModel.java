/*
 * Serializable description of a downloadable app, used by the download list and passed to
 * InstallService as an intent extra. It carries display data, price and wealth, type and source
 * codes, download status, a selection flag, and the ad service's report URLs. Serializable is what
 * lets AppDownLoadList put a whole instance into an Intent, so any field added here must also be
 * serializable.
 */
package com.fenbemex.goodmoney.Model;

import java.io.Serializable;

/**
 * 推荐下载的应用
 */
public class AppModel implements Serializable {

    /**
     * AppDownLoadList uses this as the key for removal from the stored download list and for the
     * package-manager installation check.
     */
    private String packName;
    /**
     * AppDownLoadList builds the APK file name from this, as name plus ".apk", both for installing
     * and for deleting. A changed name no longer points at the downloaded file.
     */
    private String name;
    private String icon;
    /** 安装包地址 */
    private String downloadUrl;
    private String cateName;
    /** 广告服务给的单价 */
    private double price;
    private int wealth;
    /** 1 应用 2 游戏 */
    private int type;
    /** 来源：1 广告服务的应用（下载、安装要向它报告），-1 推荐返利的应用 */
    private int type1;
    /** 0 默认 1 下载中 2 已下载 */
    private int status;
    /**
     * Selection state for the download list. Row taps toggle it and deleteSelected reads it. It is
     * serialized along with the other fields.
     */
    private boolean select;
    // 广告服务的报告地址：展示、开始下载、下载完成、安装完成
    private String postShowUrl;
    private String postStartDownloadUrl;
    private String postDownloadFinishUrl;
    private String postInstallFinishUrl;

    public String getPackName() { return packName; }
    public void setPackName(String packName) { this.packName = packName; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }
    public String getCateName() { return cateName; }
    public void setCateName(String cateName) { this.cateName = cateName; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
    public int getWealth() { return wealth; }
    public void setWealth(int wealth) { this.wealth = wealth; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getType1() { return type1; }
    public void setType1(int type1) { this.type1 = type1; }
    /**
     * AppDownLoadList offers the install button only for status 2, and only when the package is
     * not already installed.
     */
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public boolean isSelect() { return select; }
    public void setSelect(boolean select) { this.select = select; }
    public String getPostShowUrl() { return postShowUrl; }
    public void setPostShowUrl(String postShowUrl) { this.postShowUrl = postShowUrl; }
    public String getPostStartDownloadUrl() { return postStartDownloadUrl; }
    public void setPostStartDownloadUrl(String url) { this.postStartDownloadUrl = url; }
    public String getPostDownloadFinishUrl() { return postDownloadFinishUrl; }
    public void setPostDownloadFinishUrl(String url) { this.postDownloadFinishUrl = url; }
    public String getPostInstallFinishUrl() { return postInstallFinishUrl; }
    public void setPostInstallFinishUrl(String url) { this.postInstallFinishUrl = url; }
}
