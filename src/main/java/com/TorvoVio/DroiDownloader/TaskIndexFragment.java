/*
 * Shows a single-choice list of five task categories (all, downloading, seeding, paused and
 * downloaded) with action ids 1 to 5 in that order, and tells the host activity when the user
 * picks one. The host is expected to implement TasksFragment.OnHandleTask: it supplies the initial
 * category and receives onSwitchToTaskCategory calls. The current category is kept in
 * mDefaultCategory and saved across recreation in the instance state bundle.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.TorvoVio.QuickActionsLib.ActionItem;

import java.util.ArrayList;
import java.util.List;

public class TaskIndexFragment extends ListFragment{
	
	private static String TAG = "TaskIndexFragment";
	
	AppCompatActivity mParentActivity = null;
	private IndexListAdapter mIndexListAdapter = null;
	/**
	 * Category id from 1 to 5, matching the ActionItem ids built in onActivityCreated; 1 is the
	 * all-tasks entry.
	 */
	private int mDefaultCategory = 1;
	private TasksFragment.OnHandleTask mOnHanldeTask = null;
	
	static TaskIndexFragment newInstance(Activity activity) {
		TaskIndexFragment fragment;
		fragment = new TaskIndexFragment();
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// The host must be an AppCompatActivity, or this cast throws. Implementing OnHandleTask is
		// optional: without it mOnHanldeTask stays null and category switches reach no one.
		mParentActivity = (AppCompatActivity)context;
		
		TasksFragment.OnHandleTask onHandleTask = null;
    	try {
    		onHandleTask = (TasksFragment.OnHandleTask)context;
    	} catch (ClassCastException e) {
    		e.printStackTrace();
    	}
		
    	if (onHandleTask != null) {
    		mOnHanldeTask = onHandleTask;
    	}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The order these items are added must match their ids, because onListItemClick derives
		// the category from the row position.
		ActionItem defaultTask = new ActionItem(1, getResources().getString(R.string.all_tasks));
		ActionItem downloadingTask = new ActionItem(2, getResources().getString(R.string.downloading_tasks));
		ActionItem uploadingTask = new ActionItem(3, getResources().getString(R.string.seeding_tasks));
		ActionItem pausedTask = new ActionItem(4, getResources().getString(R.string.paused_tasks));
		ActionItem completedTask = new ActionItem(5, getResources().getString(R.string.downloaded_tasks));
		
		List<ActionItem> dataList = new ArrayList<ActionItem>();
		dataList.add(defaultTask);
		dataList.add(downloadingTask);
		dataList.add(uploadingTask);
		dataList.add(pausedTask);
		dataList.add(completedTask);

		mIndexListAdapter = new IndexListAdapter(getActivity(), dataList);
		setListAdapter(mIndexListAdapter);
		
		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		mIndexListAdapter.clearSelection();

        // A saved category takes priority over the host's default. Bundle.getInt returns 0 for a
        // missing key, which falls to the default case and checks no item.
        if (savedInstanceState != null) {
        	mDefaultCategory = savedInstanceState.getInt("mDefaultCategory");
        } else {
        	if (mOnHanldeTask != null) {
        		mDefaultCategory = mOnHanldeTask.getDefaultTaskCategory();
        	}
        }
        
        switch (mDefaultCategory) {
        case 1:
        	mIndexListAdapter.checkItem(defaultTask, true, false);
        	break;
        case 2:
        	mIndexListAdapter.checkItem(downloadingTask, true, false);
        	break;
        case 3:
        	mIndexListAdapter.checkItem(uploadingTask, true, false);
        	break;
        case 4:
        	mIndexListAdapter.checkItem(pausedTask, true, false);
        	break;
        case 5:
        	mIndexListAdapter.checkItem(completedTask, true, false);
        	break;
        default:
        	break;
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mDefaultCategory", mDefaultCategory);
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ListView listView = getListView();
		listView.setItemChecked(position, true);
		// Relies on list position matching id order, so position 2 gives category 3, seeding.
		mDefaultCategory = position + 1;
		
		if (mIndexListAdapter != null) {
			ActionItem actionItem = null;
        	actionItem = mIndexListAdapter.getItem(position);
        	if (actionItem != null) {
        		mIndexListAdapter.clearSelection();
        		mIndexListAdapter.checkItem(actionItem, true, false);
        		// The host receives the item's own action id, not the row position.
        		SwitchToTaskCategory(actionItem.getActionId());
        	}
		}
	}
	
	private void SwitchToTaskCategory(int category) {
		if (mOnHanldeTask != null) {
			mOnHanldeTask.onSwitchToTaskCategory(category);
		}
	}
}
