/*
 * Shows torrent search either as a web page in a WebView or as a list of parsed results, and
 * passes the torrents the user picks to the hosting activity. onAttach casts the activity to
 * OnSearchResultHanlder and to SearchIndexFragment.OnSwitchSearchEngine, and a failed cast leaves
 * that callback null. Web links to magnet URIs or .torrent files are caught and sent to
 * onDownloadTorrent, while other navigation reports start, end and error states through
 * onWebLoadingStatus. swithMainView picks which view is visible, and startWebNavigation loads a
 * URL only while the web view is visible, holding it in mPendingUrl if called before onCreateView.
 * The options menu adds search, sort and clear-history entries, and sorting reorders the adapter's
 * items through SearchResultComparator.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TorvoVio.DroiDownloader.search.SearchResult;
import com.TorvoVio.DroiDownloader.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchFragment extends Fragment 
{
	View mMainView = null;
	FragmentActivity mParentActivity = null;
	//Free space
	private TextView mDirView = null;
	private TextView mSpaceView = null;
	private ListView mMainListView = null;
	private WebView  mWebView = null;
	SearchFragment mThis = null;
	/**
	 * Set in onAttach only when the activity implements the interface, otherwise null; the web
	 * client, the options menu and result clicks all send user actions through it.
	 */
	OnSearchResultHanlder mSearchResultHandler = null;
	String TAG = "SearchFragment";
	private SearchListAdapter mSearchListAdapter = null;
	/**
	 * Results shown in list mode; saved as a parcelable list in onSaveInstanceState, read back in
	 * onCreateView, and the same list object is given to the adapter.
	 */
	private ArrayList<SearchResult> mCurrentResults = null;
	//engine tip
	private RelativeLayout mTipLayout = null;
	private TextView mSearchTip = null;
	
	/**
	 * Set in onAttach from the resources; only when it is false does onCreateView show the engine
	 * tip bar, so on tablets mSearchTip stays null and updateSearchTip does nothing.
	 */
	private boolean mIsTablet = false;
	private SearchIndexFragment.OnSwitchSearchEngine mOnSwitchSearchEngine = null;

	/**
	 * Codes passed to onWebLoadingStatus: START when a navigation goes through
	 * shouldOverrideUrlLoading, END when that page finishes, ERROR on a load error.
	 */
	public static int WEBVIEW_STATUS_END = 1;
	public static int WEBVIEW_STATUS_START = 2;
	public static int WEBVIEW_STATUS_ERROR = 3;
	
	/**
	 * onDownloadTorrent receives both list picks and links caught in the WebView;
	 * shouldShowSearchOptionMenus decides whether any options menu entries are added.
	 */
	public interface OnSearchResultHanlder
	{
		public void onDownloadTorrent(SearchResult selectedResult);
		public void onRequest2Search ();
		public void onClearHistory ();
		public boolean shouldShowSearchOptionMenus ();
		public void onWebLoadingStatus (int status); 
	}
	
	/**
	 * True from the START report until onPageFinished, so repeated shouldOverrideUrlLoading calls
	 * during one load send START only once.
	 */
	private boolean mWebViewBusy = false;
	/**
	 * Mode last chosen by swithMainView: true shows the result list, false the web view; it also
	 * decides whether the sort submenu is offered and is reapplied when the views are recreated.
	 */
	private boolean mIsRssView = false;
	/**
	 * URL passed to startWebNavigation before the WebView existed; onCreateView loads it and then
	 * clears it.
	 */
	private String mPendingUrl = null;
	
	/**
	 * Kept empty because the framework recreates fragments through this constructor; setup data
	 * goes in through initArguments instead.
	 */
	public SearchFragment() 
	{
	}

	/**
	 * Stores the directory in the arguments bundle under the key mCurrentDir, which the framework
	 * keeps when it recreates the fragment.
	 */
	static SearchFragment newInstance(String dstDir) 
	{
		SearchFragment newUI = new SearchFragment();
		newUI.initArguments(dstDir);
		return newUI;
	}
	
	public void initArguments(String dstDir)
	{
		Bundle args = new Bundle();
		args.putString("mCurrentDir", dstDir);
		setArguments(args);
	}


	@Override
	public void onAttach(Context context) 
	{
		super.onAttach(context);
		// Cast without a check, so the host must be a FragmentActivity; it later serves as the
		// adapter's context.
		mParentActivity = (FragmentActivity) context;
		mIsTablet = UIUtils.isTablet(getResources());
		OnSearchResultHanlder Handler = null;
		// A host that lacks the interface only logs the ClassCastException and leaves the callback
		// null instead of failing the attach.
		try 
		{
			Handler = (OnSearchResultHanlder) context;
		} 
		catch (ClassCastException e) 
		{
			e.printStackTrace();
		}
		if (Handler != null)
		{
			mSearchResultHandler = Handler;
		}
		SearchIndexFragment.OnSwitchSearchEngine Handler2 = null;
		try 
		{
			Handler2 = (SearchIndexFragment.OnSwitchSearchEngine) context;
		} 
		catch (ClassCastException e) 
		{
			e.printStackTrace();
		}
		if (Handler2 != null) 
		{
			mOnSwitchSearchEngine = Handler2;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if (null != mCurrentResults)
		{
			outState.putParcelableArrayList("mCurrentResults", mCurrentResults);
		}
		// The WebView writes its back and forward history into the same bundle, and onCreateView
		// restores both the results and this history.
		if (null != mWebView) 
		{
			mWebView.saveState(outState);
		}
	}	


	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// onCreateView has already run, so the list exists; registering it makes long presses open
		// the menu built in onCreateContextMenu.
		registerForContextMenu(mMainListView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		//inflater
		mMainView = inflater.inflate(R.layout.search_fragment, container, false);
		mMainListView = (ListView) mMainView.findViewById(R.id.search_list_id);
		mWebView = (WebView) mMainView.findViewById(R.id.my_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);	
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			  public void onProgressChanged(WebView view, int progress) 
			  {    
			  }
			});
		
		//overwrite inner url handle
		mWebView.setWebViewClient(new WebViewClient()
		{
		            public boolean shouldOverrideUrlLoading(WebView view, String url) 
		            {            	
		            	// The do/while(false) lets the null handler check break out to the
		            	// busy-flag step without returning.
		            	do
		            	{		            		
		            		if (null == mSearchResultHandler) break;
		            		if (url.toLowerCase().startsWith("magnet:"))
		            		{
		            			// Magnet links become a SearchResult with an empty title and -1 in
		            			// both numeric fields, with the link as the second argument.
		            			SearchResult result = new SearchResult("", url, "", "", null, -1, -1);
		            			mSearchResultHandler.onDownloadTorrent(result);
		            			return true;
		            		}
		            		if (url.toLowerCase().startsWith("http") 
		            				      && (url.toLowerCase().endsWith(".torrent") || url.toLowerCase().contains(".torrent?")))
		            		{
		            			SearchResult result = new SearchResult("unknown", url, "", "", null, -1, -1);
		            			mSearchResultHandler.onDownloadTorrent(result);
		            			return true;
		            		}
		            	}
		            	while (false);
		            	// Other links are loaded by the WebView, and START is sent only if no
		            	// earlier START is still waiting for onPageFinished.
		            	if (!mWebViewBusy && null != mSearchResultHandler)
		            	{
		            		mWebViewBusy = true;
		            		mSearchResultHandler.onWebLoadingStatus(WEBVIEW_STATUS_START);
		            	}
		                return false;
		            }
		
					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) 
					{
						super.onPageStarted(view, url, favicon);
					}
		
					@Override
					public void onPageFinished(WebView view, String url) 
					{
						super.onPageFinished(view, url);
						// Only a load that sent START sends END, so loads that never passed
						// through shouldOverrideUrlLoading report no END.
						if (mWebViewBusy)
						{
							mWebViewBusy = false;
							mSearchResultHandler.onWebLoadingStatus(WEBVIEW_STATUS_END);
						}
					}
					
					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) 
					{
						// ERROR leaves mWebViewBusy set; only onPageFinished clears it.
						if (null != mSearchResultHandler)
						{
							mSearchResultHandler.onWebLoadingStatus(WEBVIEW_STATUS_ERROR);
						}
					}      
		 });
		
		// Must follow the lookup of mMainListView above, since the method returns early while it
		// is null.
		initListViewClickHandler();
		mThis = this;	
		if (null != savedInstanceState)
		{
			mCurrentResults = savedInstanceState.getParcelableArrayList("mCurrentResults");
			mWebView.restoreState(savedInstanceState);
		}
		//Searching prompt info
		if (!mIsTablet)
		{
			mTipLayout = (RelativeLayout) mMainView.findViewById(R.id.search_tip_layout);
			mTipLayout.setVisibility(View.VISIBLE);
			mSearchTip = (TextView) mMainView.findViewById(R.id.search_tip1);
			
			// The tip starts as the engine name alone; updateSearchTip can add a tip text later.
			if (null != mOnSwitchSearchEngine)
			{
				String engine_name = mOnSwitchSearchEngine.getCurrentSearchEngineName();
				updateSearchTip(engine_name, null);
			}
		}
		//construct search results
		if (null == mCurrentResults)
		{
			// With no saved or earlier results the list starts empty, and the adapter is built
			// over this same list object.
			mCurrentResults = new ArrayList<SearchResult>();
		}
		mSearchListAdapter = new SearchListAdapter(mParentActivity, mCurrentResults);
		mMainListView.setAdapter(mSearchListAdapter);
		// Reapplies the stored mode to the new views, since visibility set on earlier views does
		// not carry over.
		swithMainView(mIsRssView);
		// Runs after swithMainView so startWebNavigation sees the restored mode; in list mode the
		// pending URL is dropped.
		if (null != mPendingUrl)
		{
			startWebNavigation(mPendingUrl);
			mPendingUrl = null;
		}
		
		return mMainView;
	}
	
	/**
	 * The parameter shadows the field; both branches store the mode, but visibility changes only
	 * once the views exist, and onCreateView applies the stored mode later.
	 */
	public void swithMainView(boolean mIsRssView)
	{
		if (mIsRssView)
		{
			this.mIsRssView = true;
			if (null != mWebView)
			{
				mWebView.setVisibility(View.INVISIBLE);
				mMainListView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			this.mIsRssView = false;
			if (null != mWebView)
			{
				mWebView.setVisibility(View.VISIBLE);
				mMainListView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Example: engine name Foo with tip bar shows "Foo : bar", while a null or empty tip shows
	 * just Foo.
	 */
	public void updateSearchTip(String engine_name, String tip)
	{
		if (null == mSearchTip) return;
		if (tip != null && tip.length() > 0)
		{
			mSearchTip.setText(engine_name + " : " + tip);
		}
		else 
		{
			mSearchTip.setText(engine_name);
		}
	}
	
	/**
	 * Returns true after moving the visible WebView one page back, and false when the list is
	 * showing or there is no web history, leaving the key to the caller.
	 */
	public boolean handleReturnKey()
	{
		if (null != mWebView
				&& mWebView.getVisibility() == View.VISIBLE
				&& mWebView.canGoBack())
		{
			mWebView.goBack();
			return true;
		}
		return false;
	}
	
	/**
	 * The URL is ignored while the list view is showing. Before the views exist it waits for
	 * onCreateView.
	 */
	public void startWebNavigation (String target_url)
	{
		if (null == mWebView)
		{
			mPendingUrl = target_url;
		}
		else if (mWebView.getVisibility() == View.VISIBLE)
		{
			mWebView.loadUrl(target_url);
		}
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		// No entries are added when no handler is attached or the handler returns false.
		boolean show_menu = false;
		if (null != mSearchResultHandler)
		{
			show_menu = mSearchResultHandler.shouldShowSearchOptionMenus();
		}
		if (!show_menu)
		{
			return;
		}
		// Each id is also used as group and order; the sort ids 80 to 87 are one unbroken range,
		// which onOptionsItemSelected checks with a single test and passes on as the comparator's
		// sort type.
		final int MENU_SEARCH_ID = 60;
		final int MENU_SORT = 79;
		final int MENU_SORT_ALPHA = 80;
		final int MENU_SORT_SIZE = 81;
		final int MENU_SORT_SEED = 82;
		final int MENU_SORT_DATE = 83;
		final int MENU_SORT_ALPHA_R = 84;
		final int MENU_SORT_SIZE_R = 85;
		final int MENU_SORT_SEED_R = 86;
		final int MENU_SORT_DATE_R = 87;
		final int MENU_CLEAR_SEARCH_HISTORY = 90;
		
		MenuItem start_search = menu.add(MENU_SEARCH_ID, MENU_SEARCH_ID, MENU_SEARCH_ID, R.string.search);
		start_search.setIcon(R.drawable.ic_search_holo_dark);
		start_search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Sorting acts on the result list, so the sort submenu is added only in list mode.
		if (mIsRssView == true)
		{
			SubMenu smenu = menu.addSubMenu(MENU_SORT, MENU_SORT, MENU_SORT, R.string.sort_results);
			// Each label joins a normal or reverse prefix with the name of the field to sort by.
			smenu.add(MENU_SORT, MENU_SORT_ALPHA, 0, this.getString(R.string.normal_sort) + this.getString(R.string.sort_by_alpha));
			smenu.add(MENU_SORT, MENU_SORT_SIZE, 0, this.getString(R.string.normal_sort) + this.getString(R.string.sort_by_size));
			smenu.add(MENU_SORT, MENU_SORT_SEED, 0, this.getString(R.string.normal_sort) + this.getString(R.string.sort_by_seeder));
			smenu.add(MENU_SORT, MENU_SORT_DATE, 0, this.getString(R.string.normal_sort) + this.getString(R.string.sort_by_date));
			smenu.add(MENU_SORT, MENU_SORT_ALPHA_R, 0, this.getString(R.string.reverse_sort) + this.getString(R.string.sort_by_alpha));
			smenu.add(MENU_SORT, MENU_SORT_SIZE_R, 0, this.getString(R.string.reverse_sort) + this.getString(R.string.sort_by_size));
			smenu.add(MENU_SORT, MENU_SORT_SEED_R, 0, this.getString(R.string.reverse_sort) + this.getString(R.string.sort_by_seeder));
			smenu.add(MENU_SORT, MENU_SORT_DATE_R, 0, this.getString(R.string.reverse_sort) + this.getString(R.string.sort_by_date));
			MenuItem item = smenu.getItem();
			item.setIcon(R.drawable.ic_sort_holo_dark);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		
		MenuItem clear_search_history = menu.add(MENU_CLEAR_SEARCH_HISTORY, MENU_CLEAR_SEARCH_HISTORY, MENU_CLEAR_SEARCH_HISTORY, R.string.clear_history);
		clear_search_history.setIcon(R.drawable.ic_menu_cancel_holo_dark);
		clear_search_history.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// These values must match the ids added in onCreateOptionsMenu.
		final int MENU_SEARCH_ID = 60;
		final int MENU_WEBVIEW_ID = 61;
		final int MENU_SORT_ALPHA = 80;
		final int MENU_SORT_DATE_R = 87;
		final int MENU_CLEAR_SEARCH_HISTORY = 90;
		
		int id = item.getItemId();
		
		switch (id) 
		{
			case MENU_SEARCH_ID:
			{
				if (null != mSearchResultHandler)
				{
					mSearchResultHandler.onRequest2Search();
				}
				break;
			}
			case MENU_WEBVIEW_ID:
			{
				int webViewStatus = mWebView.getVisibility();
				if (webViewStatus == View.VISIBLE)
				{
					
				}
				else 
				{
					
				}
				break;
			}
			case MENU_CLEAR_SEARCH_HISTORY:
			{
				if (null != mSearchResultHandler)
				{
					mSearchResultHandler.onClearHistory();
				}
				break;
			}
		}
		
		// Example: id 84 falls within 80 to 87 and reaches the comparator unchanged as its sort
		// type.
		if (id >= MENU_SORT_ALPHA && id <= MENU_SORT_DATE_R) 
		{
			sortSearchResults(mSearchListAdapter, id);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void sortSearchResults(SearchListAdapter resultAdapter, int sortOption)
	{		
		// Load the results into the adapter
		if (resultAdapter == null) return;
		// Sorts the adapter's items and gives them back through replace; an exception from the
		// comparator is logged and replace is skipped, but notifyDataSetChanged still runs.
		List<SearchResult> sorted_list = resultAdapter.getAllItems();
		try
		{
			Collections.sort(sorted_list, new SearchResultComparator(sortOption));		
			resultAdapter.replace(sorted_list);
		}
		catch (IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
		}
		resultAdapter.notifyDataSetChanged();
	}
	
	private void initListViewClickHandler()
	{
		if (null == mMainListView) return;
		mMainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView parent, View view, final int position, final long id) 
			{
				// A plain tap acts like Download in the context menu by passing SEARCH_DOWNLOAD_ID
				// (20).
				if (position < 0) return;
				if (null == mSearchListAdapter) return;
				SearchResult selectedResult = mSearchListAdapter.getItem(position);
				handleContextMenuClick(20, selectedResult);
			}
		});
	}
	
	public void updateSearchResults (List<SearchResult> results)
	{
		// Stored even before the view exists, so onCreateView builds the adapter over it; the list
		// must be an ArrayList, or this cast throws ClassCastException.
		mCurrentResults = (ArrayList<SearchResult>) results;
		if (null == mSearchListAdapter) return;
		mSearchListAdapter.replace(mCurrentResults);
		mSearchListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	//Context Menu
	private static final int SEARCH_DOWNLOAD_ID = 20;
	/**
	 * Download and details must keep the adjacent ids 20 and 21, because onContextItemSelected
	 * tests that range.
	 */
	private static final int SEARCH_WEB_VIEW_ID = 21;
	/**
	 * Returns false for a null result or an unknown id so callers can fall back to the superclass;
	 * the details action opens the result's details URL in whatever app handles ACTION_VIEW.
	 */
	private boolean handleContextMenuClick(int menuId, SearchResult selectedResult)
	{
		if (selectedResult == null) return false;
		boolean handle = true;
		switch (menuId) 
		{
			case SEARCH_DOWNLOAD_ID:
			{
				if (null != mSearchResultHandler)
				{
					mSearchResultHandler.onDownloadTorrent(selectedResult);
				}
				break;
			}
			case SEARCH_WEB_VIEW_ID:
			{
				// Open the browser to show the complete torrent description page
				Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
				myWebLink.setData(Uri.parse(selectedResult.getDetailsUrl()));
				startActivity(myWebLink);
				break;
			}
			default:
				handle = false;
				break;
		}
		return handle;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
	{		
		super.onCreateContextMenu(menu, v, menuInfo);
		// With no adapter the menu gets no search entries.
		if (mSearchListAdapter == null) return;
		int groupId = 0;
		menu.add(groupId, SEARCH_DOWNLOAD_ID, 0, R.string.download);
		menu.add(groupId, SEARCH_WEB_VIEW_ID, 0, R.string.view_torrent_details);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();		
		int menuID = item.getItemId();
		// Ids outside 20 to 21 are left to the superclass.
		if (menuID < SEARCH_DOWNLOAD_ID || menuID > SEARCH_WEB_VIEW_ID)
		{
			return super.onContextItemSelected(item);
		}
		// Search related actions
		if (mSearchListAdapter == null) return super.onContextItemSelected(item);
		// The row is looked up with the menu info's id used as the adapter position.
		SearchResult selectedResult = mSearchListAdapter.getItem((int) info.id);
		if (handleContextMenuClick(item.getItemId(), selectedResult))
		{
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
	// Sort ids 80-83 are the normal sorts, 84-87 the reverse ones
	public static class SearchResultComparator implements Comparator<SearchResult> 
	{
		/**
		 * Sort option from the menu, 80 to 87; any other value makes every pair compare as equal,
		 * because cmp stays 0.
		 */
		int mSortType = 0;
		public SearchResultComparator(int sortType)
		{
			mSortType = sortType;
		}
		public int compare(SearchResult a, SearchResult b) 
		{
			// Cases that break leave their result in cmp and reach the final return, which negates
			// it; the other cases return directly.
			int cmp = 0;
			switch (mSortType) 
			{
				case 80:
					return a.getTitle().compareTo(b.getTitle());
				case 81:
					// Sizes are strings, turned into longs by MyUtils.parseFileSize before
					// comparing.
					long sizea = MyUtils.parseFileSize(a.getSize());
					long sizeb = MyUtils.parseFileSize(b.getSize());
					cmp = ((Long) sizea).compareTo((Long) sizeb);
					break;
				case 82:
					cmp = ((Integer) a.getSeeds()).compareTo((Integer) b.getSeeds());
					break;
				case 83:
					// A null added date on the first result throws NullPointerException, which
					// sortSearchResults catches.
					cmp = a.getAddedDate().compareTo(b.getAddedDate());
					break;
				case 84:
					cmp = a.getTitle().compareTo(b.getTitle());
					return 0 - cmp;
				case 85:
					long sizemo = MyUtils.parseFileSize(a.getSize());
					long sizeno = MyUtils.parseFileSize(b.getSize());
					return ((Long) sizemo).compareTo((Long) sizeno);
				case 86:
					return ((Integer) a.getSeeds()).compareTo((Integer) b.getSeeds());
				case 87:
					return a.getAddedDate().compareTo(b.getAddedDate());
			}
			return 0 - cmp;
		}
	}
	
}
