/*
 * Holds one RSS feed subscription's settings and counters and carries them between Android
 * components as a Parcelable. Values arrive either through the full constructor or, via CREATOR,
 * from a parcel written by writeToParcel. The two parcel methods must read and write the same
 * fields in the same order. The fetch status is runtime-only: it is not parcelled and starts as
 * STATUS_FETCHED.
 */
package com.TorvoVio.DroiDownloader.rss;

import android.os.Parcel;
import android.os.Parcelable;

public final class RssFeedSettings implements Parcelable {

    private String key = null;
    private String name;
    private String url;
    private int needsAuth;
    private int autoDownload;
    private String lastNew;
    private String lastTime;
    private int downloaded;
    private int total;
    private int newCount = 0;
    private String preSaveNews;
    private String additionalFilter;
    private int additionalFilterAsRegex;

    /**
     * Excluded from the parcel, so a copy rebuilt through CREATOR reports STATUS_FETCHED whatever
     * the sender's state was.
     */
    private int currentStatus = STATUS_FETCHED;
    
    /**
     * Fetch states read by the list row: FETCHING shows the loading indicator, and the other two
     * hide it.
     */
    public static final int STATUS_FETCHING = 1;
    public static final int STATUS_FETCHED = 2;
    public static final int STATUS_FETCH_ERROR = 3;
    
    /**
     * Required by the Parcelable contract; Android reads this static field to rebuild single
     * instances and arrays.
     */
    public static final Parcelable.Creator<RssFeedSettings> CREATOR = new Parcelable.Creator<RssFeedSettings>() {
        public RssFeedSettings createFromParcel(Parcel in) {
            return new RssFeedSettings(in);
        }

        public RssFeedSettings[] newArray(int size) {
            return new RssFeedSettings[size];
        }
    };
    
    //构造函数
    private RssFeedSettings(Parcel in2) {
        super();
        // Reads fields in exactly writeToParcel's order. total is the eighth value and
        // autoDownload the ninth, unlike the public constructor's parameter order, and any
        // mismatch would shift every later value into the wrong field.
        this.key = in2.readString();
        this.name = in2.readString();
        this.url = in2.readString();
        this.needsAuth = in2.readInt();
        this.lastNew = in2.readString();
        this.lastTime = in2.readString();
        this.downloaded = in2.readInt();
        this.total = in2.readInt();
        this.autoDownload = in2.readInt();
        this.newCount = in2.readInt();
        this.preSaveNews = in2.readString();
        this.additionalFilter = in2.readString();
        this.additionalFilterAsRegex = in2.readInt();
    }
    
    //构造函数
    public RssFeedSettings(String key, String name, String url, int needsAuth,
                           int autoDownload, String lastNew, String lastTime, int downloaded, int total, int newCount,
                           String preSaveNews, String filter, int isFilterRegex) {
        super();
        this.key = key;
        this.name = name;
        this.url = url;
        this.needsAuth = needsAuth;
        this.autoDownload = autoDownload;
        this.lastNew = lastNew;
        this.lastTime = lastTime;
        this.downloaded = downloaded;
        this.total = total;
        this.newCount = newCount;
        this.preSaveNews = preSaveNews;
        this.additionalFilter = filter;
        this.additionalFilterAsRegex = isFilterRegex;
    }

    // 属性的get/set方法
    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The auth and auto-download flags are returned as the stored ints, like the int columns of
     * the settings table, rather than as booleans.
     */
    public int needsAuthentication() {
        return needsAuth;
    }

    public void setAutoDownload(int autoDownload) {
        this.autoDownload = autoDownload;
    }
    public int autoDownload() {
        return autoDownload;
    }

    public String getLastNew() {
        return lastNew;
    }

    public void setLastNew(String lastNew) {
        this.lastNew = lastNew;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public int getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(int downloaded) {
        this.downloaded = downloaded;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getNewCount() {
        return newCount;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public String getPreSaveNews(){
        return preSaveNews;
    }
    public void setPreSaveNews(String preSave) {
        this.preSaveNews = preSave;
    }

    public String getFilter() {
        return additionalFilter;
    }

    /**
     * The regex flag is also kept as an int and is returned unchanged.
     */
    public int isFilterRegex() {
        return additionalFilterAsRegex;
    }

    public void setFilter(String filter) {
        this.additionalFilter = filter;
    }
    public void setIsFilterRegex(int isFilterRegex) {
        this.additionalFilterAsRegex = isFilterRegex;
    }
    /**
     * Nothing written holds a file descriptor, so no special contents flag is reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes strings and ints in a fixed order that the private parcel constructor replays. Null
     * strings are allowed, since writeString records null and readString returns it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeInt(needsAuth);
        dest.writeString(lastNew);
        dest.writeString(lastTime);
        dest.writeInt(downloaded);
        dest.writeInt(total);
        dest.writeInt(autoDownload);
        dest.writeInt(newCount);
        dest.writeString(this.preSaveNews);
        dest.writeString(additionalFilter);
        dest.writeInt(additionalFilterAsRegex);
    }
}
