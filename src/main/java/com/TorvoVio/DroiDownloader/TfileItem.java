/*
 * Plain mutable holder that pairs a file title with its size, used as the row type of
 * TfileListAdapter.
 */
package com.TorvoVio.DroiDownloader;

public class TfileItem {
	
	private String title;
	private long size;
	
	public TfileItem(String t, long si) {
		title = t;
		size = si;
	}
	
	void setTitle(String t) {
		title = t;
	}

	void setSize(long si) {
		size = si;
	}
	
	String getTitle() {
		return title;
	}
	
	long getSize() {
		return size;
	}
}
