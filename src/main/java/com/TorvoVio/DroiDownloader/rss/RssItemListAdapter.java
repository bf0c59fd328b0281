package com.TorvoVio.DroiDownloader.rss;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.TorvoVio.DroiDownloader.R;
import com.TorvoVio.DroiDownloader.ifies.Item;
import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;

import java.util.List;

/**
 * The items of one feed, shown from the list it is given (the caller may sort that list later).
 * With markNews, the items before the one whose link is lastNew show in bold as new.
 */
public class RssItemListAdapter extends SelectableArrayAdapter<Item> {
	private boolean mMarkNews;
	private String mLastNew;

	public RssItemListAdapter(Context context, OnSelectedChangedListenerEx listener, List<Item> items,
			boolean markNews, String lastNew) {
		super(context, items, listener);
		mMarkNews = markNews;
		mLastNew = lastNew;
	}

	/**
	 * As RssFragment counts them: none without lastNew, all up to a missing link when it is not
	 * listed.
	 */
	private boolean isNew(int position) {
		if (!mMarkNews || mLastNew == null) {
			return false;
		}
		for (int i = 0; i <= position; i++) {
			String link = getItem(i).getTheLink();
			if (link == null || link.equals(mLastNew)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean isSelected) {
		View row = (convertView != null) ? convertView : View.inflate(getContext(), R.layout.rssitem_row, null);
		TextView title = (TextView) row.findViewById(R.id.rssitem_title);
		title.setText(getItem(position).getTitle());
		title.setTypeface(null, isNew(position) ? Typeface.BOLD : Typeface.NORMAL);
		return row;
	}
}
