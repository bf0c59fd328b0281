/*
 * One download task as a serializable record; MyDbAdapter writes each to a file named by
 * download_id.
 */
package com.TorvoVio.DroiDownloader.mydb;

import java.io.Serializable;

public class TaskDbItem implements Serializable {
	/**
	 * Stored files carry this value; a change makes existing download records unreadable to the
	 * adapter's fetches.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * These defaults never survive construction, because the only constructor assigns every field,
	 * including any null arguments.
	 */
	public String download_id = "", download_title = "", download_desc = "";
	public long download_total_size = 0, download_downloaded_size = 0;
	public String download_url = "";
	public String download_path = "", download_time = "";
	public int download_is_torrent = 0;
	public int download_state = -1;
	public String download_extra = "";
	
	/**
	 * Copies each argument into the matching field; downloadPax is stored as download_path.
	 */
	TaskDbItem(String downloadId, String downloadTitle, String downloadDesc, long totalSize, 
			long downloadedSize, String downloadUrl, String downloadPax, String downloadTime, 
			int isTorrent, int state, String downloadExtra) {
			this.download_id = downloadId;
			this.download_title = downloadTitle;
			this.download_desc = downloadDesc;
			this.download_total_size = totalSize;
			this.download_downloaded_size = downloadedSize;
			this.download_url = downloadUrl;
			this.download_path = downloadPax;
			this.download_time = downloadTime;
			this.download_is_torrent = isTorrent;
			this.download_state = state;
			this.download_extra = downloadExtra;
	}
}
