/*
 * Shows the items of one RSS feed in a list and turns a tapped or long-pressed item into a
 * SearchResult that is handed to the host activity for download or opened in a browser. The feed
 * settings and item list are its shared state: setDetailsRssFeed must supply the feed before
 * updateRssItems, because refreshRssItems does nothing without one. refreshRssItems filters the
 * items by the feed's title rule, rebuilds the adapter, sorts in reverse order, and writes back
 * the refresh time, total, new-item count and newest link. Both fields are saved in the instance
 * state and restored in onCreateView.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.ifies.Item;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;
import com.TorvoVio.DroiDownloader.rss.RssItemListAdapter;
import com.TorvoVio.DroiDownloader.search.SearchResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.regex.PatternSyntaxException;

public class RssFragment extends Fragment {
	
	/**
	 * The host activity may implement this; onAttach picks it up only when the attached context
	 * implements it, otherwise calls to it are skipped.
	 */
	public interface OnRssListHandler {
		// should show menu items in action bar 
		public boolean shouldShowRssListOptionMenus();

		// is the rss list/detail layout in tablet two-column mode
		public boolean isRssListTabletLayout();

		/**
		 * Receives the result built in handleContextMenuClick, both for a plain tap and for the
		 * download context item.
		 */
		public void onDownloadTorrent(SearchResult result);
	}
	
	View mMainView 						= null;
	// cache the main activity and use this as a context
	AppCompatActivity mParentActivity = null;

	private ListView mMainListView			= null;
	
	RssFragment mThis = null;
	
	String TAG 				= "RssFragment";
	
	/**
	 * These serve both as context menu item ids and as switch cases, and onContextItemSelected
	 * treats 35 to 36 as this fragment's range, so they must stay consecutive.
	 */
	private static final int RSS_DOWNLOAD_ID    = 35;
	private static final int RSS_WEB_VIEW_ID  	= 36;

	// rss items 
	private RssItemListAdapter mRssItemListAdapter	= null;
	/**
	 * After a filtered refresh this holds only the matching items, and that reduced list is what
	 * gets saved in the instance state.
	 */
	private ArrayList<Item> mCurrentItems			= null;
	private RssFeedSettings mCurrentRssFeedSetting	= null;
	private OnRssListHandler mRssListHandler		= null;
	
	private RelativeLayout mTipLayout = null;
	private TextView mRssTip          = null;
	
	
	static RssFragment newInstance() {
		RssFragment f1 = new RssFragment();
		return f1;
	}

	public void setDetailsRssFeed(RssFeedSettings feed) {
		mCurrentRssFeedSetting = feed;
	}
	public RssFeedSettings getDetailsRssFeed() { return mCurrentRssFeedSetting; }
	
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// save the activity here since we'll use it later 
		mParentActivity = (AppCompatActivity) context;
		
        OnRssListHandler handler;
        try{
        	// If the context does not implement the interface the exception is printed and
        	// mRssListHandler keeps its previous value, null on a first attach.
        	handler = (OnRssListHandler) context;
        } catch (ClassCastException e) {
        	e.printStackTrace();
        	handler = null;
        }
        if (handler != null) {
        	mRssListHandler = handler;
        }
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}
	
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mMainListView is already set here because onCreateView runs before onActivityCreated.
        registerForContextMenu(mMainListView);
   }


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Both keys are read back in onCreateView when the fragment is recreated.
        savedInstanceState.putParcelable("mCurrentRssFeedSetting", mCurrentRssFeedSetting);
        savedInstanceState.putParcelableArrayList("mCurrentItems", mCurrentItems);
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.rss_fragment, container, false);
		
		// show the tip unless the handler reports a tablet layout 
		if ((mRssListHandler != null && !mRssListHandler.isRssListTabletLayout()) || (mRssListHandler == null)) {
			mTipLayout = (RelativeLayout) mMainView.findViewById(R.id.rss_tip_layout);
			mTipLayout.setVisibility(View.VISIBLE);
			mRssTip = (TextView) mMainView.findViewById(R.id.rss_tip1);
			updateRssTip();
		}
		
		mMainListView = (ListView) mMainView.findViewById(R.id.rss_list_id);
		initListViewClickHandler();
		
		mThis = this;
		
		// A restored bundle overwrites whatever the setters stored before the view was created.
		if (savedInstanceState != null) {
	    	mCurrentRssFeedSetting = (RssFeedSettings)savedInstanceState.getParcelable("mCurrentRssFeedSetting");
	    	mCurrentItems = savedInstanceState.getParcelableArrayList("mCurrentItems");
		}
		
		// The adapter is built only when both items and feed are known; otherwise the list stays
		// empty until updateRssItems runs.
		if (mCurrentItems != null && mCurrentRssFeedSetting != null) {
			// set adapter 
			mRssItemListAdapter = new RssItemListAdapter(mParentActivity, null, mCurrentItems,
												true, mCurrentRssFeedSetting.getLastNew());
			mMainListView.setAdapter(mRssItemListAdapter);
		}
		return mMainView;
	}
	
	public void updateRssTip() {
		// Does nothing until both the tip view and a feed exist.
		if (mRssTip != null && mCurrentRssFeedSetting != null) {
			mRssTip.setText(mCurrentRssFeedSetting.getName());
		}
	}
	
	public void clearView() {
		// mCurrentItems is kept, so a later refreshRssItems has items but returns early until a
		// feed is set again.
		mCurrentRssFeedSetting = null;
		if (mRssItemListAdapter != null) {
			mRssItemListAdapter.clear();
		}
	}


	// create options menu for this fragment 
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
       	super.onCreateOptionsMenu(menu, inflater);
    	// set the menu only when this fragment is visible 
        if (DroiDownloader.mIsTablet || !this.isVisible()) {
        	return;
        }
        boolean shouldShowOptionMenus = false;
        if (mRssListHandler != null) {
        	shouldShowOptionMenus = mRssListHandler.shouldShowRssListOptionMenus();
        }
        if (!shouldShowOptionMenus) { return; }
    }
    
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
    	
		return super.onOptionsItemSelected(item);
	}

   private void initListViewClickHandler() {
    	if (mMainListView == null) { return; }
    	
    	// A plain tap acts like choosing the download entry of the context menu.
    	mMainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		// press on a single rss item 
    		@Override
    	    public void onItemClick(AdapterView parent, View v, int position, long id) {
                if (position < 0) {
                	return;
                }
                
                // user presses on the list items 
            	if (mRssItemListAdapter == null) {
            		return;
            	}
            	Item item = (Item)mRssItemListAdapter.getItem(position);
            	handleContextMenuClick(RSS_DOWNLOAD_ID, item);
    		}
    	});
    }


    public void refreshRssItems() {
    	if (mParentActivity == null) { return; }
    	if (mCurrentRssFeedSetting == null) {
    		// nothing set for this fragment 
    		return;
    	}
    	if (mCurrentItems == null) {
    		return;
    	}
    	
    	// Filtering runs only for a non-empty rule; a null or empty rule keeps all items.
    	String filterRule = mCurrentRssFeedSetting.getFilter();
    	int isFilterRegex = mCurrentRssFeedSetting.isFilterRegex();
    	if (filterRule != null && filterRule.length() > 0) {
    		// user has set rule of filtering out items 
    		ArrayList<Item> filteredItems = new ArrayList<Item> ();
    		for (int i = 0; i < mCurrentItems.size(); i++) {
    			Item item = mCurrentItems.get(i);
    			
    			// Regex mode uses String.matches, which needs the whole title to match: rule "abc"
    			// drops the title "xabcx", which the substring branch would keep. An invalid
    			// pattern leaves isTitleMatched true, so the item is kept.
    			if (isFilterRegex == 1) {
    				// regex match 
    				boolean isTitleMatched = true;
    				try {
    					isTitleMatched = item.getTitle().matches(filterRule);
    				} catch (PatternSyntaxException e) { 
    					e.printStackTrace();
    				}
    				if (isTitleMatched) { filteredItems.add(item); }
    			} else {
    				if (item.getTitle().contains(filterRule)) {
    					filteredItems.add(item);
    				}
    			}
    		}
    		mCurrentItems = filteredItems;
    	}
    	// The adapter is handed mCurrentItems before the in-place sort below, and
    	// notifyDataSetChanged at the end asks the list to redraw afterwards.
    	mRssItemListAdapter = new RssItemListAdapter(mParentActivity, null, mCurrentItems,
				true, (mCurrentRssFeedSetting != null) ? mCurrentRssFeedSetting.getLastNew() : "");
    	mMainListView.setAdapter(mRssItemListAdapter);
    	
		// The stamp has month, day and time but no year.
		String dateStr = (new SimpleDateFormat("MM-dd HH:mm:ss")).format(new Date());
		mCurrentRssFeedSetting.setLastTime(dateStr);
		mCurrentRssFeedSetting.setTotal(mCurrentItems.size());
		// sort in reverse order and count the items before lastNew
		try {
			// Reverse natural order of Item; if the sort throws, the exception is printed and
			// counting continues on the list as it stands.
			Collections.sort(mCurrentItems, Collections.reverseOrder());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Counts leading items until one whose link equals the feed's last-new link. With links C,
		// B, A and last-new B the count is 1; if no link matches, every item is counted; a null
		// last-new gives 0.
		int lastNewCount = 0;
		for (Item item : mCurrentItems) {
			if (mCurrentRssFeedSetting.getLastNew() == null || item == null || item.getTheLink() == null
					|| item.getTheLink().equals(mCurrentRssFeedSetting.getLastNew())) {
				break;
			}
			lastNewCount++;
		}
		mCurrentRssFeedSetting.setNewCount(lastNewCount);
		
		// The first item after the reverse sort supplies the link stored through setPreSaveNews;
		// an empty list leaves the stored value untouched.
		if (mCurrentItems.size() > 0) {
			// remember the link of the newest item 
			mCurrentRssFeedSetting.setPreSaveNews(mCurrentItems.get(0).getTheLink());
		}
    	mRssItemListAdapter.notifyDataSetChanged();
    }

	public void updateRssItems(ArrayList<Item> items) {    	
    	// Main entry for fresh items; the refresh is skipped if no feed or parent activity is set
    	// yet.
    	mCurrentItems = items;
    	refreshRssItems();
	}
	
    /**
     * Returns true only when a non-empty link yields a result and menuId is one of the two known
     * ids; an empty link shows a toast and returns false.
     */
    private boolean handleContextMenuClick(int menuId, Item rssItem) {
    	if (rssItem == null) {
    		return false;
    	}
    	SearchResult result = null;
    	String theLink = rssItem.getLink();
    	String linkEncode = rssItem.getEnclosureUrl();

    	// Without a feed the raw item link and enclosure URL are used as they are.
    	if (mCurrentRssFeedSetting != null) {
    		// re-organize the item link as a valid torrent link 		
    		theLink = AlarmService.getRssItemLink(mCurrentRssFeedSetting, rssItem, 1);
    		linkEncode = AlarmService.getRssItemLink(mCurrentRssFeedSetting, rssItem, AlarmService.LINK_TYPE_DETAILS);
    	}
    	if (theLink == null || theLink.length() <= 0) {
    		Toast.makeText(mParentActivity, mParentActivity.getResources().getString(
					R.string.value_not_valid), Toast.LENGTH_SHORT).show();
    	} else {
    		result = new SearchResult(rssItem.getTitle(), theLink, linkEncode, null, new Date(), 0, 0);
    	}
        
        if (result == null) { return false; }
        
        boolean save2History = true;
        switch(menuId) {
	        case RSS_DOWNLOAD_ID:
	        	// start download 
	        	if (mRssListHandler != null) {
	        		mRssListHandler.onDownloadTorrent(result);
	        	}
	        	break;
	        case RSS_WEB_VIEW_ID:
	        	// open a browser to view details 
	        	String url = result.getDetailsUrl();
	        	if (url != null) {
	        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	        	}
	        	break;
	        default:
	        	save2History = false;
	        	break;
        }
        
        return save2History;
    }
    
    // these use the context menu (long-press menu)
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Without an adapter no entries are added, so a long press shows no items of this
        // fragment.
        if (mRssItemListAdapter == null) {
        	return;
        }
        
        menu.add(0, RSS_DOWNLOAD_ID, 0, R.string.download);
    	menu.add(0, RSS_WEB_VIEW_ID, 0, R.string.view_torrent_details);
    }

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int menuId = item.getItemId();

        // Ids outside 35 to 36 belong to other menus and go to super unchanged.
        if (menuId < RSS_DOWNLOAD_ID || menuId > RSS_WEB_VIEW_ID) {
        	return super.onContextItemSelected(item);
        }
        
        // user click context menu on one list item 
        if (mRssItemListAdapter == null) {
        	return super.onContextItemSelected(item);
        }
    	// The row id from the menu info is used as the adapter position.
    	Item rssItem = (Item)mRssItemListAdapter.getItem((int)info.id);
    	
        // A false result, such as an item with no usable link, falls through to super.
        if (handleContextMenuClick(item.getItemId(), rssItem)) {
        	return true;
        }
        
        return super.onContextItemSelected(item);
    }

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}
}
