/*
 * Shows a single-choice list of four views (tasks, search, RSS, files) and keeps it in step with
 * four matching action bar tabs. mCurrentView holds the chosen view id; it is saved in
 * onSaveInstanceState and read back in onActivityCreated, and highlightCurrentView then reflects
 * it on both the list and the tabs. A list click or a tab selection updates mCurrentView, checks
 * the list item and reports the id to the OnTabChangedListener. mSyncingTab is raised around
 * highlighting done by the fragment itself, so that the tab listener ignores selections the
 * fragment makes. Tabs are switched only after addTabNavigations has created them; before that,
 * only the list is highlighted.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.TorvoVio.QuickActionsLib.ActionItem;

import java.util.ArrayList;
import java.util.List;

public class MainTabFragment extends ListFragment
{
    @SuppressWarnings("unused")
    private static String TAG = "MainTabFragment";

    /**
     * View ids. The four with list items sit at fixed positions set by the add order in
     * onActivityCreated: VIEW_TORRENT 0, VIEW_SEARCH 1, VIEW_RSS_FEEDS 2, VIEW_FILE_LIST 3.
     * VIEW_DOWNLOADED has neither an item nor a tab.
     */
    public final static int VIEW_SEARCH = 1;
    public final static int VIEW_TORRENT = 2;
    public final static int VIEW_FILE_LIST = 3;
    public final static int VIEW_DOWNLOADED = 4;
    public final static int VIEW_RSS_FEEDS = 5;

    /**
     * Set in onAttach and used only to reach the support action bar.
     */
    AppCompatActivity mParentActivity = null;
    private boolean mIsTablet = false;
    private boolean mIsLandscape = false;
	private OnTabChangedListener mTabChangeListener = null;
	private int mCurrentView = VIEW_TORRENT;
	/**
	 * True only while highlightCurrentViewOnly runs; onTabSelected returns at once while it is
	 * set.
	 */
	private boolean mSyncingTab = false;

	private IndexListAdapter mIndexListAdapter = null;
	private Tab mActionbarTabTasks = null;
	private Tab mActionbarTabSearch = null;
	private Tab mActionbarTabRss = null;
	private Tab mActionbarTabBrowse = null;

	public interface OnTabChangedListener
    {
		public void onTabChangedListener(int viewId);
	}

	static MainTabFragment newInstance()
    {
		return new MainTabFragment();
	}

	/**
	 * If this runs before attach and the host activity implements OnTabChangedListener, onAttach
	 * replaces the listener given here with the activity.
	 */
	public void initArguments(boolean isTablet, boolean isLandscape, OnTabChangedListener listener)
    {
		mIsTablet = isTablet;
		mIsLandscape = isLandscape;
		mTabChangeListener = listener;
	}

	@Override
	public void onAttach(Context context)
    {
        super.onAttach(context);

		// The host must be an AppCompatActivity. This cast sits outside the try, so any other host
		// throws here.
		mParentActivity = (AppCompatActivity)context;
		OnTabChangedListener listener = null;
		try
        {
			listener = (OnTabChangedListener) context;
		}
        catch (ClassCastException e)
        {
            e.printStackTrace();
		}
		// A host that does not implement the interface keeps whatever listener initArguments
		// supplied.
		if (listener != null)
		    mTabChangeListener = listener;
	}

	   
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
		
		List<ActionItem> actions = new ArrayList<>();
		
		// Each item carries its view id, which onListItemClick and switchToTab pass to the
		// listener.
		ActionItem action1 = new ActionItem(VIEW_TORRENT, this.getString(R.string.view_task), getResources().getDrawable(R.drawable.tab_icon_task_holo_dark));
		ActionItem action2 = new ActionItem(VIEW_SEARCH, this.getString(R.string.view_search), getResources().getDrawable(R.drawable.tab_icon_search_holo_dark));
		ActionItem action3 = new ActionItem(VIEW_RSS_FEEDS, this.getString(R.string.view_rss), getResources().getDrawable(R.drawable.tab_icon_rss_holo_dark));
		ActionItem action5 = new ActionItem(VIEW_FILE_LIST, this.getString(R.string.view_files), getResources().getDrawable(R.drawable.tab_icon_file_holo_dark));

		actions.add(action1);
		actions.add(action2);
		actions.add(action3);
		actions.add(action5);

		mIndexListAdapter = new IndexListAdapter(getActivity(), actions);
		setListAdapter(mIndexListAdapter);
		// Single choice lets setItemChecked in onListItemClick leave only one row checked.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// Restore the previously serialized current view value.
		if (savedInstanceState != null)
		{
			// getInt returns 0 when the key is absent; 0 matches no case in highlightCurrentView,
			// so nothing gets highlighted.
			mCurrentView = savedInstanceState.getInt("mCurrentView");
		}

		highlightCurrentView();
	}

	/**
	 * Selects the matching action bar tab and checks the list item at its fixed position. The tab
	 * is switched only when it exists and a different tab is selected. selectTab fires
	 * onTabSelected, which calls switchToTab and comes back here unless a switch is already in
	 * progress. On that second pass the tab is already selected, so there is no further selectTab.
	 */
	private void highlightCurrentView()
    {
        Tab currentTab = null;
		// With no action bar, or no selected tab, currentTab stays null and selectTab is skipped,
		// so only the list is updated.
		if ((mParentActivity != null) &&
                (mParentActivity.getSupportActionBar() != null))
        {
			currentTab = mParentActivity.getSupportActionBar().getSelectedTab();
		}

		// Example: mCurrentView = VIEW_RSS_FEEDS (5) selects mActionbarTabRss if another tab is
		// selected, then clears the adapter selection and checks the item at position 2.
		switch(mCurrentView)
        {
			case VIEW_SEARCH:
			    if (mActionbarTabSearch != null)
                {
				    if ((currentTab != null) &&
                            (!currentTab.equals(mActionbarTabSearch)))
                    {
                        mParentActivity.getSupportActionBar().selectTab(mActionbarTabSearch);
				    }
			    }
			    // Highlight the current list view.
			    if (mIndexListAdapter != null)
                {
					mIndexListAdapter.clearSelection();
					ActionItem item = mIndexListAdapter.getItem(1);
					if (item != null)
						mIndexListAdapter.checkItem(item, true, false);
							
				}
			    break;
			case VIEW_TORRENT:
			    if (mActionbarTabTasks != null)
                {
					if ((currentTab != null) &&
                            (!currentTab.equals(mActionbarTabTasks)))
                    {
						mParentActivity.getSupportActionBar().selectTab(mActionbarTabTasks);
					}
			    }
			// Highlight the current list view.
				if (mIndexListAdapter != null)
                {
					mIndexListAdapter.clearSelection();
					ActionItem item = mIndexListAdapter.getItem(0);
					if (item != null)
						mIndexListAdapter.checkItem(item, true, false);
				}
			    break;
			case VIEW_RSS_FEEDS:
			    if (mActionbarTabRss != null)
                {
					if ((currentTab != null) &&
                            (!currentTab.equals(mActionbarTabRss)))
                    {
						mParentActivity.getSupportActionBar().selectTab(mActionbarTabRss);
				    }
			    }
			    // Highlight the current list view.
			    if (mIndexListAdapter != null)
                {
			        mIndexListAdapter.clearSelection();
	                ActionItem item = mIndexListAdapter.getItem(2);
			        if (item != null)
						mIndexListAdapter.checkItem(item, true, false);
				}
			    break;
			
			case VIEW_FILE_LIST:
			    if (mActionbarTabBrowse != null)
                {
					if ((currentTab != null) &&
                            (!currentTab.equals(mActionbarTabBrowse)))
                    {
						mParentActivity.getSupportActionBar().selectTab(mActionbarTabBrowse);
				    }
			    }
			    // Highlight the current list view.
			    if (mIndexListAdapter != null)
                {
			        mIndexListAdapter.clearSelection();
	                ActionItem item = mIndexListAdapter.getItem(3);
			        if (item != null)
						mIndexListAdapter.checkItem(item, true, false);
				}
			    break;
				
			// VIEW_DOWNLOADED and unknown ids change neither the tab nor the list.
			case VIEW_DOWNLOADED:
			default:
			    break;
		}
	}

	/**
	 * highlightCurrentView without the switchToTab that its selectTab would start, for callers
	 * that switch, or have switched, the view themselves.
	 */
	private void highlightCurrentViewOnly()
	{
		// The finally block resets the flag even if highlighting throws; otherwise every later tab
		// tap would be ignored.
		mSyncingTab = true;
		try
		{
			highlightCurrentView();
		}
		finally
		{
			mSyncingTab = false;
		}
	}

    @Override
	public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
		// Same key that onActivityCreated reads.
		outState.putInt("mCurrentView", mCurrentView);
	}
	    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // A list click also selects the matching action bar tab.
        getListView().setItemChecked(position, true);
        
		if (mIndexListAdapter != null)
        {
			ActionItem item = mIndexListAdapter.getItem(position);
			if (item != null)
            {
				mIndexListAdapter.clearSelection();
				mIndexListAdapter.checkItem(item, true, false);
				
				if (mTabChangeListener != null)
				    mTabChangeListener.onTabChangedListener(item.getActionId());
				
				// Set after the listener is notified, then highlightCurrentViewOnly selects the
				// matching tab without going back through switchToTab, so the listener fires once
				// per click.
				mCurrentView = item.getActionId();
				highlightCurrentViewOnly();
			}
		}
    }
    
	/**
	 * Entry point for tab selections and outside callers. It records the view, syncs the tab and
	 * list with the guard raised, then finds the item by action id rather than by position. If no
	 * item has that id (for example VIEW_DOWNLOADED), mCurrentView is still set, but the listener
	 * is not called.
	 */
	public void switchToTab(int tab)
    {
        mCurrentView = tab;
		// Highlight the current tab (if any).
		highlightCurrentViewOnly();

		if (mIndexListAdapter == null)
			return;

		ActionItem actionItem = null;
		for (int i=0; i<mIndexListAdapter.getCount(); i++)
        {
			if (mIndexListAdapter.getItem(i).getActionId() == tab)
            {
				actionItem = mIndexListAdapter.getItem(i);
				break;
			}
		}
		
		if (actionItem != null)
        {
			// Clear the existing selection.
			mIndexListAdapter.clearSelection();
			
			// Check this item.
			mIndexListAdapter.checkItem(actionItem, true, false);
		
			// Notify the listener of this change.
			if (mTabChangeListener != null)
				mTabChangeListener.onTabChangedListener(actionItem.getActionId());
			
			// Redraws the rows so the new checked state shows.
			mIndexListAdapter.notifyDataSetChanged();
			getListView().invalidate();
		}
	}

	/**
	 * Add the four tabs to the action bar.
	 */
	public void addTabNavigations(Context context)
	{
		// Requires an AppCompatActivity whose getSupportActionBar() is non-null; each call here
		// uses it without a check.
		AppCompatActivity activity = (AppCompatActivity)context;

		// Tabs are added in the same order as the list items: tasks, search, RSS, files.
		mActionbarTabTasks = activity.getSupportActionBar().newTab();
		mActionbarTabTasks.setIcon(R.drawable.tab_icon_task_holo_dark);
		mActionbarTabTasks.setTabListener(mTabListener);
		activity.getSupportActionBar().addTab(mActionbarTabTasks);

		mActionbarTabSearch = activity.getSupportActionBar().newTab();
		mActionbarTabSearch.setIcon(R.drawable.tab_icon_search_holo_dark);
		mActionbarTabSearch.setTabListener(mTabListener);
        activity.getSupportActionBar().addTab(mActionbarTabSearch);

		mActionbarTabRss = activity.getSupportActionBar().newTab();
		mActionbarTabRss.setIcon(R.drawable.tab_icon_rss_holo_dark);
		mActionbarTabRss.setTabListener(mTabListener);
        activity.getSupportActionBar().addTab(mActionbarTabRss);

        mActionbarTabBrowse = activity.getSupportActionBar().newTab();
        mActionbarTabBrowse.setIcon(R.drawable.tab_icon_file_holo_dark);
        mActionbarTabBrowse.setTabListener(mTabListener);
		activity.getSupportActionBar().addTab(mActionbarTabBrowse);

		// Show the action bar in tab navigation mode.
		activity.getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	}
	
	/** actionbar tab listener */
    private TabListener mTabListener = new TabListener() 
    {
        // Maps the selected tab to its view id and hands it to switchToTab. A tab that is none of
        // the four is ignored.
        @Override
        public void onTabSelected(Tab tab, FragmentTransaction ft)
        {
        	// Breaks the cycle selectTab, onTabSelected, switchToTab, highlight when the selection
        	// came from the fragment itself.
        	if (mSyncingTab)
        		return;
        	if (tab.equals(mActionbarTabTasks))
            {
       			switchToTab(MainTabFragment.VIEW_TORRENT);
        	}
        	else if (tab.equals(mActionbarTabSearch))
            {
        		switchToTab(MainTabFragment.VIEW_SEARCH);
        	}
        	else if (tab.equals(mActionbarTabRss))
            {
        		switchToTab(MainTabFragment.VIEW_RSS_FEEDS);		                 
        	}
        	else if (tab.equals(mActionbarTabBrowse))
            {
                switchToTab(MainTabFragment.VIEW_FILE_LIST);
        	}
        }

        // Nothing to undo when a tab loses selection.
        @Override
        public void onTabUnselected(Tab tab, FragmentTransaction ft)
        {                 
        }

        // Reselecting the current tab does not notify the listener again.
        @Override
        public void onTabReselected(Tab tab, FragmentTransaction ft)
        {                 
        }
   };
}
