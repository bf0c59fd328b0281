/*
 * One RSS filter record, stored by MyDbAdapter in a file named after the RSS setting it belongs
 * to.
 */
package com.TorvoVio.DroiDownloader.mydb;

import java.io.Serializable;

public class RssFeedFilterItem implements Serializable {
	/**
	 * Must match the value in stored filter files for them to deserialize.
	 */
	private static final long serialVersionUID = 3L;
	public String rss_setting_id;
	public String filter_strings;
	public int is_regular_expression;
	
	RssFeedFilterItem(String rssId, String filterStrings, int isRegularExpression) {
		this.rss_setting_id = rssId;
		this.filter_strings = filterStrings;
		this.is_regular_expression = isRegularExpression;
	}
}
