/*
 * List adapter over RSS feed settings in which each row is an RssFeedListView. A row is built once
 * and then reused. The base class supplies each row's selection state, and every row shares the
 * single listener passed in at construction.
 */
package com.TorvoVio.DroiDownloader.rss;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;

import java.util.List;

/**
 * Adapter whose rows are RssFeedListView instances; the selected feed is highlighted.
 */
public class RssFeedListAdapter extends SelectableArrayAdapter<RssFeedSettings> {
	private RssFeedListView.OnRssSettingItemClickedListener mFeedClickedListener = null;

	/**
	 * @param feedClickedListener Listener for the row's more-actions button
	 */
	public RssFeedListAdapter(Context context, List<RssFeedSettings> feeds,
			RssFeedListView.OnRssSettingItemClickedListener feedClickedListener) {
		super(context, feeds);
		mFeedClickedListener = feedClickedListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean isSelected) {
		RssFeedSettings feed = this.getItem(position);
		// A new row gets the adapter, the feed, the listener and the selection state. A recycled
		// view must be an RssFeedListView from this adapter; it only receives the new feed and
		// selection through setData.
		if (convertView == null) {
			return new RssFeedListView(getContext(), this, feed, mFeedClickedListener, isSelected);
		}
		RssFeedListView row = (RssFeedListView) convertView;
		row.setData(feed, isSelected);
		return row;
	}
}
