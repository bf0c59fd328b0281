/*
 * Shows the RSS feed settings as a list and sends user actions on them back to the hosting
 * activity through OnHandleRssFeedSettings. The activity delivers the list through
 * onReportRssFeedSettings, which a fresh start asks for from onActivityCreated. The highlighted
 * and edited feeds are remembered by key rather than by object, so they survive a list replace and
 * a saved-state restore. Row taps, the long-press menu, the quick action bar and the options menu
 * all lead into handleSelectFeed or handleContextMenuClick. Adding and editing open an
 * AddRssFragment dialog that is found again by a fixed tag.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.TorvoVio.DroiDownloader.rss.RssFeedListAdapter;
import com.TorvoVio.DroiDownloader.rss.RssFeedListView;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;
import com.TorvoVio.QuickActionsLib.ActionItem;
import com.TorvoVio.QuickActionsLib.ToolActionBar;

import java.util.ArrayList;
import java.util.List;

public class RssIndexFragment extends ListFragment {
	/**
	 * The long-press menu and the quick action bar share these ids, so handleContextMenuClick
	 * serves both from one switch; they are kept apart from the options menu ids 101 and 102.
	 */
	private static final int RSS_REFRESH_ID = 30;
	private static final int RSS_EDIT_ID = 31;
	private static final int RSS_MARK_READ_ID = 32;
	private static final int RSS_REMOVE_ID = 33;
	
	private static String TAG = "RssIndexFragment";
	
	// -- In order to call back to the activity
	private OnHandleRssFeedSettings mOnSwitchRssFeed = null;

	private FragmentActivity mParentActivity = null;
	private RssFeedListAdapter mRssFeedListAdapter = null;
	
	/**
	 * Key of the feed the activity last accepted in handleSelectFeed; it is matched against
	 * getKey() whenever a new list arrives and is saved across configuration changes.
	 */
	private String mHighlightedKey = null;
	/**
	 * Key of the feed opened for editing; onReportRssFeedSettings uses it once to push reloaded
	 * settings into the open edit dialog, then clears it.
	 */
	private String mEditingKey = null;

	/** Linked to a quick action bar */
	private ToolActionBar mQuickActionBar = null;
	// Rss feed temporarily opened by the quick action bar
	private RssFeedSettings mClickingRssSetting = null;
	
    static RssIndexFragment newInstance(Activity activity) {
    	RssIndexFragment fragment = new RssIndexFragment();

        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Let me handle the Options Menu
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onAttach(Context activity) {
    	super.onAttach(activity);
    	// The cast requires a FragmentActivity host, whose support fragment manager later hosts
    	// the add/edit dialog.
    	mParentActivity = (FragmentActivity)activity;
    	
        // This makes sure that the container activity has implemented
        // the interface to 'handle rss feed settings'.
        OnHandleRssFeedSettings rss_interface = null;
        
		// A host without the interface throws ClassCastException here, which is only printed;
		// rss_interface stays null and the callback field is left unset.
		try {
			rss_interface = (OnHandleRssFeedSettings)activity;
		}
		catch (ClassCastException e) {
			e.printStackTrace();
		}
		finally {
			if(rss_interface != null) {
				// -- Plug it in
				mOnSwitchRssFeed = rss_interface;
			}
		}
    }
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    	// Ids 101 and 102 are matched in onOptionsItemSelected; both items are always shown in the
    	// action bar.
    	MenuItem addMenu = menu.add(Menu.NONE, 101, 0, R.string.add_rss_feed);
    	addMenu.setIcon(R.drawable.ic_add_rssfeed_holo_dark);
    	addMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	
    	MenuItem refreshMenu = menu.add(Menu.NONE, 102, 0, R.string.refresh);
    	refreshMenu.setIcon(R.drawable.ic_refresh_holo_dark);
    	refreshMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menu_id = item.getItemId();
        
        // 101 (add) and 102 (refresh the selected feed) are handled here; any other id goes to the
        // superclass.
        switch(menu_id) {
        	case 101:
        		// -- 'null' means entering into 'add' mode
            	showAddRssFeedFragment(null);
        		break;
        	case 102:
        		// Refresh works only on the highlighted feed; it does nothing when no key is
        		// highlighted or that key is no longer in the adapter.
        		if(getSelectedRssFeed() != null) {
        			handleContextMenuClick(RSS_REFRESH_ID, getSelectedRssFeed());
        		}
        		break;
        }
		
		return super.onOptionsItemSelected(item);
    }
    
    /**
     * Quick action bar UIs and LISTENERS
     */
    private void initQuickActionsBar() {
    	// The bar is built on first use and then reused, so the theme preference is read only
    	// once.
    	if(mQuickActionBar != null) {
    		return;
    	}
    	
    	ActionItem refreshItem = new ActionItem(RSS_REFRESH_ID, 
    			getResources().getString(R.string.refresh),
    			getResources().getDrawable(R.drawable.ic_refresh_holo_dark));
    	ActionItem editItem = new ActionItem(RSS_EDIT_ID, 
    			getResources().getString(R.string.edit),
    			getResources().getDrawable(R.drawable.ic_edit_holo_dark));
    	ActionItem markReadItem = new ActionItem(RSS_MARK_READ_ID, 
    			getResources().getString(R.string.mark_read), 
    			getResources().getDrawable(R.drawable.ic_rss_mark_old_holo_dark));
    	ActionItem removeItem = new ActionItem(RSS_REMOVE_ID,	
    			getResources().getString(R.string.remove),
    			getResources().getDrawable(R.drawable.ic_menu_trash_holo_dark));
    	
    	// Determine the theme
    	int theme = (DroiDownloader.mPrefTheme == 1) ? 0 : 1;
    	
    	mQuickActionBar = new ToolActionBar(mParentActivity, 1, theme);
    	
    	mQuickActionBar.addActionItem(refreshItem);
    	mQuickActionBar.addActionItem(editItem);
    	mQuickActionBar.addActionItem(markReadItem);
    	mQuickActionBar.addActionItem(removeItem);
    	
    	// Set listener for action bar clicked events
    	mQuickActionBar.setOnActionItemClickListener(new ToolActionBar.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(ToolActionBar source, int pos, int actionId) {
				// mClickingRssSetting is set just before the bar is shown, so the chosen action
				// applies to the feed whose row opened it.
				if(mClickingRssSetting != null) {
					handleContextMenuClick(actionId, mClickingRssSetting);
				}
			}
		});
		
    	// Set listener for on dismiss event
    	mQuickActionBar.setOnDismissListener(new ToolActionBar.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				
			}
		});
    }
    
    private void initRssFeedAdapter() {
    	// Created once with an empty list; rows arrive later through replace in
    	// onReportRssFeedSettings.
    	if(mRssFeedListAdapter == null) {
        	List<RssFeedSettings> settings = new ArrayList<RssFeedSettings>();

    		mRssFeedListAdapter = new RssFeedListAdapter(mParentActivity, settings, mRssFeedClickListener);
    	}
    }
    
    /**
     * Called when a row view reports a click; it opens the quick action bar anchored at that view
     * for the clicked feed.
     */
    private RssFeedListView.OnRssSettingItemClickedListener mRssFeedClickListener = new RssFeedListView.OnRssSettingItemClickedListener() {
		
		@Override
		public void onRssSettingItemClickedListener(RssFeedSettings settings, View view) {
			if(settings == null)
				return;
			if(mRssFeedListAdapter == null)
				return;
			
			// A settings object that getPosition cannot find in the adapter opens no bar.
			if(mRssFeedListAdapter.getPosition(settings) < 0) {
				for(int i = 0; i < mRssFeedListAdapter.getCount(); i++) {
				}
				return;
			}

			initQuickActionsBar();
			
			if(mQuickActionBar != null) {
				mClickingRssSetting = settings;
				
				// -- Show at anchor view
				mQuickActionBar.show(view);
			}
		}
	};


    /**
     * Callback from parent activity
     */
    public void onReportRssFeedSettings(List<RssFeedSettings> settings) {
    	// A list that arrives before onActivityCreated has built the adapter is dropped.
    	if(mRssFeedListAdapter == null) {
    		return;
    	}
    	
    	if(settings == null) {
    		return;
    	}
    	
    	RssFeedSettings targetSelection = null, selectedAdd = null;
    	
    	// One pass finds the first item matching each remembered key. Example: highlighted "a",
    	// editing "b", list [a, b] gives targetSelection a and selectedAdd b. A key with no match
    	// leaves its target null.
    	if(settings != null) {
    		int successive = settings.size();
    		for(int i = 0; i < successive; i++) {
    			RssFeedSettings item = settings.get(i);
    			if(targetSelection == null) {
    				if(mHighlightedKey != null && mHighlightedKey.equals(item.getKey())) {
    					targetSelection = item;
    				}
    			}
    			
    			if(selectedAdd == null) {
    				if(mEditingKey != null && mEditingKey.equals(item.getKey())) {
    					selectedAdd = item;
    				}
    			}
    		}
    	}
    	
    	// The list is replaced before checkItem so the check lands on an object now held by the
    	// adapter.
    	mRssFeedListAdapter.replace(settings);
    		
		if(targetSelection != null) {
			mRssFeedListAdapter.checkItem(targetSelection, true, false);
		}
		
		if(selectedAdd != null) {
			// Only an edit dialog still open under this tag gets the reloaded settings.
			Fragment addFragment = mParentActivity.getSupportFragmentManager().findFragmentByTag("RssIndexFragment_AddRssFragment");
			if(addFragment != null) {
				((AddRssFragment)addFragment).initArguments(selectedAdd);
			}
		}
		
		// Cleared whether or not a match was found, so a reload reaches the dialog at most once.
		mEditingKey = null;
		
    	mRssFeedListAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The adapter must exist before setListAdapter, and before any list report can be
        // accepted.
        initRssFeedAdapter();
        setListAdapter(mRssFeedListAdapter);
        
        // --- Attach context-menu to the ListView
        registerForContextMenu(getListView());
        
        // Single choice lets setItemChecked in handleSelectFeed keep just one row checked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // -- Restore selection
        if (savedInstanceState != null) {
            // Restore the previous list selection
        	mHighlightedKey = savedInstanceState.getString("mHighlightedKey");
        	mEditingKey = savedInstanceState.getString("mEditingKey");
        }
        else if(mOnSwitchRssFeed != null){
        	mOnSwitchRssFeed.onReportAllRssSettings();
        }
    }
    
    public RssFeedSettings getSelectedRssFeed() {
    	// Linear search by key over the adapter rows; returns null when nothing is highlighted or
    	// the key is gone.
    	if(mHighlightedKey == null || mRssFeedListAdapter == null)
    		return null;
    	
    	for(int i = 0; i < mRssFeedListAdapter.getCount(); i++) {
    		RssFeedSettings item = mRssFeedListAdapter.getItem(i);
    		if(item.getKey().equals(mHighlightedKey)) {
    			return item;
    		}
    	}
    	
    	return null;
    }
    
    public void clearSelection() {
    	// -- Reset the status of the highlighted feed
    	if(mHighlightedKey != null) {
    		RssFeedSettings item = getSelectedRssFeed();
    		if(item != null) {
    			// The status change needs the key to find the item, so it runs before
    			// mHighlightedKey is cleared below.
    			item.setCurrentStatus(3);
    		}
    	}
    	
    	mHighlightedKey = null;
    	if(mRssFeedListAdapter != null)
    		mRssFeedListAdapter.clearSelection();
    }
    
    /**
     * When user rotates screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Read back in onActivityCreated.
        outState.putString("mHighlightedKey", mHighlightedKey);
        outState.putString("mEditingKey", mEditingKey);
    }
    
    public void invalidateRssIndexView() {
        if(mRssFeedListAdapter != null)
        	mRssFeedListAdapter.notifyDataSetChanged();
    }
    
    /**
     * User has selected a RSS feed, notify activity to process it.
     */
    public void handleSelectFeed(int position) {
        // The ListView row is checked before the activity decides, while the adapter check and
        // mHighlightedKey change only when onSwitchRssFeedSettings returns true.
        getListView().setItemChecked(position, true);
        
        // Process data for the selected item
        if(mRssFeedListAdapter != null) {
        	RssFeedSettings rssSettings = mRssFeedListAdapter.getItem(position);
        	if(rssSettings != null) {
        		if(mOnSwitchRssFeed != null) {
        			if(mOnSwitchRssFeed.onSwitchRssFeedSettings(rssSettings)) {
        				// Switched
        				mRssFeedListAdapter.clearSelection();
        				mRssFeedListAdapter.checkItem(rssSettings, true, false);
        				
        				mHighlightedKey = rssSettings.getKey();
        			}
        		}
        	}
        }
    }
    
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		handleSelectFeed(position);
    }
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if(mRssFeedListAdapter == null)
			return;

		// The same four ids as the quick action bar; onContextItemSelected dispatches them.
		menu.add(0, RSS_REFRESH_ID, 0, R.string.refresh);
		menu.add(0, RSS_EDIT_ID, 0, R.string.edit);
		menu.add(0, RSS_MARK_READ_ID, 0, R.string.mark_read);
		menu.add(0, RSS_REMOVE_ID, 0, R.string.remove);
	}
	
	
	
	/**
	 * Replaces any open add/edit dialog with a new one. Null settings opens it empty for adding; a
	 * feed opens it for editing and records its key so the next list report refreshes the dialog.
	 * Always returns true.
	 */
	private boolean showAddRssFeedFragment(RssFeedSettings settings) {
		FragmentManager fm = mParentActivity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		
		Fragment prev = fm.findFragmentByTag("RssIndexFragment_AddRssFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        
        // Create and show the dialog.
        ft.addToBackStack(null);
        
        AddRssFragment newFragment = AddRssFragment.newInstance();
        newFragment.initArguments(settings);
        
        if(settings != null) {
        	// Mark editing key to later reload
        	mEditingKey = settings.getKey();
        }
        
        // show commits the transaction; an IllegalStateException, as thrown once state is saved,
        // is ignored and no dialog appears.
        try {
        	newFragment.show(ft, "RssIndexFragment_AddRssFragment");
        }
        catch(IllegalStateException e) {
        }
		
        return true;
	}
	
	
	/**
	 * Context menu handling
	 */
	// This can be from the QuickActionBar or from a Context Menu
	private boolean handleContextMenuClick(int menu_id, RssFeedSettings clickedItem) {
		switch(menu_id) {
		// Refresh re-selects the feed through handleSelectFeed, asking the activity to switch to
		// it again.
		case RSS_REFRESH_ID:
			if(mRssFeedListAdapter != null) {
				int position = mRssFeedListAdapter.getPosition(clickedItem);
				if(position >= 0) {
					handleSelectFeed(position);
				}
			}
			
			return true;
			
		case RSS_EDIT_ID:
			showAddRssFeedFragment(clickedItem);

			return true;

		case RSS_MARK_READ_ID:
			// Pre-save the current new to be deleted from the new list
			// when the list gets refreshed.
			clickedItem.setLastNew(clickedItem.getPreSaveNews());
			clickedItem.setNewCount(0);
			
			// Save to the database
			if(mOnSwitchRssFeed != null) {
				mOnSwitchRssFeed.saveRssFeedSetting(clickedItem);
			}
			
			return true;
			
		case RSS_REMOVE_ID:
			final String rssName = clickedItem.getName();
			
			// Kept in a field so the dialog buttons act on it after this method returns.
			mToRemoveSelection = clickedItem;
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
			builder.setTitle(getString(R.string.confirm_delete));

			String msg = getString(R.string.confirm_remove_rss) + " :\n" + rssName;
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if(mOnSwitchRssFeed != null && mToRemoveSelection != null) {
						// -- Erase highlight
						if(mHighlightedKey != null && mHighlightedKey.equals(mToRemoveSelection.getKey()))
							mHighlightedKey = null;

						// The activity removes the feed first, then the row leaves the adapter
						// without waiting for a new list report.
						mOnSwitchRssFeed.onRemoveRssSettings(mToRemoveSelection.getKey());
						
						// -- Remove from adapter immediately
						mRssFeedListAdapter.remove(mToRemoveSelection);
						mToRemoveSelection = null;
						
						invalidateRssIndexView();
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Cancel forgets the pending feed, so a later confirm from this dialog cannot
					// act on it.
					mToRemoveSelection = null;
					dialog.cancel();
				}
			});
			builder.show();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Feed awaiting remove confirmation; set by the remove action and cleared by either dialog
	 * button.
	 */
	private RssFeedSettings mToRemoveSelection = null;
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		int menu_id = item.getItemId();
		
		// The four feed actions share one path through handleContextMenuClick; other ids go to the
		// superclass.
		switch(menu_id) {
		case RSS_REFRESH_ID:
		case RSS_MARK_READ_ID:
		case RSS_EDIT_ID:
		case RSS_REMOVE_ID:
			if(mRssFeedListAdapter != null) {
				RssFeedSettings clickedItem = mRssFeedListAdapter.getItem((int) info.id);
				
				if(handleContextMenuClick(item.getItemId(), clickedItem))
					return true;
			}
		}
		
		return super.onContextItemSelected(item);
	}
	
	
    /**
     * Container Activity must implement this interface.
     * In order to call back to the Activity.
     */
    public interface OnHandleRssFeedSettings {
    	boolean shouldShowRssOptionMenus();
    	
    	public boolean isRssIndexTabletLayout();
    	public void onRemoveRssSettings(String targetKey);
    	public long saveRssFeedSetting(RssFeedSettings settings);
    	/**
    	 * Returning true means the activity accepted the switch; only then does handleSelectFeed
    	 * update the adapter and mHighlightedKey.
    	 */
    	public boolean onSwitchRssFeedSettings(RssFeedSettings settings);
    	/**
    	 * Called on a fresh start; the fragment relies on the list then arriving through
    	 * onReportRssFeedSettings.
    	 */
    	public void onReportAllRssSettings();
    }

}
