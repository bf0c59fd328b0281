/*
 * Binds each SearchEngine to an EngineListView row and hands every row the same more-actions
 * listener. getView builds a fresh row or rebinds a recycled one, passing on the selection flag it
 * receives.
 */
package com.TorvoVio.DroiDownloader.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;

import java.util.List;

public class EngineListAdapter extends SelectableArrayAdapter<SearchEngine> {
	private static final String TAG = "EngineListAdapter";
	/**
	 * Kept so that rows built later in getView can wire their more-actions button; when it is
	 * null, each row shows that button as invisible.
	 */
	private EngineListView.OnEngineItemClickedListener mEngineClickedListener = null;
	/**
	 * Constructor
	 * 
	 * @param context Activity
	 * @param engines Initial SearchEngine item set
	 * @param engClickedlistener Listener for the row's more-actions button
	 */
	public EngineListAdapter(Context context, List<SearchEngine> engines, 
			EngineListView.OnEngineItemClickedListener engClickedlistener) {
		super(context, engines);
		mEngineClickedListener = engClickedlistener;
	}

	@Override
	public void add(SearchEngine object) { 
		getCount();
		super.add(object);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean isSelected) {

		SearchEngine engine;
		// With no row to recycle, a new one is built, and its constructor binds the engine itself.
		if (convertView == null) 
		{
			engine = this.getItem(position); 
			return new EngineListView(getContext(),  this, engine,mEngineClickedListener,isSelected);
		}

		engine = this.getItem(position);
		EngineListView row = (EngineListView) convertView;
		row.setData(engine,isSelected);

		return row;

	}

}
