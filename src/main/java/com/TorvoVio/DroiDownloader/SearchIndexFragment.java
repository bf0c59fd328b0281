/*
 * Lists the search engines and tells the host activity when the user picks one. The host calls
 * initEnginesListView with the engines and a selected index; the values are kept, and the list is
 * built only after onActivityCreated, which replays them. Picking a row, by tap or by that first
 * selection, calls onSwitchSearchEngine with the row's action id, and the adapter marks the row
 * only if the host returns true.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.TorvoVio.DroiDownloader.mydb.EngineDbItem;
import com.TorvoVio.QuickActionsLib.ActionItem;

import java.util.ArrayList;
import java.util.List;

public class SearchIndexFragment extends ListFragment 
{

	private OnSwitchSearchEngine mOnSwitchSearchEngine = null;
	private static String TAG = "SearchIndexFragment";

	private IndexListAdapter mIndexListAdapter = null;
	private int mCurCheckPosition = 0;
	/**
	 * Until this is true, initEnginesListView only stores its arguments, because getListView is
	 * not yet usable.
	 */
	private boolean mListViewCreated = false;
	ArrayList<EngineDbItem> mEnngineList = null;
	
	public interface OnSwitchSearchEngine
	{
		public String getCurrentSearchEngine();

		public String getCurrentSearchEngineName();

		/**
		 * Returns whether the switch happened, which decides if the row stays marked in the
		 * adapter.
		 */
		public boolean onSwitchSearchEngine(int offset);

	}

	public SearchIndexFragment() 
	{

	}

	static SearchIndexFragment newInstance(Activity activity) 
	{
		SearchIndexFragment newUI = new SearchIndexFragment();
		return newUI;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		OnSwitchSearchEngine Handler = null;
		try 
		{
			Handler = (OnSwitchSearchEngine) activity;
		} 
		catch (ClassCastException e) 
		{
			e.printStackTrace();
		}
		if (Handler != null) 
		{
			mOnSwitchSearchEngine = Handler;
		}
	}
	
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		mListViewCreated = true;
		initEnginesListView(mEnngineList, mCurCheckPosition);
	}
	
	public void initEnginesListView (ArrayList<EngineDbItem> engine_list, int selected_index)
	{
		mEnngineList = engine_list;
		mCurCheckPosition = selected_index;
		if (mListViewCreated == false) return;
		List<ActionItem> actionlist = new ArrayList<ActionItem>();
		if (null != engine_list && engine_list.size() >= 0)
		{
			// Each engine's ActionItem gets its index as id, so the id later passed to
			// onSwitchSearchEngine equals its position.
			for (int ii = 0; ii  < engine_list.size(); ii++)
				actionlist.add(new ActionItem(ii, engine_list.get(ii)._name, null));
		}	
		mIndexListAdapter = new IndexListAdapter(getActivity(), actionlist);
		setListAdapter(mIndexListAdapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A negative index skips the first selection, and so does an empty engine list.
		if (mCurCheckPosition >= 0 && mIndexListAdapter.getCount() > 0)
		{
			handleSelectEngine(mCurCheckPosition);
		}
	}



	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putInt("mCurCheckPosition", mCurCheckPosition);
	}

	private void handleSelectEngine(int position) 
	{
		// checks the engine at the position and switches to it
		getListView().setItemChecked(position, true);
		mCurCheckPosition = position;
		if (null != mIndexListAdapter) 
		{
			ActionItem item = mIndexListAdapter.getItem(position);
			if (item != null) 
			{
				boolean rtval = false;
				if (null != mOnSwitchSearchEngine) 
				{
					rtval = mOnSwitchSearchEngine.onSwitchSearchEngine(item.getActionId());
				}
				if (rtval) 
				{
					mIndexListAdapter.clearSelection();
					mIndexListAdapter.checkItem(item, true, false);
				}
			} 
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		handleSelectEngine(position);
	}

}
