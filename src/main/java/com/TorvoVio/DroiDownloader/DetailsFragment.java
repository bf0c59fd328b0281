/*
 * Shows the details of one selected download as a summary row above a tab host and view pager with
 * general info, files, peers, trackers and, when logging is enabled, a log page. The outer
 * fragment builds the tabs through TabsAdapter, saves and restores each page fragment under its
 * tab tag with the support FragmentManager, and offers getters so other code can push updates into
 * each page. Each nested page fills an adapter or a set of cached fields through its update
 * methods, then redraws in onUpdateDownloadProcessFinished or its own view update. Several pages
 * call refreshViewTorrent on the fragment tagged "TasksFragment" when their view is built without
 * data. File priority changes go to the host activity through OnUpdateFilePriority.
 */
package com.TorvoVio.DroiDownloader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.uictrls.TabsAdapter;
import com.TorvoVio.QuickActionsLib.ActionItem;
import com.TorvoVio.QuickActionsLib.ToolActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Outer details screen. onAttach keeps the host activity and optional menu handler, onCreateView
 * builds the tabs and restores page fragments, and handleBackKey swaps this fragment back out for
 * the tasks list. The getters return null until onCreateView has created mTabsAdapter.
 */
public class DetailsFragment extends Fragment {
	/**
	 * Also the FragmentManager tag that handleBackKey uses to find the details fragment, so the
	 * host must add this fragment under this tag.
	 */
	public static final String TAG = "DetailsFragment";
	/**
	 * Serves as both the menu item id and its order value in onCreateOptionsMenu, and is matched
	 * again in onOptionsItemSelected.
	 */
	private static final int ADD_BACK_ID = 202;
	/**
	 * Set by a plain cast in onAttach, so a host that is not an AppCompatActivity fails with
	 * ClassCastException there. Every FragmentManager lookup in this class goes through it.
	 */
	AppCompatActivity mParentActivity = null;
	/**
	 * Stays null when the host does not implement the interface; onCreateOptionsMenu then never
	 * adds the back item.
	 */
	private OnDetailsFragmentHanlder mOnDetailsFragmentHanlder = null;
	private ListView mDetailsTorrentListView = null;
	/**
	 * Built lazily over a one-item list in onUpdateDownloadProcessFinished. setDetailsTorrent sets
	 * it back to null so the next update builds a row for the new torrent.
	 */
	private TorrentListAdapter mDetailsTorrentListAdpater = null;
	/**
	 * Read by the tablet checks in onCreateOptionsMenu and handleBackKey. This class does not
	 * reassign it, so while it holds true those checks let tablets continue like phones.
	 */
	private boolean mPrefPhoneDetailsView = true;
	private Torrent mDetailsTorrent = null;
	
	/**
	 * Set in onCreateView; onSaveInstanceState and MyPageChangeListener use it and assume the view
	 * was built.
	 */
	TabHost mTabHost;

	ViewPager mViewPager;

	/**
	 * Maps tab tags to page fragments. Each getter below returns null while this is still null.
	 */
	TabsAdapter mTabsAdapter;
	
	static DetailsFragment newInstance() { 
		return new DetailsFragment();
	}
 
	/**
	 * Returns the page registered under "files". The cast relies on the tag-to-class pairing set
	 * up in onCreateView.
	 */
	public TorrentFilesFragment getTorrentFilesFragment(){
		if(mTabsAdapter == null)
			return null;
		return (TorrentFilesFragment) mTabsAdapter.getItemByTag("files");
	}

	public GeneralFragment getTaskGeneralInfoFragment(){
		if(mTabsAdapter == null)
			return null;
		return (GeneralFragment) mTabsAdapter.getItemByTag("general");
	}
	
	public TrackerFragment getTrackerFragment(){
		if(mTabsAdapter == null)
			return null;
		return (TrackerFragment) mTabsAdapter.getItemByTag("trackers");
	}

	public PeersFragment getPeerFragment(){
		if(mTabsAdapter == null)
			return null;
		return (PeersFragment) mTabsAdapter.getItemByTag("peers");
	}
	
	/**
	 * The "logs" tab is only added when DroiDownloader.mEnableLogging was true while the view was
	 * built, so callers should expect null here.
	 */
	public LogFragment getLogFragment(){
		if(mTabsAdapter == null)
			return null;
		return (LogFragment) mTabsAdapter.getItemByTag("logs");
	}
	
	/**
	 * Lets the host activity decide whether the back action item appears in the options menu.
	 */
	public interface OnDetailsFragmentHanlder { 
		public boolean shouldShowDetailsOptionMenus();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this the framework does not call onCreateOptionsMenu or onOptionsItemSelected
		// for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		mParentActivity = (AppCompatActivity) context;
		
	    // Use the container activity as handler if it implements the callback interface
	    OnDetailsFragmentHanlder hanlder = null;
	    // The handler is optional: a failed cast is printed and ignored, and
	    // mOnDetailsFragmentHanlder keeps its earlier value.
	    try {
	    	hanlder = (OnDetailsFragmentHanlder) context;
	    } catch (ClassCastException e) {
	    	e.printStackTrace();
	    	hanlder = null;
	    }
	    if(hanlder != null){
	    	mOnDetailsFragmentHanlder = hanlder;
	    }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		// Stores the latest instance in the static field below once the host activity exists.
		mThis = this;
	}

	private static DetailsFragment mThis = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// attachToRoot is false because the framework attaches the returned view itself.
		View view = inflater.inflate(R.layout.fragment_details, container, false);

		// The target Torrent is needed for ListView
		mDetailsTorrentListView = (ListView) view.findViewById(R.id.details_torrent);

		// A TabHost looked up by id must have setup() called before any tab is added.
		mTabHost = (TabHost)view.findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mViewPager = (ViewPager)view.findViewById(R.id.details_pager);

		// TabsAdapter links the tab strip and the pager, so a selected tab and the shown page stay
		// paired.
		mTabsAdapter = new TabsAdapter(mParentActivity, mTabHost, mViewPager);
		
		// The order of addTab calls sets the page positions: general 0, files 1, peers 2, trackers
		// 3 and logs 4 when present. MyPageChangeListener maps a pager position straight to a tab
		// index, and the tag strings must match the getters and the save and restore code.
		mTabsAdapter.addTab(mTabHost.newTabSpec("general").setIndicator("General"),
				GeneralFragment.class, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec("files").setIndicator("Files"),
				TorrentFilesFragment.class, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec("peers").setIndicator("Peers"),
				PeersFragment.class, null);
		mTabsAdapter.addTab(mTabHost.newTabSpec("trackers").setIndicator("Tracker"),
				TrackerFragment.class, null);
		// Read once at view creation; changing the flag later does not add or remove the tab until
		// the view is rebuilt.
		if(DroiDownloader.mEnableLogging){
			mTabsAdapter.addTab(mTabHost.newTabSpec("logs").setIndicator("Logging"),
					LogFragment.class, null);
		}

		// On recreation, reopens the saved tab and hands each page fragment saved by
		// onSaveInstanceState to its TabInfo, so the pager keeps the restored instances instead of
		// new empty ones.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
			
			Fragment fragment = null;

			// getFragment returns null when nothing was saved under the key, which happens when
			// that page had no fragment at save time.
			fragment = mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "general");
			if(fragment != null){
				TabsAdapter.TabInfo tabInfo = mTabsAdapter.getTabInfoByTag("general");
				if(tabInfo != null){
					tabInfo.setFragment(fragment);
				}
			}

			fragment = mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "files");
			if(fragment != null){
				TabsAdapter.TabInfo tabInfo = mTabsAdapter.getTabInfoByTag("files");
				if(tabInfo != null){ 
					tabInfo.setFragment(fragment);
				}
			}

			fragment = mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "peers");
			if(fragment != null){
				TabsAdapter.TabInfo tabInfo = mTabsAdapter.getTabInfoByTag("peers");
				if(tabInfo != null){
					tabInfo.setFragment(fragment);
				}
			}

			fragment = mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "trackers");
			if(fragment != null){
				TabsAdapter.TabInfo tabInfo = mTabsAdapter.getTabInfoByTag("trackers");
				if(tabInfo != null){
					tabInfo.setFragment(fragment);
				}
			}

			// A logs fragment can be saved while the logs tab no longer exists, for example when
			// logging was turned off before recreation; getTabInfoByTag then yields null and the
			// fragment is skipped.
			fragment = mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "logs");
			if(fragment != null){
				TabsAdapter.TabInfo tabInfo = mTabsAdapter.getTabInfoByTag("logs");
				if(tabInfo != null){
					tabInfo.setFragment(fragment);
				}
			}
		}else{
			// A first launch opens the files tab.
			mTabHost.setCurrentTabByTag("files");
		}

		return view; 
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState);
		
		// Read back in onCreateView through setCurrentTabByTag.
		outState.putString("tab", mTabHost.getCurrentTabTag());

		Fragment fragment = null;

		// Each putFragment key must match the getFragment key used in onCreateView; pages that do
		// not exist yet are skipped.
		fragment = mTabsAdapter.getItemByTag("general"); 
		if(fragment != null){
			mParentActivity.getSupportFragmentManager().putFragment(outState, "general", fragment);
		}

		fragment = mTabsAdapter.getItemByTag("files");
		if(fragment != null){
			mParentActivity.getSupportFragmentManager().putFragment(outState, "files", fragment);
		}
		
		fragment = mTabsAdapter.getItemByTag("peers");
		if(fragment != null){
			mParentActivity.getSupportFragmentManager().putFragment(outState, "peers", fragment);
		}
		
		fragment = mTabsAdapter.getItemByTag("trackers");
		if(fragment != null){
			mParentActivity.getSupportFragmentManager().putFragment(outState, "trackers", fragment);
		}
		
		fragment = mTabsAdapter.getItemByTag("logs");
		if(fragment != null){
			mParentActivity.getSupportFragmentManager().putFragment(outState, "logs", fragment);
		}
	} 

	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);

		// Tablets only show the back item when the phone-style details preference is on; on every
		// device it also needs this fragment visible and the host handler to agree.
		if(DroiDownloader.mIsTablet)
		{
			if(!mPrefPhoneDetailsView)
				return;
		}
		
		// After handleBackKey hides this fragment, isVisible is false, so the rebuilt menu gets no
		// back item.
		if(!isVisible())
			return;
		
		// With no handler shouldShow stays false and the item is never added.
		boolean shouldShow = false;
		if(mOnDetailsFragmentHanlder != null)
			shouldShow = mOnDetailsFragmentHanlder.shouldShowDetailsOptionMenus();
		if(!shouldShow)
			return;
		
		MenuItem item1 = menu.add(0, ADD_BACK_ID, ADD_BACK_ID, R.string.back);
		item1.setIcon(R.drawable.ic_back_holo_dark);
		// Keeps the back arrow in the action bar rather than the overflow menu.
		item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// The back item runs handleBackKey; its result is ignored and the call still falls through
		// to super, whose result is returned.
		switch(item.getItemId()){
		case ADD_BACK_ID:
			handleBackKey();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true when it swapped the details page for the tasks list, so the caller can consume
	 * the back press; returns false when either fragment is absent or details is not visible,
	 * leaving default back handling to the caller.
	 */
	public boolean handleBackKey(){ 
		
		if(DroiDownloader.mIsTablet)
		{
			if(!mPrefPhoneDetailsView)
				return false;
		}
		
		// Looks both fragments up by tag instead of using this, so it acts on whatever instance
		// the FragmentManager holds.
		DetailsFragment detailsFragment = (DetailsFragment) mParentActivity.
				getSupportFragmentManager().findFragmentByTag(DetailsFragment.TAG);
		TasksFragment tasksFragment = (TasksFragment) mParentActivity.getSupportFragmentManager()
				.findFragmentByTag("TasksFragment");
		if(detailsFragment != null && tasksFragment != null){
			boolean visible = detailsFragment.isVisible();
			if(visible){
				// Drops the list's selection before the list is shown again.
				tasksFragment.clearSelection();

				FragmentTransaction transaction = mParentActivity.getSupportFragmentManager().beginTransaction();
				transaction.show(tasksFragment);
				transaction.hide(detailsFragment);
				try {
					// If commit throws, the swap does not happen but the menu is still invalidated
					// and true is still returned.
					transaction.commit();
				} catch (IllegalStateException e) { 
					// Commit after state save is ignored
				}
				// Forces onCreateOptionsMenu to run again so the back item follows the new
				// visibility.
				mParentActivity.invalidateOptionsMenu();
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Clearing the adapter makes the immediate refresh build a fresh one-row list for the new
	 * torrent.
	 */
	public void setDetailsTorrent(Torrent torrent){
		mDetailsTorrent = torrent;
		mDetailsTorrentListAdpater = null;
		
		onUpdateDownloadProcessFinished();
	}

	public void enableLogging(boolean b){
		// Does nothing until onCreateView has built the tabs.
		if(mTabsAdapter == null)
			return;

		LogFragment fragment = null;
		fragment = (LogFragment) mTabsAdapter.getItemByTag("logs");
	}

	/**
	 * Redraws the summary row for mDetailsTorrent. It returns early when there is no torrent or
	 * list, or on phones in landscape.
	 */
	public void onUpdateDownloadProcessFinished() {
		if(mDetailsTorrent == null)
			return;

		if(mDetailsTorrentListView == null)
			return;

		if(!DroiDownloader.mIsTablet && DroiDownloader.mIsLandscape)
			return;

		// The adapter wraps this one Torrent object, so later calls only notify and the row
		// redraws from that object's current values.
		if(mDetailsTorrentListAdpater == null){
			List<Torrent> torrents = new ArrayList<Torrent>();
			torrents.add(mDetailsTorrent);
			mDetailsTorrentListAdpater = new TorrentListAdapter(mParentActivity,
					torrents, null, null);

			mDetailsTorrentListView.setAdapter(mDetailsTorrentListAdpater);
		}

		mDetailsTorrentListAdpater.notifyDataSetChanged();

		mDetailsTorrentListView.invalidate();
	}
	
	/**
	 * General info page. updateTaskInfo copies the values into the mCache fields and
	 * updateGeneralView writes them to the text views; the cache is saved across recreation and
	 * the save path opens a file browser when touched.
	 */
	public static class GeneralFragment extends Fragment {
		private String TAG = "GeneralFragment";

		private TextView mNametView = null;
		private TextView mSavePathView = null;
		private TextView mTotalSizeView = null;
		private TextView mHashView = null;
		private TextView mPiecesView = null;
		private TextView mCreatorView = null;
		private TextView mCreateDateView = null;
		private TextView mCommentView = null; 
		private TextView mHashViewLabel = null;
		private TextView mPiecesViewLabel = null;
		private TextView mCreatorViewLabel = null;
		private TextView mCreateDateViewLabel = null;
		private TextView mCommentViewLabel = null; 
		/**
		 * Cache fields written by updateTaskInfo and read by updateGeneralView. All except
		 * mCacheitemId go into the saved state, so after recreation the id starts empty and
		 * isEmptyList stays true until updateTaskInfo runs again.
		 */
		private String mCacheTorrentPath = "";
		private String mCacheitemId = "";
		private String mCacheitemTitle = "";
		/**
		 * Zero by default, which still shows a size because updateGeneralView only skips negative
		 * values.
		 */
		private long mCacheTotalSize = 0;
		private long mCachePieceLength = 0;
		private int mCacheNumPieces = 0;
		private String mCacheCreator = "";
		private String mCacheCreateDate = "";
		private String mCacheItemDesc = "";
		private String mCacheSavepath = "";
		AppCompatActivity mParentActivity = null;
		private Torrent mDetailsTorrent = null; 
		
		static GeneralFragment newInstance(int num) {  
			return new GeneralFragment();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onAttach(Context context){
			super.onAttach(context);

			mParentActivity = (AppCompatActivity) context;
		}

		@Override 
		public void onSaveInstanceState(Bundle outState) { 
			super.onSaveInstanceState(outState);

			// Keys match the field names and are read back in onCreateView.
			outState.putString("mCacheTorrentPath", mCacheTorrentPath);
			outState.putString("mCacheitemTitle", mCacheitemTitle);
			outState.putLong("mCacheTotalSize", mCacheTotalSize);
			outState.putLong("mCachePieceLength", mCachePieceLength);
			outState.putInt("mCacheNumPieces", mCacheNumPieces);
			outState.putString("mCacheCreator", mCacheCreator);
			outState.putString("mCacheCreateDate", mCacheCreateDate);
			outState.putString("mCacheItemDesc", mCacheItemDesc);
			outState.putString("mCacheSavepath", mCacheSavepath);
		}
		
		/**
		 * Runs on every touch event the view receives, not only on a completed tap, and returns
		 * false so the view's own touch handling still runs.
		 */
		private View.OnTouchListener mSavePathClickListener = new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mCacheSavepath != null)
					locateFilePath(mCacheSavepath);
				return false;
			}
			
		};
		
		/**
		 * Opens FilesActivity at a directory: a directory path is passed as is, and a file or
		 * non-existent path is cut at its last slash, so "/sdcard/dl/a.mp4" becomes "/sdcard/dl".
		 * A path with no slash makes substring(0, -1) throw StringIndexOutOfBoundsException.
		 */
		private void locateFilePath(String filePath){
			if(filePath == null)
				return;
			File file = new File(filePath);
			if(file.isDirectory()){
				
			}else if(file.isFile()){
				filePath = filePath.substring(0, filePath.lastIndexOf("/"));
			}else{
				filePath = filePath.substring(0, filePath.lastIndexOf("/"));
			}
			Intent fileintent = new Intent();  
			// FilesActivity receives the starting directory in the INIT_DIR extra.
			fileintent.putExtra("INIT_DIR", filePath);
			fileintent.setClass(mParentActivity, FilesActivity.class );
			startActivity(fileintent); 
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View mainView = inflater.inflate(R.layout.general_fragment, container, false);
			
			mNametView = (TextView) mainView.findViewById(R.id.torrent_name);
			mSavePathView = (TextView) mainView.findViewById(R.id.torrent_save_path);
			mTotalSizeView = (TextView) mainView.findViewById(R.id.torrent_size);
			mHashView = (TextView) mainView.findViewById(R.id.torrent_hash);
			mPiecesView = (TextView) mainView.findViewById(R.id.torrent_pieces);
			mCreatorView = (TextView) mainView.findViewById(R.id.torrent_creator);
			mCreateDateView = (TextView) mainView.findViewById(R.id.torrent_create_date);
			mCommentView = (TextView) mainView.findViewById(R.id.torrent_comment); 
			mHashViewLabel = (TextView) mainView.findViewById(R.id.torrent_hash_label);
			mPiecesViewLabel = (TextView) mainView.findViewById(R.id.torrent_pieces_label);
			mCreatorViewLabel = (TextView) mainView.findViewById(R.id.torrent_creator_label);
			mCreateDateViewLabel = (TextView) mainView.findViewById(R.id.torrent_create_date_label);
			mCommentViewLabel = (TextView) mainView.findViewById(R.id.torrent_comment_label); 
			
			// The listener is attached before any text is set, so it reads mCacheSavepath at touch
			// time.
			mSavePathView.setOnTouchListener(mSavePathClickListener);
			
			// Restores the cached values before the first draw; getString gives null for a missing
			// key, and updateGeneralView handles a null save path separately.
			if(savedInstanceState != null){
				mCacheTorrentPath = savedInstanceState.getString("mCacheTorrentPath");
				mCacheitemTitle = savedInstanceState.getString("mCacheitemTitle");
				mCacheTotalSize = savedInstanceState.getLong("mCacheTotalSize");
				mCachePieceLength = savedInstanceState.getLong("mCachePieceLength");
				mCacheNumPieces = savedInstanceState.getInt("mCacheNumPieces");
				mCacheCreator = savedInstanceState.getString("mCacheCreator");
				mCacheCreateDate = savedInstanceState.getString("mCacheCreateDate");
				mCacheItemDesc = savedInstanceState.getString("mCacheItemDesc");
				mCacheSavepath = savedInstanceState.getString("mCacheSavepath"); 
			}
			
			// With no torrent or no id yet, asks the fragment tagged TasksFragment to
			// refreshViewTorrent so the page can be filled again; the cached values are still
			// drawn below in the meantime.
			if(mDetailsTorrent == null || (mCacheitemId == null || mCacheitemId.length() == 0)){
				Fragment fragment = ((AppCompatActivity) 
						mParentActivity).getSupportFragmentManager()
						.findFragmentByTag("TasksFragment");
				if(fragment != null){
					((TasksFragment)fragment).refreshViewTorrent();
				}
			}
			
			updateGeneralView();

			return mainView;
		}
		
		/**
		 * Writes every cached value to its view. For example, 1200 pieces of 262144 bytes show as
		 * "1200 x " followed by MyUtils.fileSizeToString(262144). HTTP downloads hide four labels,
		 * blank the hash and show the URL in the comment field.
		 */
		private void updateGeneralView(){
			mHashView.setText(mCacheitemId);
			mNametView.setText(mCacheitemTitle);
			if(mCacheSavepath != null){
				// Colours and underlines the whole save path through two spans covering index 0 to
				// its length, so it looks touchable.
				SpannableString savePathSpanStr = new SpannableString(mCacheSavepath);
				savePathSpanStr.setSpan(
						new ForegroundColorSpan(0xFF33B5E5), 
						0, 
						mCacheSavepath.length(), 
						0); 
				savePathSpanStr.setSpan(
						new UnderlineSpan(), 
						0, 
						mCacheSavepath.length(), 
						0); 
				mSavePathView.setText(savePathSpanStr);
			}else{
				mSavePathView.setText(mCacheSavepath); 
			}
			// A negative size leaves whatever text the view already had.
			if(mCacheTotalSize >= 0)
				mTotalSizeView.setText(MyUtils.fileSizeToString(mCacheTotalSize));
			// With zero pieces the pieces line keeps its previous text.
			if(mCacheNumPieces > 0)
				mPiecesView.setText(mCacheNumPieces + " x " + MyUtils.fileSizeToString(mCachePieceLength));
			mCreatorView.setText(mCacheCreator);
			mCreateDateView.setText(mCacheCreateDate);
			mCommentView.setText(mCacheItemDesc);
			
			if(mDetailsTorrent != null && mDetailsTorrent.isHttp())
			{
				// INVISIBLE rather than GONE keeps the layout spacing. Nothing here makes the
				// labels visible again when a non-HTTP download is shown afterwards.
				mHashViewLabel.setVisibility(View.INVISIBLE);
				mPiecesViewLabel.setVisibility(View.INVISIBLE);
				mCreatorViewLabel.setVisibility(View.INVISIBLE);
				mCreateDateViewLabel.setVisibility(View.INVISIBLE);
				
				mCommentView.setText(mDetailsTorrent.getUrl());
				
				mHashView.setText("");
			}
		}
		
		/**
		 * Only stores the torrent; nothing is redrawn until updateTaskInfo, which needs a non-null
		 * torrent.
		 */
		public void setDetailsTorrent(Torrent torrent){
			mDetailsTorrent = torrent;
		}
		
		public Torrent getDetailsTorrent(){
			return mDetailsTorrent;
		}

		/**
		 * Ignored until the view exists and a torrent is set. The int pieceSize widens to the long
		 * cache field, and the save path comes from mDetailsTorrent rather than from the
		 * arguments.
		 */
		public void updateTaskInfo(String torrent, String id, String title,
				long totalSize, int pieceSize, int numPieces, String creator,
				String createDate, String comment) {

			if(mNametView == null || mDetailsTorrent == null)
				return;
			
			mCacheitemId = id;
			mCacheTorrentPath = torrent;
			mCacheitemTitle = title;
			mCacheTotalSize = totalSize;
			mCachePieceLength = pieceSize;
			mCacheNumPieces = numPieces;
			mCacheCreator = creator;
			mCacheCreateDate = createDate;
			mCacheItemDesc = comment;
			mCacheSavepath = mDetailsTorrent.getLocationDir();
			
			updateGeneralView();
		}
		
		/**
		 * Blanks the text views but keeps the cache fields, so the next updateGeneralView or
		 * recreation shows the old values again. Label visibility is left as it was.
		 */
		public void clearView(){
			if(mNametView == null)
				return;

			mNametView.setText("");

			mSavePathView.setText("");

			mTotalSizeView.setText("");

			mHashView.setText("");

			mPiecesView.setText("");

			mCreatorView.setText("");

			mCreateDateView.setText("");

			mCommentView.setText("");
		}

		/**
		 * Emptiness is judged by the cached id alone.
		 */
		public boolean isEmptyList() {
			return mCacheitemId == null || mCacheitemId.length() == 0;
		}
	}
	
	/**
	 * Tracker list page. updateTrackerInfo replaces all rows, updateTrackerInfo2 upserts one row
	 * by index, and updateTrackerInfoEx updates in place or rebuilds; only updateTrackerInfo
	 * notifies the adapter itself. A button opens EditTrackersFragment with the current rows.
	 */
	public static class TrackerFragment extends Fragment {
		private String TAG = "TrackerFragment";
		/**
		 * Item ids that handleContextMenuClick recognises.
		 */
		private static final int MENU_NEW_TRACKER_ID = 1;
		private static final int MENU_EDIT_TRACKER_ID = 2;
		private static final int MENU_REMOVE_TRACKER_ID = 3;
		private static final int MENU_SAVE_TRACKER_ID = 4;
		private static final int MENU_SET_TRACKER_LOGIN_ID = 5;

		AppCompatActivity mParentActivity = null;
		private View mMainView = null;
		private ListView mListView = null;
		private TrackerListAdapter mTrackerListAdapter = null;
		private ImageButton mEditTrackerButton = null;
		private Torrent mDetailsTorrent = null;
		
		static TrackerFragment newInstance() { 
			return new TrackerFragment();
		}
 

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			mParentActivity = (AppCompatActivity) context;
			// The adapter is made on attach with an empty list, so update calls that arrive before
			// the view exists still fill data; onCreateView then attaches it to the list.
			List<Tracker> trackerItems = new ArrayList<Tracker>();
			mTrackerListAdapter = new TrackerListAdapter(mParentActivity,
					trackerItems, null);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mMainView = inflater.inflate(R.layout.tracker_fragment, container, false);
			
			// setLayerType exists only from Honeycomb on, so the version check keeps older systems
			// from calling it.
			mMainView.setDrawingCacheEnabled(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mMainView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			mListView = (ListView) mMainView.findViewById(R.id.tracker_list_id);
			mListView.setAdapter(mTrackerListAdapter);
			
			mEditTrackerButton = (ImageButton) mMainView.findViewById(R.id.edit_trackers_id);
			
			initViewHandlers();
			
			// With no torrent or no rows, asks the tasks list to refreshViewTorrent so the rows
			// get filled.
			if(mDetailsTorrent == null || (mTrackerListAdapter != null 
					&& mTrackerListAdapter.getCount() == 0)){
				Fragment fragment = ((AppCompatActivity) 
						mParentActivity).getSupportFragmentManager()
						.findFragmentByTag("TasksFragment");
				if(fragment != null){
					((TasksFragment)fragment).refreshViewTorrent();
				}
			}
			
			onUpdateDownloadProcessFinished();

			return mMainView; 
		}

		private void initViewHandlers(){
			mEditTrackerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showEditTrackerFragment();
				}

			});
		}
		
		/**
		 * Removes any EditTrackersFragment already showing in the same transaction and adds the
		 * transaction to the back stack, so back dismisses the dialog. It returns true even when
		 * show throws after state was saved.
		 */
		private boolean showEditTrackerFragment(){
			if(mTrackerListAdapter == null)
				return false;

			FragmentTransaction transaction = mParentActivity.getSupportFragmentManager().beginTransaction();
			Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("EditTrackersFragment");
			if (prev != null) {
				transaction.remove(prev);
			}
			transaction.addToBackStack(null);
			EditTrackersFragment fragment = EditTrackersFragment.newInstance();
			fragment.setDetailsTorrent(mDetailsTorrent);
			// The dialog starts from the rows the list shows right now.
			fragment.setInitTrackers(mTrackerListAdapter.getAllItems());
			try {
				fragment.show(transaction, "EditTrackersFragment"); 
			} catch (IllegalStateException e) { 
				// Showing after state save is ignored
			}

			return true;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState){
			super.onActivityCreated(savedInstanceState);

		}

		/**
		 * Replaces the list with one row per URL, using the position as the tracker index and zero
		 * type, status and next announce. trackerTiers must be at least as long as trackerUrls.
		 */
		public void updateTrackerInfo(String torrent, String[] trackerUrls, 
				int[] trackerTiers){
			if(mTrackerListAdapter == null || trackerUrls == null)
				return ;

			List<Tracker> trackerItems = new ArrayList<Tracker>();

			for(int i=0; i<trackerUrls.length; i++){
				Tracker tracker = new Tracker(torrent,
						i,
						trackerUrls[i],
						trackerTiers[i], 
						0, 0, 0);
				trackerItems.add(tracker);
			}

			// replace followed by notify lets this path redraw at once.
			mTrackerListAdapter.replace(trackerItems);
			mTrackerListAdapter.notifyDataSetChanged();
			if(mListView != null)
				mListView.invalidate();
		}
		
		/**
		 * Upserts one tracker by trackerIndex: a matching row gets new tier, type, status and next
		 * announce but keeps its URL, and an unknown index adds a row. It does not notify the
		 * adapter, so callers follow with onUpdateDownloadProcessFinished to redraw.
		 */
		public void updateTrackerInfo2(String torrent, String trackerUrl, 
				int trackerIndex, int type, int status, 
				int tier, long nextAnnounce){
			if(mTrackerListAdapter == null || torrent == null)
				return ;

			Tracker tracker = null;
			int i = 0;
			for(; i<mTrackerListAdapter.getCount(); i++){
				tracker = mTrackerListAdapter.getItem(i);
				if(tracker.getTrackerIndex() == trackerIndex){
					break;
				}
				// Reset on each miss so a null after the loop means no row had this index.
				tracker = null;
			}
			if(tracker == null){
				tracker = new Tracker(torrent,
						trackerIndex,
						trackerUrl,
						tier, 
						type, status, nextAnnounce);
				mTrackerListAdapter.add(tracker);
			}else{
				tracker.updateValues(tier, 
						type, status, nextAnnounce);
			}
		}
		
		/**
		 * All arrays are parallel and indexed like trackerIndexs. When the count matches and every
		 * row has the same index and URL in the same order, rows update in place; any mismatch
		 * clears and rebuilds. Example: rows [0:a, 1:b] and input [0:a, 2:c] update row 0, hit the
		 * mismatch at row 1, then rebuild both rows. No notify is sent here.
		 */
		public void updateTrackerInfoEx(String uid, String[] trackerUrls, 
				int[] trackerIndexs, int[] types, int[] statuses,
				int[] tiers, long[] nextAnnounces){
			if(mTrackerListAdapter == null)
				return ;
			
			boolean needRebuildAll = false;
			// A different count skips the in-place pass and goes straight to a rebuild.
			if(trackerIndexs.length != mTrackerListAdapter.getCount()){
				needRebuildAll = true;
			}else{
				for(int i=0; i<trackerIndexs.length; i++){
					Tracker tracker = mTrackerListAdapter.getItem(i);
					if(tracker.getTrackerIndex() != trackerIndexs[i] 
							|| !tracker.getTrackerUrl().equals(trackerUrls[i])){
						needRebuildAll = true;
						break;
					}
					tracker.updateValues(tiers[i], 
							types[i],
							statuses[i],
							nextAnnounces[i]);
				}
			}
			
			if(needRebuildAll){
				// Rows updated before a mismatch are thrown away by this clear and rebuilt from
				// the arrays.
				mTrackerListAdapter.clear();
				for(int i=0; i<trackerIndexs.length; i++){
					Tracker tracker = new Tracker(uid,
							trackerIndexs[i],
							trackerUrls[i],
							tiers[i], 
							types[i],
							statuses[i],
							nextAnnounces[i]);
					mTrackerListAdapter.add(tracker);
				}
			}
		}
		
		/**
		 * Redraw step for rows changed through updateTrackerInfo2 or updateTrackerInfoEx; does
		 * nothing before the view or adapter exists.
		 */
		public void onUpdateDownloadProcessFinished() {
			if(mTrackerListAdapter == null)
				return;

			if(mListView == null)
				return;

			mTrackerListAdapter.notifyDataSetChanged();

			mListView.invalidate();
		}

		public void clearView(){
			if(mTrackerListAdapter == null)
				return;

			mTrackerListAdapter.clear();

			onUpdateDownloadProcessFinished();
		}
		
		/**
		 * Also passes the torrent to an open EditTrackersFragment so it follows the current
		 * download.
		 */
		public void setDetailsTorrent(Torrent torrent){
			mDetailsTorrent = torrent;
			
			Fragment fragment = null;

			fragment = mParentActivity.getSupportFragmentManager().findFragmentByTag("EditTrackersFragment");
			if(fragment != null)
				((EditTrackersFragment)fragment).setDetailsTorrent(mDetailsTorrent);
		}

		public boolean isEmptyList() {
	    	return mTrackerListAdapter == null || mTrackerListAdapter.getCount() == 0;
	    }
		
		@Override
		public boolean onContextItemSelected(MenuItem item){
			// The menu info is read but the item is passed to super unchanged.
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			return super.onContextItemSelected(item);
		}

		@Override 
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
		}

		/**
		 * Returns true for each of the five tracker menu ids and false for any other id; no case
		 * does more than return.
		 */
		private boolean handleContextMenuClick(int itemId, List<Tracker> trackers) {
			switch (itemId) {
			case MENU_NEW_TRACKER_ID:
				return true;
			case MENU_EDIT_TRACKER_ID:
				return true;
			case MENU_REMOVE_TRACKER_ID:
				return true;
			case MENU_SAVE_TRACKER_ID:
				return true;
			case MENU_SET_TRACKER_LOGIN_ID:
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Peer list page with a pause checkbox and a sort bar of sixteen choices. updatePeersInfoEx
	 * updates in place or rebuilds and sorts; updatePeersInfo upserts one peer and clears the list
	 * when index 0 arrives.
	 */
	public static class PeersFragment extends Fragment {
		private String TAG = "PeersFragment";
		/**
		 * Sort ids 1 to 8 have reverse twins 11 to 18, paired by an offset of 10; PeerComparator
		 * switches on these values.
		 */
		private static final int MENU_SORT_ALPHA_ID = 1;
		private static final int MENU_SORT_TYPE_ID = 2;
		private static final int MENU_SORT_STATUS_ID = 3;
		private static final int MENU_SORT_DOWN_RATE_ID = 4;
		private static final int MENU_SORT_UP_RATE_ID = 5;
		private static final int MENU_SORT_HEALTH_ID = 6;
		private static final int MENU_SORT_DOWNLOADED_ID = 7;
		private static final int MENU_SORT_UPLOADED_ID = 8;
		private static final int MENU_SORT_ALPHA_ID_R = 11;
		private static final int MENU_SORT_TYPE_ID_R = 12;
		private static final int MENU_SORT_STATUS_ID_R = 13;
		private static final int MENU_SORT_DOWN_RATE_ID_R = 14;
		private static final int MENU_SORT_UP_RATE_ID_R = 15;
		private static final int MENU_SORT_HEALTH_ID_R = 16;
		private static final int MENU_SORT_DOWNLOADED_ID_R = 17;
		private static final int MENU_SORT_UPLOADED_ID_R = 18;
		AppCompatActivity mParentActivity = null;
		private View mMainView = null;
		private ListView mListView = null;
		private PeerListAdapter mPeerListAdapter = null;
		private CheckBox mPauseUpdateCheckBox = null;
		/**
		 * Set from the checkbox; blocks updatePeersInfoEx only, not updatePeersInfo.
		 */
		private boolean mIsPausedUpdate = false;
		/**
		 * The last chosen sort, reapplied each time updatePeersInfoEx rebuilds the list.
		 */
		private int mCurrentSort = MENU_SORT_ALPHA_ID;
		/**
		 * Built on the first sort button click and reused afterwards.
		 */
		private ToolActionBar mSortActionBar = null;
		
		static PeersFragment newInstance() { 
			return new PeersFragment();
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			mParentActivity = (AppCompatActivity) context;
			List<Peer> peerItems = new ArrayList<Peer>();
			mPeerListAdapter = new PeerListAdapter(mParentActivity,
					peerItems);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mMainView = inflater.inflate(R.layout.peers_fragment, container, false);
			
			mMainView.setDrawingCacheEnabled(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mMainView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			// Both handlers look up views in mMainView, so they must run after the inflate above.
			initToolbarHanlder();
			initPauseUpdateHandler();
			
			mListView = (ListView) mMainView.findViewById(R.id.peer_list_id);
			mListView.setAdapter(mPeerListAdapter);
			
			onUpdateDownloadProcessFinished();

			return mMainView; 
		}
		
		private void initToolbarHanlder(){
			ImageButton buttonSort = (ImageButton) mMainView.findViewById(R.id.peers_sort_id);
			buttonSort.setOnClickListener(new View.OnClickListener() { 

				@Override
				public void onClick(View v) {
					// Building the bar on first click keeps resource loading out of view creation.
					initSortQuickActionsBar(); 
					
					if(mSortActionBar != null){
						mSortActionBar.show(v);
					}
				}
			});
		}
		
		/**
		 * Mirrors the checkbox state into mIsPausedUpdate on each click.
		 */
		private void initPauseUpdateHandler(){
			mPauseUpdateCheckBox = (CheckBox) mMainView.findViewById(R.id.pause_update_id);
			mPauseUpdateCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mPauseUpdateCheckBox.isChecked()){
						mIsPausedUpdate = true;
					}else{
						mIsPausedUpdate  = false;
					}
				}
			});
		}
		
		/**
		 * Arrays are parallel and indexed like peerIndexs. When the count matches, rows are
		 * matched by IP at the same position and updated in place without re-sorting and without
		 * touching progress or client info; any mismatch rebuilds every row with a null host name
		 * and re-sorts by mCurrentSort. No notify is sent here.
		 */
		public void updatePeersInfoEx(String torrentUid, int[] peerIndexs, String[] peerIps, 
				String[] peerHostNames, int[] peerType, int[] peerStatus, 
				long[] peerDownloaded, long[] peerUploaded, int[] peerDownloadRate,
				 String[] peerClientInfo, int[] peerProgress, int[] peerHealth){
			if(mPeerListAdapter == null)
				return;
			
			if(mIsPausedUpdate)
				return;
			
			boolean needRebuildAll = false;
			// A peer joining or leaving changes the count and forces a rebuild.
			if(peerIndexs.length != mPeerListAdapter.getCount()){
				needRebuildAll = true;
			}else{
				for(int i=0; i<peerIndexs.length; i++){
					Peer peer = mPeerListAdapter.getItem(i);
					if(!peer.getPeerIP().equals(peerIps[i])){
						needRebuildAll = true;
						break;
					}
					peer.updateValues(peerType[i], 
							peerStatus[i], 
							peerDownloaded[i], 
							peerUploaded[i], 
							peerDownloadRate[i],
							peerHealth[i]);
				}
			}
			
			if(needRebuildAll){
				mPeerListAdapter.clear();
				for(int i=0; i<peerIndexs.length; i++){
					Peer peer =  new Peer(torrentUid, peerIndexs[i], peerIps[i],
							null, peerType[i],
							peerStatus[i],
							peerDownloaded[i], peerUploaded[i], peerDownloadRate[i],
							peerClientInfo[i],
							peerProgress[i],
							peerHealth[i]);
					mPeerListAdapter.add(peer);
				}
				
				// Sorting happens only on rebuild; the view still needs
				// onUpdateDownloadProcessFinished to redraw.
				sortPeers(mPeerListAdapter, mCurrentSort);
			}
		}
		
		/**
		 * Upserts one peer by index and ignores the pause flag and the sort. Index 0 clears the
		 * list first, so a run of calls starting at 0 replaces all rows. Existing rows get zeros
		 * for the three transfer values.
		 */
		public void updatePeersInfo(String torrentUid, int peerIndex, String peerIp, 
				String peerHostName, int peerType, int peerStatus, 
				String peerClientInfo, int peerProgress, int peerHealth){
			if(mPeerListAdapter == null)
				return;
			
			if(peerIndex == 0)
				mPeerListAdapter.clear();
			
			Peer peer = null;
			for(int i=0; i<mPeerListAdapter.getCount(); i++){
				peer = mPeerListAdapter.getItem(i);
				if(peer.getPeerIndex() == peerIndex){
					break;
				}
				// Reset on each miss so null after the loop means no row had this index.
				peer = null;
			}
			if(peer == null){
				peer = new Peer(torrentUid, peerIndex, peerIp, peerHostName, peerType, peerStatus, 
						0, 0, 0, peerClientInfo, peerProgress, peerHealth);
				mPeerListAdapter.add(peer);
			}else{
				peer.updateValues(peerType, 
						peerStatus, 
						0, 
						0, 
						0,
						peerHealth);
			}
		}

		/**
		 * Redraw step after the update methods; returns quietly before the view is built.
		 */
		public void onUpdateDownloadProcessFinished() {
			if(mPeerListAdapter == null || mListView == null)
				return;

			mPeerListAdapter.notifyDataSetChanged();

			mListView.invalidate();
		}

		public void clearView(){
			if(mPeerListAdapter == null)
				return;

			mPeerListAdapter.clear();

			onUpdateDownloadProcessFinished();
		}

		/**
		 * Builds the bar once: eight normal entries, then their eight reverse twins, each labelled
		 * with a sort prefix plus the criterion. A click stores the id, sorts and redraws.
		 */
		private void initSortQuickActionsBar(){
			if(mSortActionBar != null)
				return;

			ActionItem addAlpha = new ActionItem(MENU_SORT_ALPHA_ID, 
					getString(R.string.normal_sort) + getResources().getString(R.string.sort_by_ip), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addType = new ActionItem(MENU_SORT_TYPE_ID, 
					getString(R.string.normal_sort) + getResources().getString(R.string.sort_by_type), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addStatus = new ActionItem(MENU_SORT_STATUS_ID, 
					getString(R.string.normal_sort) + getResources().getString(R.string.sort_by_status), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addDownSpeed = new ActionItem(MENU_SORT_DOWN_RATE_ID, 
					getString(R.string.normal_sort) + getResources().getString(R.string.sort_by_down_rate), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addUpSpeed = new ActionItem(MENU_SORT_UP_RATE_ID, 
					getString(R.string.normal_sort) + getResources().getString(R.string.sort_by_up_rate), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addHealth = new ActionItem(MENU_SORT_HEALTH_ID, 
					getString(R.string.normal_sort) + getResources().getString(R.string.sort_by_health), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addDownloaded = new ActionItem(MENU_SORT_DOWNLOADED_ID, 
					getString(R.string.normal_sort) + getResources().getString(R.string.sort_by_downloaded), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addUploaded = new ActionItem(MENU_SORT_UPLOADED_ID, 
					getString(R.string.normal_sort) + getResources().getString(R.string.sort_by_uploaded), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			
			ActionItem addAlpha2 = new ActionItem(MENU_SORT_ALPHA_ID_R, 
					getString(R.string.reverse_sort) + getResources().getString(R.string.sort_by_ip), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addType2 = new ActionItem(MENU_SORT_TYPE_ID_R, 
					getString(R.string.reverse_sort) + getResources().getString(R.string.sort_by_type), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addStatus2 = new ActionItem(MENU_SORT_STATUS_ID_R, 
					getString(R.string.reverse_sort) + getResources().getString(R.string.sort_by_status), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addDownSpeed2 = new ActionItem(MENU_SORT_DOWN_RATE_ID_R, 
					getString(R.string.reverse_sort) + getResources().getString(R.string.sort_by_down_rate), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addUpSpeed2 = new ActionItem(MENU_SORT_UP_RATE_ID_R, 
					getString(R.string.reverse_sort) + getResources().getString(R.string.sort_by_up_rate), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addHealth2 = new ActionItem(MENU_SORT_HEALTH_ID_R, 
					getString(R.string.reverse_sort) + getResources().getString(R.string.sort_by_health), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addDownloaded2 = new ActionItem(MENU_SORT_DOWNLOADED_ID_R, 
					getString(R.string.reverse_sort) + getResources().getString(R.string.sort_by_downloaded), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addUploaded2 = new ActionItem(MENU_SORT_UPLOADED_ID_R, 
					getString(R.string.reverse_sort) + getResources().getString(R.string.sort_by_uploaded), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));

			// Maps mPrefTheme 1 to bar theme 0 and every other value to 1.
			int theme = DroiDownloader.mPrefTheme == 1 ? 0 : 1;
			mSortActionBar = new ToolActionBar(mParentActivity, 
					1, theme);
			mSortActionBar.addActionItem(addAlpha);
			mSortActionBar.addActionItem(addType);
			mSortActionBar.addActionItem(addStatus);
			mSortActionBar.addActionItem(addDownSpeed);
			mSortActionBar.addActionItem(addUpSpeed);
			mSortActionBar.addActionItem(addHealth);
			mSortActionBar.addActionItem(addDownloaded);
			mSortActionBar.addActionItem(addUploaded);
			
			mSortActionBar.addActionItem(addAlpha2);
			mSortActionBar.addActionItem(addType2);
			mSortActionBar.addActionItem(addStatus2);
			mSortActionBar.addActionItem(addDownSpeed2);
			mSortActionBar.addActionItem(addUpSpeed2);
			mSortActionBar.addActionItem(addHealth2);
			mSortActionBar.addActionItem(addDownloaded2);
			mSortActionBar.addActionItem(addUploaded2);
			
			//setup the action item click listener
			mSortActionBar.setOnActionItemClickListener(new ToolActionBar.OnActionItemClickListener() {
				@Override
				public void onItemClick(ToolActionBar source, int pos, int actionId) {
					// Stored so later rebuilds in updatePeersInfoEx keep this order.
					mCurrentSort = actionId;
					sortPeers(mPeerListAdapter, actionId);
					onUpdateDownloadProcessFinished();
				}
			});

			mSortActionBar.setOnDismissListener(new ToolActionBar.OnDismissListener() {
				@Override          
				public void onDismiss() { 
				}
			});
		}
		
		/**
		 * Sorts the list from getAllItems and hands it back through replace. If Collections.sort
		 * throws IllegalArgumentException, the trace is printed and replace is skipped.
		 */
		private void sortPeers(PeerListAdapter adapter, int sortByWhat) {
			if(adapter == null)
				return;

			List<Peer> files = adapter.getAllItems();

			PeerComparator comparator = new PeerComparator(sortByWhat);
			try {
				Collections.sort(files, comparator);
				adapter.replace(files); 
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Normal ids order numeric fields largest first and IP text in reverse case-insensitive
		 * order; _R ids give the opposite order; an unknown id sorts by IP ascending. The health
		 * entries compare getProgress.
		 */
		public static class PeerComparator implements Comparator<Peer> {
			int sortBy = MENU_SORT_ALPHA_ID;

			public PeerComparator(int sortBy) {
				this.sortBy = sortBy;
			}

			@Override
			public int compare(Peer p1, Peer p2) {
				switch(sortBy){
				case MENU_SORT_ALPHA_ID:
					return - p1.getPeerIP().toLowerCase().compareTo
							(p2.getPeerIP().toLowerCase());
				case MENU_SORT_DOWN_RATE_ID:
					// Example: download rates 500 and 200 give 200 - 500 = -300, so the peer at
					// 500 comes first.
					return p1.getDlRate() == p2.getDlRate()? 0 : p2.getDlRate() - p1.getDlRate();
				case MENU_SORT_UP_RATE_ID:
					return p1.getUpRate() == p2.getUpRate()? 0 : p2.getUpRate() - p1.getUpRate();
				case MENU_SORT_HEALTH_ID:
					return p1.getProgress() == p2.getProgress()? 0 : p2.getProgress() - p1.getProgress();
				case MENU_SORT_DOWNLOADED_ID:
					// Long byte counts are compared with > rather than subtracted, since a long
					// difference cast to int could flip sign.
					return p1.getDownloaded() == p2.getDownloaded()? 0 : p2.getDownloaded() > p1.getDownloaded()? 1 : -1;
				case MENU_SORT_UPLOADED_ID:
					return p1.getUploaded() == p2.getUploaded()? 0 : p2.getUploaded() > p1.getUploaded()? 1 : -1;
				case MENU_SORT_TYPE_ID:
					return p1.getType() == p2.getType()? 0 : (p2.getType() - p1.getType());
				case MENU_SORT_STATUS_ID:
					return p1.getStatus() == p2.getStatus()? 0 : (p2.getStatus() - p1.getStatus());

				// Negating p2 compared to p1 equals p1 compared to p2, so this is plain ascending
				// IP order.
				case MENU_SORT_ALPHA_ID_R:
					return - p2.getPeerIP().toLowerCase().compareTo
							(p1.getPeerIP().toLowerCase());
				case MENU_SORT_DOWN_RATE_ID_R:
					return p1.getDlRate() == p2.getDlRate()? 0 : p1.getDlRate() - p2.getDlRate();
				case MENU_SORT_UP_RATE_ID_R:
					return p1.getUpRate() == p2.getUpRate()? 0 : p1.getUpRate() - p2.getUpRate();
				case MENU_SORT_HEALTH_ID_R:
					return p1.getProgress() == p2.getProgress()? 0 : p1.getProgress() - p2.getProgress();
				case MENU_SORT_DOWNLOADED_ID_R:
					return p1.getDownloaded() == p2.getDownloaded()? 0 : p1.getDownloaded() > p2.getDownloaded()? 1 : -1;
				case MENU_SORT_UPLOADED_ID_R:
					return p1.getUploaded() == p2.getUploaded()? 0 : p1.getUploaded() > p2.getUploaded()? 1 : -1;
				case MENU_SORT_TYPE_ID_R:
					return p1.getType() == p2.getType()? 0 : p1.getType() - p2.getType();
				case MENU_SORT_STATUS_ID_R:
					return p1.getStatus() == p2.getStatus()? 0 : p1.getStatus() - p2.getStatus();

				// Unknown ids, including the default value used before any choice, fall back to
				// ascending IP.
				default:
					return p1.getPeerIP().toLowerCase().compareTo
							(p2.getPeerIP().toLowerCase());
				}
			}
		}
	}
	
	/**
	 * Log page. The log is loaded from a file in the default download folder, extended by AddLog
	 * with a trimmed line budget, and shown in a scroller. A pause checkbox stops view updates
	 * while the buffer keeps growing, and a clear button empties the buffer.
	 */
	public static class LogFragment extends Fragment {
		private String TAG = "LogFragment";
		private static final int MENU_COPY_ALL_ID = 1;
		AppCompatActivity mParentActivity = null;
		private View mMainView = null;
		private TextView mLogView = null;
		private ScrollView mScroller = null;
		private CheckBox mPauseScrollCheckBox = null;
		private ImageButton mClearButton = null;
		private Torrent mDetailsTorrent = null;
		/**
		 * The whole log text shown by the view; kept even while scrolling is paused.
		 */
		private String mCurrentLog = "";
		/**
		 * Counts AddLog calls since the last clear; nothing else resets it.
		 */
		private int mCurrentLines = 0;
		/**
		 * Trim threshold used by AddLog.
		 */
		private int mPrefMaxLogLines = 50;
		
		static LogFragment newInstance() {  
			return new LogFragment();
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			mParentActivity = (AppCompatActivity) context;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mMainView = inflater.inflate(R.layout.log_fragment, container, false);
			
			mLogView = (TextView) mMainView.findViewById(R.id.log_view_id);
			mPauseScrollCheckBox = (CheckBox) mMainView.findViewById(R.id.pause_scroll_id);
			mClearButton = (ImageButton) mMainView.findViewById(R.id.clear_logs_id);
			mScroller = (ScrollView) mMainView.findViewById(R.id.log_scroller);
			
			initViewHandlers();
			
			if(savedInstanceState != null){
				// A saved buffer wins over the file; a fresh start reads the file only when
				// logging is on.
				mCurrentLog = savedInstanceState.getString("mCurrentLog");
			}else if(DroiDownloader.mEnableLogging){
				String path = DroiDownloader.mPrefDefaultDownloadPath;
				// Ensures one slash between folder and name, so "/sdcard/Download" becomes
				// "/sdcard/Download/aDownloaderLogging.txt".
				if(!path.endsWith("/"))
					path += "/";
				String fileName = "aDownloaderLogging.txt";
				String filePath = path + fileName; 
				mCurrentLog = MyUtils.readStringFile(filePath);
			}
			
			mLogView.setText(mCurrentLog);
			// Jumps to the newest text at the bottom.
			mScroller.fullScroll(View.FOCUS_DOWN);
			return mMainView;
		}
		
		private void initViewHandlers(){
			mPauseScrollCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Unchecking pause shows the text buffered while paused and scrolls to the
					// end; checking it just stops AddLog from updating the view.
					if(!mPauseScrollCheckBox.isChecked()){
						mLogView.setText(mCurrentLog);
						mScroller.fullScroll(View.FOCUS_DOWN);
					}
				}

			});
			mClearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the buffer and line counter only; the log file is not touched.
					mCurrentLog = "";
					mCurrentLines = 0;
					mLogView.setText(mCurrentLog);
				}

			});
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState){
			super.onActivityCreated(savedInstanceState);

		}
		
		/**
		 * For a non-HTTP download with logging on, reloads the buffer from the log file.
		 * mCurrentLines is not reset, so trimming continues from the old count.
		 */
		public void setDetailsTorrent(Torrent torrent){
			mDetailsTorrent = torrent;
			
			if(mDetailsTorrent == null || mDetailsTorrent.isHttp())
				return;

			if(DroiDownloader.mEnableLogging){
				String path = DroiDownloader.mPrefDefaultDownloadPath;
				if(!path.endsWith("/"))
					path += "/";
				String fileName = "aDownloaderLogging.txt";
				String filePath = path + fileName; 
				mCurrentLog = MyUtils.readStringFile(filePath);
			}

			// The checkbox check also covers the view not being built yet, since both are set in
			// onCreateView.
			if(mPauseScrollCheckBox != null && !mPauseScrollCheckBox.isChecked()){
				mLogView.setText(mCurrentLog);
				mScroller.fullScroll(View.FOCUS_DOWN);
			}
		}
		
		/**
		 * Appends log as given, with no separator; taskId, type and time are not used in the text.
		 * mPauseScrollCheckBox must exist, which holds once mLogView is set.
		 */
		public void AddLog(long taskId, int type, String time, String log) {
			if(mLogView == null)
				return;

			// mCurrentLines counts the entries since the log was last cleared. From the 52nd entry
			// on, each new entry cuts everything up to and including the first \r\n. The buffer
			// stays near 51 lines only if each entry ends with \r\n.
			if(mCurrentLines > mPrefMaxLogLines){
				int pos = mCurrentLog.indexOf("\r\n");
				if(pos >= 0)
					mCurrentLog = mCurrentLog.substring(pos+2);
			}
			mCurrentLines++;
			mCurrentLog += log;

			if(!mPauseScrollCheckBox.isChecked()){
				mLogView.setText(mCurrentLog);
				mScroller.fullScroll(View.FOCUS_DOWN);
			}
		}
		
		/**
		 * Blanks only the view; the buffer stays and reappears on the next AddLog or unpause.
		 */
		public void clearView(){
			if(mLogView == null)
				return;

			mLogView.setText("");
		}
		
		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);

			// Restored in onCreateView ahead of any file read.
			savedInstanceState.putString("mCurrentLog", mCurrentLog);
		}
		
		@Override 
		public boolean onContextItemSelected(MenuItem item) {
			return super.onContextItemSelected(item);
		}

		@Override 
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			// Adds the copy entry; onContextItemSelected in this class passes every item straight
			// to super.
			menu.add(0, MENU_COPY_ALL_ID, 0, R.string.copy_all);
		}

	}

	/**
	 * Draws a bitmap grid with one square per piece: all grey when the bitmap is first made, then
	 * green for each piece whose bit is set. It is not one of the tabs that
	 * DetailsFragment.onCreateView adds.
	 */
	public static class PiecesFragment extends Fragment {
		private String TAG = "PiecesFragment";
		AppCompatActivity mParentActivity = null;
		private View mMainView = null;
		private TextView mPiecesInfoView = null;
		private ScrollView mScroller = null;
		private Torrent mDetailsTorrent = null;
		/**
		 * Both start at -1 and are computed on the first UpdatePieces with pieces, then kept for
		 * later calls, including after the canvas is dropped.
		 */
		private int PieceMaxAllowedRectWidth = -1;
		private int ActualWidth = -1;
		
		private ImageView mPiecesView = null;
		/**
		 * Bitmap, canvas and paints are created once per canvas lifetime; isEmptyList reports
		 * whether the canvas exists.
		 */
		private Bitmap mPiecesBitmap = null;
		private Canvas mBitmapCanvas = null;
		private Paint mGreyPaint = null;
		private Paint mGreenPaint = null;
		
		static PiecesFragment newInstance() {  
			return new PiecesFragment();
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			mParentActivity = (AppCompatActivity) context;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mMainView = inflater.inflate(R.layout.pieces_fragment, container, false);
			
			mPiecesInfoView = (TextView) mMainView.findViewById(R.id.pieces_tip_id);
			mScroller = (ScrollView) mMainView.findViewById(R.id.pieces_view_scroller);
			mPiecesView = (ImageView) mMainView.findViewById(R.id.pieces_bitmap_id);
			
			return mMainView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState){
			super.onActivityCreated(savedInstanceState);

		}
		
		/**
		 * Stores the torrent only; the drawing is driven by UpdatePieces.
		 */
		public void setDetailsTorrent(Torrent torrent){
			mDetailsTorrent = torrent;

			if(mDetailsTorrent == null || mDetailsTorrent.isHttp())
				return;
		}
		
		public boolean isEmptyList(){
			return mBitmapCanvas == null;
		}
		
		/**
		 * Needs the fragment's view. A positive totalPieces updates the caption and paints the
		 * grid; zero or less drops the canvas and blanks the caption. The bitmap is sized from the
		 * first call's totalPieces and reused until the canvas is dropped.
		 */
		public void UpdatePieces(String uid, int completedPieces, int totalPieces, int pieceLenth,
				byte[] piecesData) {
			if(getView() == null){
				return;
			}

			if(totalPieces > 0){
				mPiecesInfoView.setText("Completed:" + completedPieces + "/" + totalPieces + " x" 
						+ MyUtils.fileSizeToString(pieceLenth));
				if(PieceMaxAllowedRectWidth < 0){
					ActualWidth = getView().getWidth();
					// Width is capped at 2048 before sizing the squares.
					if(ActualWidth > 2048)
						ActualWidth = 2048;
					// Largest square size that lets all pieces fit in a 2048 high bitmap
					PieceMaxAllowedRectWidth = (int) Math.sqrt(((double)ActualWidth * 2048 
							- (double)ActualWidth * 15)
							* ((double)ActualWidth - 15 * 2) / ((double)ActualWidth * totalPieces));
					// Worked example: width 1080 and 10000 pieces give sqrt(1080 * 2033 * 1050 /
					// (1080 * 10000)) = sqrt(213.46), cut to 14. The floor of 4 can make very
					// large piece counts overflow the 2048 height.
					if(PieceMaxAllowedRectWidth < 4)
						PieceMaxAllowedRectWidth = 4;
				}
				
				// Squares are at most 20 pixels, shrunk to the computed limit, for example 14 in
				// the example above.
				int pieceSize = 20;
				int containerWidth = ActualWidth;
				if(pieceSize > PieceMaxAllowedRectWidth)
					pieceSize = PieceMaxAllowedRectWidth;
				// With width 1080 and size 14 this gives (1080 - 30) / 14 = 75 squares per row.
				int piecesPerLine = (containerWidth - 30) / pieceSize;
				int x, y;
				if(mBitmapCanvas == null){
					// Continuing the example: (10000 / 75 + 1) * 14 + 15 = 134 * 14 + 15 = 1891
					// pixels high.
					int containerHeight = (totalPieces/piecesPerLine + 1) * pieceSize + 15;
					containerWidth -= 30;

					if(containerWidth < 0|| containerHeight < 0)
						return;
					mPiecesBitmap = Bitmap.createBitmap(containerWidth, containerHeight,
							Bitmap.Config.ARGB_8888);
					mBitmapCanvas = new Canvas(mPiecesBitmap);
					// Starts from a fully transparent bitmap before the grey squares go on.
					mBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					mGreyPaint = new Paint();
					mGreyPaint.setColor(Color.GRAY);
					mGreenPaint = new Paint();
					mGreenPaint.setColor(Color.GREEN);
					// Piece i sits in column i % piecesPerLine and row i / piecesPerLine, drawn
					// pieceSize - 2 wide with a 2 pixel offset; with 75 per row and size 14, piece
					// 76 spans 16 to 28 on both axes.
					for(int i=0; i<totalPieces; i++){
						x = i % piecesPerLine * pieceSize + 2;
						y = i / piecesPerLine * pieceSize + 2;

						mBitmapCanvas.drawRect(x, y, 
								x + pieceSize - 2, y + pieceSize - 2, 
								mGreyPaint);
					}
					
					mPiecesView.setImageBitmap(mPiecesBitmap);
				}
				
				// Only green is painted here, so a square that once turned green stays green until
				// the canvas is rebuilt.
				for(int i=0; i<totalPieces; i++){
					// Piece i is bit i % 8 of byte i / 8, lowest bit first, so piece 10 tests mask
					// 4 in byte 1. piecesData needs at least (totalPieces + 7) / 8 bytes. For bit
					// 7, 128 casts to -128, which is still non-zero.
					byte hasPiece = (byte) (piecesData[i/8] & (1 << (i%8)));
					if(hasPiece != 0){
						x = i % piecesPerLine * pieceSize + 2;
						y = i / piecesPerLine * pieceSize + 2;

						mBitmapCanvas.drawRect(x, y, 
								x + pieceSize - 2, y + pieceSize - 2, 
								mGreenPaint);
					}
				}
				
				// The bitmap was changed in place, so the ImageView must be told to redraw.
				mPiecesView.invalidate();
			}else{
				// The next positive update creates a fresh bitmap; PieceMaxAllowedRectWidth is
				// kept.
				if(mBitmapCanvas != null)
					mBitmapCanvas = null;
				mPiecesInfoView.setText("");
			}
		
		}

		public void clearView(){
		}
		
		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
		}
		
		@Override 
		public boolean onContextItemSelected(MenuItem item) {
			return super.onContextItemSelected(item);
		}

		@Override 
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
		}

	}
	
	/**
	 * File list page. Tapping a row opens the file; each file's own click control cycles its
	 * priority; a dialog selects files on or off; a sort bar reorders rows; and a button browses
	 * the download folder. Priority changes reach the host through OnUpdateFilePriority.
	 */
	public static class TorrentFilesFragment extends Fragment {
		private static final int MSG_UPDATE_FILE_PRIORITY_TIMEOUT = 1;
		private static final int UPDATE_FILE_PRIORITY_TIMEOUT = 3000;
		/**
		 * Ids 1 to 4 pair with reverse ids 10 to 13 in the same order; TorrentFileComparator
		 * switches on them.
		 */
		private static final int MENU_SORT_ALPHA_ID = 1;
		private static final int MENU_SORT_DONE_ID = 2;
		private static final int MENU_SORT_SIZE_ID = 3;
		private static final int MENU_SORT_TYPE_ID = 4;
		private static final int MENU_SORT_ALPHA_ID_R = 10;
		private static final int MENU_SORT_DONE_ID_R = 11;
		private static final int MENU_SORT_SIZE_ID_R = 12;
		private static final int MENU_SORT_TYPE_ID_R = 13;
		/**
		 * Called with the download's unique id, the file key as an int and the new priority code.
		 */
		public interface OnUpdateFilePriority { 
			public void onUpdateFilePriority(String uid, int key, int code);
		}
		String TAG = "TorrentFilesFragment";
		
		View mMainView = null;
		private ListView mListView = null;
		AppCompatActivity mParentActivity = null;
		/**
		 * Saved and restored across recreation.
		 */
		private String mCurrentDir = MyUtils.getExternalDir(false);
		private String mCurrentFile = "";
		private TorrentFilesTree mSelectFilesTree = null;
		private TorrentFileListAdapter mTorrentFileListAdapter = null;
		private String mPrefSelectFilter = "";
		private long mStorageTotalMaxSpace = 0;
		private long mMaxSingleFileSize = 0; 
		private SelectFilesFragment.OnSelectFilesChanged mSelectChangedListener = null;
		private Torrent mDetailsTorrent = null;
		private OnUpdateFilePriority mOnUpdateFilePriority = null;
		private ImageButton mButtonTreeSelect = null;
		/**
		 * Not reassigned in this class, so onActivityCreated reattaches the dialog listener
		 * whenever that dialog exists.
		 */
		private boolean mPrefPhoneDetailsView = true;
		private ToolActionBar mSortActionBar = null;
		
		static TorrentFilesFragment newInstance() { 
			return new TorrentFilesFragment();
		}
 
		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			mParentActivity = (AppCompatActivity) context;

			// The priority handler is optional; without it priority changes update rows locally
			// only.
			OnUpdateFilePriority onUpdateFilePriority = null;
			// Use the container activity as handler if it implements the callback interface
			try {
				onUpdateFilePriority = (OnUpdateFilePriority) context;
			} catch (ClassCastException e) {
				e.printStackTrace();
				onUpdateFilePriority  = null;
			}
			if(onUpdateFilePriority != null){
				mOnUpdateFilePriority = onUpdateFilePriority;
			}
			
			// The click listener must exist first, because prepareVariables returns without an
			// adapter when it is null.
			prepareTorrentFileClickHandler();
			prepareVariables();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override 
		public void onSaveInstanceState(Bundle outState) { 
			super.onSaveInstanceState(outState);

			if(mSelectFilesTree != null)
				mCurrentDir = mSelectFilesTree.getCurrentDirectroy();
			outState.putString("mCurrentDir", mCurrentDir);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState){
			super.onActivityCreated(savedInstanceState);

			// A restored select-files dialog is a new instance without a listener, so the listener
			// from this fragment is set on it again.
			if(mPrefPhoneDetailsView){
				Fragment fragment = ((AppCompatActivity) 
					mParentActivity).getSupportFragmentManager()
					.findFragmentByTag("TorrentFilesFragment_SelectFilesFragment");
				if(fragment != null){
					((SelectFilesFragment)fragment).setSelectChangeListener(mSelectFilesChangedListener);
				}
			}
		}
		
		/**
		 * Receives the dialog result with one state per row. It acts only when the count matches,
		 * a torrent is set, and the torrent is active and not HTTP, otherwise showing a toast.
		 * Only on and off changes are sent: old 0 and new 2 sends 2, old 2 and new 0 sends 0, old
		 * 3 and new 1 sends nothing.
		 */
		SelectFilesFragment.OnSelectFilesChanged mSelectFilesChangedListener = 
				new SelectFilesFragment.OnSelectFilesChanged() {

					@Override
					public void onSelectFilesChanged(int totalSelectSize,
							long totalSize, int[] filesState) {
						if(mTorrentFileListAdapter == null || mTorrentFileListAdapter.getCount() == 0)
							return;
						if(filesState == null)
							return;
						// Dialog states map to rows by position, so a count change since the
						// dialog opened drops the result.
						if(mTorrentFileListAdapter.getCount() != filesState.length)
							return;
						if(mDetailsTorrent == null)
							return;
						
						if(!mDetailsTorrent.isActive() || mDetailsTorrent.isHttp()){
							Toast.makeText(mParentActivity, 
									getString(R.string.task_need_active_torrent), Toast.LENGTH_SHORT).show();
							return;
						}
						
						if(mOnUpdateFilePriority != null){
							for(int i=0; i<mTorrentFileListAdapter.getCount(); i++){
								TorrentFile torrentFile = mTorrentFileListAdapter.getItem(i);
								int oldCode = torrentFile.getPriority().getCode();
								if((oldCode == 0 && filesState[i] > 0)
										|| (oldCode > 0 && filesState[i] == 0))
									mOnUpdateFilePriority.onUpdateFilePriority
										(mDetailsTorrent.getUniqueID(), 
										new Integer(torrentFile.getKey()), 
										filesState[i]);
							}
						}
					}

		};
		
		/**
		 * Also forgets the torrent, so clicks and the dialog do nothing until setDetailsTorrent
		 * runs again.
		 */
		public void clearView(){
			mDetailsTorrent = null;
			
			if(mTorrentFileListAdapter == null)
				return;
			
			mTorrentFileListAdapter.clear();

			onUpdateDownloadProcessFinished();
		}
		
		public TorrentFileListAdapter getFileListAdapter(){
			return mTorrentFileListAdapter;
		}
		
		/**
		 * Only stores the torrent; rows come from the update methods.
		 */
		public void setDetailsTorrent(Torrent torrent){
			mDetailsTorrent = torrent;

		}

		public boolean isEmptyList() {
			return mTorrentFileListAdapter == null || mTorrentFileListAdapter.getCount() == 0; 
		}
 
		/**
		 * On an empty list, builds one row per name: fileKeys null uses the position as key,
		 * fileDone null counts the file as complete, priority null uses code 0. On a non-empty
		 * list, rows update in place only when fileKeys is given and the key at the same position
		 * matches.
		 */
		public void updateTorrentFileEx(String torrentUid, String[] fileNames,
				int[] fileKeys, long[] fileTotalSize, 
				long[] fileDone, int[] priority) {
			if(mTorrentFileListAdapter == null)
				return ;
			
			if(fileNames == null)
				return;

			if(mTorrentFileListAdapter.getCount() == 0){
				TorrentFile torrentFile = null;
				for(int i=0; i<fileNames.length; i++){
					String simpleFileName = fileNames[i];
					int pos = fileNames[i].lastIndexOf("/");
					// The short name is the text after the last slash, so "dir/sub/a.mkv" gives
					// "a.mkv"; a trailing slash, as in "dir/", keeps the whole name.
					if(pos >= 0 && pos < fileNames[i].length() - 1)
						simpleFileName = fileNames[i].substring(pos + 1);
					torrentFile = new TorrentFile(String.valueOf(fileKeys == null? i
							: fileKeys[i]),
							simpleFileName, 
							fileNames[i], 
							fileNames[i], 
							fileTotalSize[i], 
							fileDone == null? fileTotalSize[i] : fileDone[i],
							Priority.getPriority(priority == null? 0 : priority[i]));
					mTorrentFileListAdapter.add(torrentFile);
				}
			}else{
				// Without keys, a non-empty list is left unchanged.
				if(fileKeys != null){
					for(int i=0; i<fileNames.length; i++){
						TorrentFile torrentFile = null;
						// More names than rows ends the update at the first missing row.
						try {
							torrentFile = mTorrentFileListAdapter.getItem(i);
						} catch (IndexOutOfBoundsException e) {
							return;
						}
						if(torrentFile == null)
							return;
						// Keys are stored as strings, so the int key is turned into text before
						// comparing.
						if(torrentFile.getKey().equals("" + fileKeys[i]))
							torrentFile.updateValues(fileDone == null? fileTotalSize[i] : fileDone[i],
									priority == null? 0 : priority[i]);
					}
				}
			}
			
		}
		
		/**
		 * Upserts one file by key with a linear search: a match gets new progress and priority,
		 * and an unknown key adds a row.
		 */
		public void updateTorrentFile(String torrentUid, String fileName, int fileKey,
				long fileTotalSize, long fileDone, int priority) {
			if(mTorrentFileListAdapter == null)
				return ;
			Log.d(TAG, "updateTorrentFile fileName=" + fileName);
			TorrentFile torrentFile = null;
			for(int i=0; i<mTorrentFileListAdapter.getCount(); i++){
				torrentFile = mTorrentFileListAdapter.getItem(i);
				if(torrentFile.getKey().equals(("" + fileKey)))
					break;
				torrentFile = null;
			}
			
			if(torrentFile == null){ 
				String simpleFileName = fileName;
				int pos = fileName.lastIndexOf("/");
				if(pos >= 0 && pos < fileName.length() - 1)
					simpleFileName = fileName.substring(pos + 1);
				torrentFile = new TorrentFile(String.valueOf(fileKey),
						simpleFileName, 
						fileName, 
						fileName, 
						fileTotalSize, 
						fileDone, 
						Priority.getPriority(priority));
				mTorrentFileListAdapter.add(torrentFile);
			}else{
				torrentFile.updateValues(fileDone,
						priority);
			}
			
		}

		/**
		 * Redraw step after the update methods; returns quietly before the view is built.
		 */
		public void onUpdateDownloadProcessFinished() {
			if(mTorrentFileListAdapter == null || mListView == null)
				return;

			mTorrentFileListAdapter.notifyDataSetChanged();

			mListView.invalidate();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mMainView = inflater.inflate(R.layout.torrent_files_fragment, container, false);
			
			mMainView.setDrawingCacheEnabled(true);
			// setLayerType exists only from Honeycomb on, so older systems skip it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mMainView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			
			if(savedInstanceState != null){
				mCurrentDir = savedInstanceState.getString("mCurrentDir");

				// Reattach the listener to a restored select files dialog
				Fragment fragment = ((AppCompatActivity) 
						mParentActivity).getSupportFragmentManager()
						.findFragmentByTag("TorrentFilesFragment_SelectFilesFragment");
				if(fragment != null){
					((SelectFilesFragment)fragment).setSelectChangeListener(this.mSelectFilesChangedListener);
				}
			}

			// With no torrent or no rows, asks the tasks list to refreshViewTorrent so the list
			// gets filled.
			if(mDetailsTorrent == null || (mTorrentFileListAdapter != null 
					&& mTorrentFileListAdapter.getCount() == 0)){
				Fragment fragment = ((AppCompatActivity) 
						mParentActivity).getSupportFragmentManager()
						.findFragmentByTag("TasksFragment");
				if(fragment != null){
					((TasksFragment)fragment).refreshViewTorrent();
				}
			}
			
			// initViewHandlers sets the adapter and row clicks; initCtrlHanlders wires the toolbar
			// buttons; both need mMainView.
			initViewHandlers();
			initCtrlHanlders();

			onUpdateDownloadProcessFinished();

			return mMainView; 
		}
		
		/**
		 * Needs at least one file. Any open dialog is removed in the same transaction, which goes
		 * on the back stack. The dialog gets paths, sizes and priority codes by row position, plus
		 * free space and a single-file size limit. Returns true even when show throws after state
		 * was saved.
		 */
		private boolean showSelectFilesFragment(){
			
			if(mTorrentFileListAdapter == null || mTorrentFileListAdapter.getCount() == 0)
				return false;
			
			FragmentTransaction transaction = mParentActivity.getSupportFragmentManager().beginTransaction();
			Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("TorrentFilesFragment_SelectFilesFragment");
			if (prev != null) {
				transaction.remove(prev);
			}
			transaction.addToBackStack(null);

			// Both stay -1 when no torrent is set.
			long totalSize = -1;
			// -1: no limit; FAT file systems limit a single file to 2^32 bytes.
			mMaxSingleFileSize = -1;
			if(mDetailsTorrent != null){
				String fileSystemRoot = mDetailsTorrent.getLocationDir();
				totalSize = MyUtils.getFreeSpace(fileSystemRoot);
				if(MyUtils.GetFsType(fileSystemRoot) <= 2)
					mMaxSingleFileSize = 4294967296L;
			}

			int count = mTorrentFileListAdapter.getCount();
			String[] paths = new String[count];
			long[] sizes = new long[count];
			int[] priority = new int[count];

			// Arrays follow adapter order, which the result listener relies on when it maps states
			// back to rows.
			for(int i=0; i<count; i++){
				paths[i] = mTorrentFileListAdapter.getItem(i).getFullPath();
				sizes[i] = mTorrentFileListAdapter.getItem(i).getTotalSize();
				priority[i] = mTorrentFileListAdapter.getItem(i).getPriority().getCode();
			}
			
			SelectFilesFragment fragment = SelectFilesFragment.newInstance();
			fragment.initArguments(mDetailsTorrent,
					paths, sizes, priority, totalSize, mMaxSingleFileSize);
			fragment.setSelectChangeListener(
					mSelectFilesChangedListener);
			try {
				fragment.show(transaction, "TorrentFilesFragment_SelectFilesFragment"); 
			} catch (IllegalStateException e) { 
				// Showing after state save is ignored
			}
			
			return true;
		}
		
		private void initCtrlHanlders(){
			
			// Browses the torrent's location folder; nothing happens without a torrent.
			ImageButton buttonLoc = (ImageButton) mMainView.findViewById(R.id.file_browse_local);
			buttonLoc.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) {
					if(mDetailsTorrent != null){
						locateFilePath(mDetailsTorrent.getLocationDir());
					}
				}
			});
			
			ImageButton buttonSort = (ImageButton) mMainView.findViewById(R.id.file_sort_id);
			buttonSort.setOnClickListener(new View.OnClickListener() { 

				@Override
				public void onClick(View v) {
					initSortQuickActionsBar(); 
					
					if(mSortActionBar != null){
						mSortActionBar.show(v);
					}
				}
			});

			// Opens the select-files dialog.
			mButtonTreeSelect = (ImageButton) mMainView.findViewById(R.id.select_tree_id);
			mButtonTreeSelect.setOnClickListener(new View.OnClickListener() { 

				@Override
				public void onClick(View v) {
					showSelectFilesFragment();
				}
			});
		}

		/**
		 * Creates a new empty adapter wired to the file click listener; as this runs on every
		 * attach, rows from an earlier attach are dropped.
		 */
		private void prepareVariables(){
			if(mTorrentFileMoreActionlistener == null)
				return;
			List<TorrentFile> torrentFileItems = new ArrayList<TorrentFile>();
			mTorrentFileListAdapter = new TorrentFileListAdapter(mParentActivity,
					torrentFileItems, mTorrentFileMoreActionlistener); 
		}
		
		TorrentFileListView.OnTorrentFileClickedListener 
				mTorrentFileMoreActionlistener = null;
		/**
		 * Created once per fragment instance and reused by every adapter made in prepareVariables.
		 */
		private void prepareTorrentFileClickHandler(){
			if(mTorrentFileMoreActionlistener == null){
				mTorrentFileMoreActionlistener = new TorrentFileListView.OnTorrentFileClickedListener(){

					@Override
					public void onTorrentFileClickedListener(TorrentFile file, View anchor) {
						if(mDetailsTorrent == null)
							return;
						
						// Ignores files that are not rows of the current adapter.
						if(mTorrentFileListAdapter == null 
								|| mTorrentFileListAdapter.getPosition(file) < 0)
							return;
						
						if(file == null)
							return;
				
						// Cycle the priority: Low -> Normal -> High -> Off -> Low
						if(file.getPriority() == Priority.Low){
							file.updatePriority(Priority.Normal);
						}else if(file.getPriority() == Priority.Normal){
							file.updatePriority(Priority.High);
						}else if(file.getPriority() == Priority.High){
							file.updatePriority(Priority.Off);
						}else if(file.getPriority() == Priority.Off){
							file.updatePriority(Priority.Low);
						}else{
							// Any other priority value restarts the cycle at Normal.
							file.updatePriority(Priority.Normal);
						}
						
						// Integer.valueOf parses the string key back to an int; keys made in this
						// class come from ints or row positions.
						if(mOnUpdateFilePriority != null){
							mOnUpdateFilePriority.onUpdateFilePriority(mDetailsTorrent.getUniqueID(),
									Integer.valueOf(file.getKey()), file.getPriority().getCode());
						}
					}
					
				};
			}
		}

		private void tryPlayMedia(String sSavePath){
			if(sSavePath != null && sSavePath.length() > 0){
 
				Intent myIntent = new Intent(); 
				myIntent.setAction(android.content.Intent.ACTION_VIEW);
						
				String extension = "*/*";
				int i = sSavePath.lastIndexOf(".");
				if(i > 0 && i < sSavePath.length() - 1)
					extension = MyUtils.getMimeTypeForExt(sSavePath.substring(i + 1)); 
				
				File file = new File(sSavePath); 
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Uri uri = FileProvider.getUriForFile(mParentActivity, 
							"com.TorvoVio.DroiDownloader.provider", 
						file);
					myIntent.setDataAndType(uri, extension);
					myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else { 
					Uri uri = Uri.fromFile(file); 
					
					myIntent.setDataAndType(uri, extension);
				}
				
				try {
					// With no app for the type, a toast names the MIME type; a SecurityException
					// shows its message. Duration 0 equals Toast.LENGTH_SHORT.
					startActivity(myIntent);
				} catch (ActivityNotFoundException e1) {
					e1.printStackTrace();
					Toast.makeText(mParentActivity, 
							getString(R.string.need_app_to_open_type, 
									extension), 0).show();
				} catch (SecurityException e) {
					Toast.makeText(mParentActivity, e.toString(), 0).show();
				} 
 
			}
		}
		
		/**
		 * Rows open their file at location folder plus relative path, so "/sdcard/dl" and
		 * "Show/ep1.mkv" give "/sdcard/dl/Show/ep1.mkv". Without a view or adapter no listener is
		 * set.
		 */
		private void initViewHandlers(){ 
			mListView = (ListView) mMainView.findViewById(R.id.select_tfiles_list_id);
			if(mListView == null)
				return;
			if(mTorrentFileListAdapter == null)
				return;
			mListView.setAdapter(mTorrentFileListAdapter); 

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(mTorrentFileListAdapter == null || position < 0)
						return;
					TorrentFile torrentFile = mTorrentFileListAdapter.getItem(position);
					
					String dirPath = null;
					if(mDetailsTorrent != null)
						dirPath = mDetailsTorrent.getLocationDir();
					if(dirPath == null || dirPath.length() == 0)
						return;
					if(!dirPath.endsWith("/"))
						dirPath += "/";
					dirPath += torrentFile.getFullPath();
					tryPlayMedia(dirPath);
				}
			});
		}
		
		/**
		 * Normal ids order names Z to A, sizes and progress largest first, and extensions Z to A;
		 * _R ids reverse each. An unknown id sorts by progress ascending.
		 */
		public static class TorrentFileComparator implements Comparator<TorrentFile> {
			int sortBy = 0;

			public TorrentFileComparator(int sortBy) {
				this.sortBy = sortBy;
			}

			@Override
			public int compare(TorrentFile t1, TorrentFile t2) {
				switch(sortBy){
				case MENU_SORT_ALPHA_ID:
					return - t1.getName().toLowerCase().compareTo
							(t2.getName().toLowerCase());
				case MENU_SORT_SIZE_ID:
					// Longs are compared with > rather than subtracted, so large sizes cannot
					// overflow an int result.
					return t1.getTotalSize() == t2.getTotalSize()? 0 : t2.getTotalSize() > t1.getTotalSize()? 1 : -1;
				case MENU_SORT_DONE_ID:
					return t1.getPartDone() == t2.getPartDone()? 0 : t2.getPartDone() > t1.getPartDone()? 1 : -1;
				case MENU_SORT_TYPE_ID:
					String ext1 = t1.getName();
					String ext2 = t2.getName();  
					int pos1 = ext1.lastIndexOf(".");
					int pos2 = ext2.lastIndexOf("."); 
					// The extension includes its dot. A name with no dot, or only a leading one,
					// sorts as having an empty extension.
					if(pos1 > 0 && pos1 < ext1.length() 
							&& pos2 > 0 && pos2 < ext2.length()){
						ext1 = t1.getName().substring(pos1);
						ext2 = t2.getName().substring(pos2); 
						return - ext1.toLowerCase().compareTo(ext2.toLowerCase());
					}else{
						// When one name lacks an extension, the name with one comes first: t1
						// "a.txt" and t2 "README" give 0 - 1 = -1. Two names without extensions
						// compare equal.
						return (pos2 > 0 ? 1 : 0) - (pos1 > 0 ? 1 : 0);
					} 

				case MENU_SORT_ALPHA_ID_R:
					return - t2.getName().toLowerCase().compareTo
							(t1.getName().toLowerCase());
				case MENU_SORT_SIZE_ID_R:
					return t1.getTotalSize() == t2.getTotalSize()? 0 : t1.getTotalSize() > t2.getTotalSize()? 1 : -1;
				case MENU_SORT_DONE_ID_R:
					return t1.getPartDone() == t2.getPartDone()? 0 : t1.getPartDone() > t2.getPartDone()? 1 : -1;
				case MENU_SORT_TYPE_ID_R:
					ext1 = t1.getName();
					ext2 = t2.getName();  
					pos1 = ext1.lastIndexOf(".");
					pos2 = ext2.lastIndexOf(".");
					
					if(pos1 > 0 && pos1 < ext1.length() 
							&& pos2 > 0 && pos2 < ext2.length()){
						ext1 = t1.getName().substring(pos1);
						ext2 = t2.getName().substring(pos2); 
						return ext1.toLowerCase().compareTo(ext2.toLowerCase());
					}else{
						// The reverse order puts names without an extension first.
						return (pos1 > 0 ? 1 : 0) - (pos2 > 0 ? 1 : 0);
					}
					
				default:
					return t1.getPartDone() == t2.getPartDone()? 0 : t1.getPartDone() > t2.getPartDone()? 1 : -1;
				}
			}
		}
		
		/**
		 * Sorts getAllItems and hands it back through replace; if sort throws
		 * IllegalArgumentException the trace is printed and replace is skipped. The chosen order
		 * is not stored, so rows built later arrive unsorted.
		 */
		private void sortTorrentFiles(TorrentFileListAdapter adapter,
				int sortBy) {
			if(adapter == null)
				return;

			List<TorrentFile> files = adapter.getAllItems();
			
			TorrentFileComparator comparator = new TorrentFileComparator(
					sortBy);
			try {
				Collections.sort(files, comparator);
				adapter.replace(files); 
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Builds the bar once: four normal entries, then their four reverse twins, using the same
		 * theme mapping as the peers page.
		 */
		private void initSortQuickActionsBar(){
			if(mSortActionBar != null)
				return;

			ActionItem addAlpha = new ActionItem(MENU_SORT_ALPHA_ID, 
					getString(R.string.normal_sort) + getResources().getString(R.string.sort_by_alpha), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addDone = new ActionItem(MENU_SORT_DONE_ID, 
					getString(R.string.normal_sort) + getResources().getString(R.string.sort_by_progress), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addSize = new ActionItem(MENU_SORT_SIZE_ID, 
					getString(R.string.normal_sort) + getResources().getString(R.string.sort_by_size), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addType = new ActionItem(MENU_SORT_TYPE_ID, 
					getString(R.string.normal_sort) + getResources().getString(R.string.sort_by_type), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			
			ActionItem addAlpha2 = new ActionItem(MENU_SORT_ALPHA_ID_R, 
					getString(R.string.reverse_sort) + getResources().getString(R.string.sort_by_alpha), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addDone2 = new ActionItem(MENU_SORT_DONE_ID_R, 
					getString(R.string.reverse_sort) + getResources().getString(R.string.sort_by_progress), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addSize2 = new ActionItem(MENU_SORT_SIZE_ID_R, 
					getString(R.string.reverse_sort) + getResources().getString(R.string.sort_by_size),
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));
			ActionItem addType2 = new ActionItem(MENU_SORT_TYPE_ID_R, 
					getString(R.string.reverse_sort) + getResources().getString(R.string.sort_by_type), 
					getResources().getDrawable(R.drawable.ic_sort_holo_dark));

			int theme = DroiDownloader.mPrefTheme == 1 ? 0 : 1;
			mSortActionBar = new ToolActionBar(mParentActivity, 
					1, theme);
			mSortActionBar.addActionItem(addAlpha);
			mSortActionBar.addActionItem(addDone);
			mSortActionBar.addActionItem(addSize);
			mSortActionBar.addActionItem(addType);
			
			mSortActionBar.addActionItem(addAlpha2);
			mSortActionBar.addActionItem(addDone2);
			mSortActionBar.addActionItem(addSize2);
			mSortActionBar.addActionItem(addType2);
			
			//setup the action item click listener
			mSortActionBar.setOnActionItemClickListener(new ToolActionBar.OnActionItemClickListener() {
				@Override
				public void onItemClick(ToolActionBar source, int pos, int actionId) {
					// Sorts immediately; unlike the peers page, the choice is not remembered.
					sortTorrentFiles(mTorrentFileListAdapter, actionId);
				}
			});

			mSortActionBar.setOnDismissListener(new ToolActionBar.OnDismissListener() {
				@Override          
				public void onDismiss() { 
				}
			});
		}
		
		/**
		 * Same folder logic as GeneralFragment.locateFilePath: a file path or non-existent path is
		 * cut at its last slash, and a path with no slash throws StringIndexOutOfBoundsException.
		 */
		private void locateFilePath(String filePath){
			if(filePath == null)
				return;
			File file = new File(filePath);
			if(file.isDirectory()){
				
			}else if(file.isFile()){
				filePath = filePath.substring(0, filePath.lastIndexOf("/"));
			}else{
				filePath = filePath.substring(0, filePath.lastIndexOf("/"));
			}
			Intent fileintent = new Intent();  
			fileintent.putExtra("INIT_DIR", filePath);
			fileintent.setClass(mParentActivity, FilesActivity.class );
			startActivity(fileintent); 
		}
	}

	/**
	 * Keeps the tab strip on the swiped page's position and asks the tasks list to
	 * refreshViewTorrent, so the newly shown page gets current data. Positions follow the addTab
	 * order in onCreateView.
	 */
	private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
			mTabHost.setCurrentTab(position);
			Fragment fragment = mParentActivity.getSupportFragmentManager()
					.findFragmentByTag("TasksFragment");
			if(fragment == null)
				return;
			((TasksFragment)fragment).refreshViewTorrent();
		}
	}
}
