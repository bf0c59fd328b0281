/*
 * Adapts a list of TfileItem objects for SelectableArrayAdapter, which passes in each row's
 * selection state. getView builds a new TfileListView on every call from the context, this
 * adapter, the item at that position and whether it is selected.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;

import java.util.List;

public class TfileListAdapter extends SelectableArrayAdapter<TfileItem> {

	String TAG = "TfileListAdapter";
	
	public TfileListAdapter(Context context, List<TfileItem> list) {
		super(context, list);
	}

	public TfileListAdapter(Context context, List<TfileItem> list,
			OnSelectedChangedListenerEx listener) {
		super(context, list, listener);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			boolean isSelected) {
		
		TfileListView tfileItemView = new TfileListView(getContext(), this,
				this.getItem(position), isSelected);
		
		return tfileItemView;
	}

}
