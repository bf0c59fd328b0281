/*
 * List adapter that draws each ActionItem as an IndexListView, marking the row the base adapter
 * reports as selected.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;
import com.TorvoVio.QuickActionsLib.ActionItem;

import java.util.List;

public class IndexListAdapter extends SelectableArrayAdapter<ActionItem> {

	public IndexListAdapter(Context context, List<ActionItem> list) {
		super(context, list);
	}

	/**
	 * Builds a new row on every call and ignores convertView, so the selection state passed in is
	 * always applied to a new view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean isSelected) {
		ActionItem item = getItem(position);
		return new IndexListView(getContext(), item, isSelected);
	}
}
