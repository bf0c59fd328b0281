/*
 * One RSS feed setting, serialized by MyDbAdapter as a single file in the RSS settings directory
 * named by its index.
 */
package com.TorvoVio.DroiDownloader.mydb;

import java.io.Serializable;

public class RssFeedDbItem implements Serializable {
	
	/**
	 * Stored files carry this value; changing it makes existing settings fail to deserialize, so
	 * the adapter's fetches skip or return null for them.
	 */
	private static final long serialVersionUID = 2L;
	public String rss_setting_id;
	public String rss_setting_title;
	public String rss_setting_url;
	public int auto_download;
	public int check_interval;
	public int need_auth;
	public String last_new;
	public String last_time;
	public int downloaded;
	public int total;
	public int newCount;
	public String presaveNews;
	
	/**
	 * Package-private, so only classes in this package can build settings records.
	 */
	RssFeedDbItem(String rssId, String rssTitle, String rssUrl, int autoDownload, int checkInterval, 
			int needAuth, String lastNew, String lastTime, int downloaded, int total, int newCount, 
			String presaveNews) {
		this.rss_setting_id = rssId;
		this.rss_setting_title = rssTitle;
		this.rss_setting_url = rssUrl;
		this.auto_download = autoDownload;
		this.check_interval = checkInterval;
		this.need_auth = needAuth;
		this.last_new = lastNew;
		this.last_time = lastTime;
		this.downloaded = downloaded;
		this.total = total;
		this.newCount = newCount;
		this.presaveNews = presaveNews;
	}
}
