/*
 * Supplies SearchListView rows for search results on top of SelectableArrayAdapter, reusing a
 * recycled row when the list passes one in. New and reused rows alike get the adapter's current
 * multi-select flag and their result, so a change made with setShowMultiSelect appears as rows are
 * redrawn.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.DroiDownloader.search.SearchResult;
import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;

import java.util.List;

public class SearchListAdapter extends SelectableArrayAdapter<SearchResult> 
{
	private boolean mShowMultiSelect = false;
	
	public SearchListAdapter(Context context, List<SearchResult> list) 
	{
		super(context, list);
	}
	
	
	public void setShowMultiSelect(boolean show_multi_select) 
	{
		mShowMultiSelect = show_multi_select;
	}

	public boolean getShowMultiSelect()
	{
		return mShowMultiSelect;
	}
	
	@Override
	public View getView(int index, View old_view, ViewGroup parent, boolean is_multi_select) 
	{
		View _view = null;
		if (old_view == null) 
		{
			SearchResult torrentInfo = this.getItem(index);
			_view = new SearchListView(getContext(), this, torrentInfo, is_multi_select);
			((SearchListView) _view).setShowMultiSelect(mShowMultiSelect);
			((SearchListView) _view).setData(torrentInfo, is_multi_select);
			// Only new rows get a drawing cache and, from Honeycomb on, a hardware layer.
			_view.setDrawingCacheEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		} 
		else 
		{
			SearchResult torrentInfo = this.getItem(index);
			// A recycled view is cast straight to SearchListView, so it must be a row built by
			// this method.
			_view = old_view;
			((SearchListView) _view).setShowMultiSelect(mShowMultiSelect);
			((SearchListView) _view).setData(torrentInfo, is_multi_select);
		}
		return _view;
	}
}
