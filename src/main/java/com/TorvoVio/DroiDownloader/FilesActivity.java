/*
 * Hosts a file browser for picking torrent files, binds to the download service, and turns a
 * chosen file or magnet link into a queued download. A chosen path goes to the service through
 * tryParseTorrent, or is re-posted to mHandler until the service connects. The service reports the
 * parse result on mIaDwonloaderCbk, which forwards it to mHandler, and mHandler opens an
 * AddTorrentFragment dialog that later calls onAddTorrentDownload to queue the job. Preferences,
 * the layout mode and the running instance live in static fields that other classes read. The
 * service is bound in onResume and unbound in onDestroy, and dirty preferences are written in
 * onPause.
 */
package com.TorvoVio.DroiDownloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;
import com.TorvoVio.DroiDownloader.search.ISearchAdapter;
import com.TorvoVio.DroiDownloader.search.ISearchCallback;
import com.TorvoVio.DroiDownloader.search.SearchException;
import com.TorvoVio.DroiDownloader.search.SearchResult;
import com.TorvoVio.DroiDownloader.search.SearchSettings;
import com.TorvoVio.DroiDownloader.util.ApiFeatures;
import com.TorvoVio.DroiDownloader.util.UIUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the host for AddTorrentFragment and FileBrowserFragment, which call back into it through
 * the two implemented interfaces.
 */
public class FilesActivity extends AppCompatActivity 
implements AddTorrentFragment.OnAddDownloadTask, FileBrowserFragment.OnFileBrowseHanlder {
	
	private static final String TAG = "FilesActivity";
	
	/**
	 * Menu item ids are grouped by tens: add task, category filters, sort orders, multi-select,
	 * search, RSS, browser folder actions and app-level items.
	 */
	public final static int MENU_ADD_TASK_ID = 10;
	public final static int MENU_CATEGORY_ID = 20;
	public final static int MENU_CATEGORY_ALL_ID = 21;
	public final static int MENU_CATEGORY_DOWNLOADING_ID = 22;
	public final static int MENU_CATEGORY_SEEDING_ID = 23;
	public final static int MENU_CATEGORY_PAUSED_ID = 24;
	public final static int MENU_CATEGORY_DOWNLOADED_ID = 25;
	public final static int MENU_SORT_TASK_ID = 30;
	public final static int MENU_SORT_ALPHA_ID = 31;
	public final static int MENU_SORT_STATUS_ID = 32;
	public final static int MENU_SORT_DONE_ID = 33;
	public final static int MENU_SORT_ADDED_ID = 34;
	public final static int MENU_SORT_UPSPEED_ID = 35;
	public final static int MENU_SORT_RATIO_ID = 36;
	public final static int MENU_SORT_GTZERO_ID = 37;
	public final static int MENU_SORT_DOWNSPEED_ID = 38;
	public final static int MENU_SORT_TOTALSZIE_ID = 39;
	/**
	 * Each reversed sort id is its forward id plus 9; for example MENU_SORT_ALPHA_ID 31 becomes
	 * MENU_SORT_ALPHA_ID_R 40.
	 */
	public final static int MENU_SORT_ALPHA_ID_R = 40;
	public final static int MENU_SORT_STATUS_ID_R = 41;
	public final static int MENU_SORT_DONE_ID_R = 42;
	public final static int MENU_SORT_ADDED_ID_R = 43;
	public final static int MENU_SORT_UPSPEED_ID_R = 44;
	public final static int MENU_SORT_RATIO_ID_R = 45;
	public final static int MENU_SORT_GTZERO_ID_R = 46;
	public final static int MENU_SORT_DOWNSPEED_ID_R = 47;
	public final static int MENU_SORT_TOTALSZIE_ID_R = 48;
	public final static int MENU_TASK_MULTI_SELECT_ID = 50;
	public final static int MENU_TASK_MULTI_SELECT_ALL_ID = 51;
	public final static int MENU_TASK_MULTI_SELECT_NONE_ID = 52;
	public final static int MENU_SEARCH_ID = 60;
	public final static int MENU_SEARCH_ENGINES_ID = 62;
	public final static int MENU_SEARCH_ENGINES_MAX_ID = 78;
	public final static int MENU_SEARCH_CLEAR_HISTORY = 79;
	public final static int MENU_ADD_RSS_ID = 100;
	public final static int MENU_RSS_REFRESH_ID = 101;
	public final static int MENU_MARK_RSS_OLD_ID = 150;
	public final static int MENU_UPPER_FOLDER_ID = 201;
	public final static int MENU_SETTINGS_ID = 500;
	public final static int MENU_SHUTDOWN_ID = 501;
	public final static int MENU_HELP = 502;
	public final static int MENU_ABOUT_LIBTORRENT = 503;
	public final static int MENU_ABOUT_OPENSSL = 504;
	public final static int MENU_RATE_APP = 505;
	public final static int MENU_SHARE_APP = 506;
	public final static int MENU_FEEDBACK = 507;
	
	public final static int MENU_SORT_FILES_ID = 200;

	/**
	 * These positions must match the order of folder_list in onActivityCreated, because the
	 * navigation listener maps the selected position back to a path with them.
	 */
	private static final int INDEX_FOLDER_ROOT = 0;
	private static final int INDEX_FOLDER_MNT = 1;
	private static final int INDEX_FOLDER_SDCARD = 2;
	private static final int INDEX_FOLDER_DOWNLOAD = 3;
	private static final int INDEX_FOLDER_MUSIC = 4;
	private static final int INDEX_FOLDER_MOVIES = 5;
	
	private static final String TEMP_DIR_NAME ="aDownloaderTmp";
	
	/**
	 * Both flags are computed once in onCreate and are static, so any class can read the last
	 * computed values.
	 */
	public static boolean mIsTablet = false;
	public static boolean mIsLandscape = false;
	
	/**
	 * Assigned in onCreate; the static post helpers and the toast calls dereference it, so they
	 * need an activity to have been created first.
	 */
	private static FilesActivity mThis;
	public static FilesActivity getInstance() {
		return mThis;
	}

	ClipboardManager mClipboard = null;

	public static final int REQ_EDIT_PREFERENCE_ITEM = 204;
	
	/**
	 * True only when no INIT_DIR extra gave the start folder; only then are the browsed folder
	 * saved back as the recent open path in onPause and savePreferences.
	 */
	private boolean mRememberRecentOpenPath= false;
	
	ListView mMainIndexList= null;
	
	private FileIndexFragment mFileIndexFragment = null;
	private FileBrowserFragment mBrowserFragment = null;

	/**
	 * Raw "pref_ui_layout_key" value: 1 always gives the dual-pane layout, 3 gives it only on
	 * tablets, and any other value gives the single-pane layout.
	 */
	private int mPrefUiLayout = 3;
	/**
	 * The folder the browser fragment opens on first creation; it is resolved in onCreate from
	 * INIT_DIR, then the recent open path, then the default save path.
	 */
	private String mCurrentDir = "";
	
	/**
	 * Bundle keys shared by the messages posted to mHandler and by the service callbacks that fill
	 * them.
	 */
	public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_FILES_LIST_KEY = "MSG_FILES_LIST_KEY";
	public static String MSG_FILES_DIR_LIST_KEY = "MSG_FILES_DIR_LIST_KEY";

	
	public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_URL_KEY = "MSG_TORRENT_URL_KEY";
	public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY = "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY = "MSG_TORRENT_UPLOAD_RATE_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY = "MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY = "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY = "MSG_TORRENT_CONNECT_PEERS_KEY";
	
	public static String MSG_PROGRESS_KEY = "MSG_PROGRESS_KEY";
	public static String MSG_SORT_TYPE_KEY = "MSG_SORT_TYPE_KEY";
	public static String MSG_TOTAL_SECTIONS_KEY = "MSG_TOTAL_SECTIONS_KEY";
	
	/**
	 * Message codes for mHandler; only MSG_POST_PARSE_TORRENT_REQ and
	 * REPORT_MSG_PARSE_TORRENT_READY have cases in handleMessage.
	 */
	public final static int MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG = 8;
	public final static int MSG_DOWNLOAD_TORRENT_SUCCEED = 9;
	public final static int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;
	public final static int MSG_SAVE_SORT_TYPE_IN_THREAD = 11;
	public final static int MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY = 12;

	public final static int MSG_NETWORK_STATUS_CHANGED = 7;

	public final static int MSG_POST_PARSE_TORRENT_REQ = 6;
	
	public final static int REPORT_MSG_DOWNLOAD_ERROR = 2;
	public final static int REPORT_MSG_DOWNLOAD_PROGRESS = 3;
	public final static int REPORT_MSG_DOWNLOAD_FINISHED = 4;
	public final static int REPORT_MSG_PARSE_TORRENT_READY = 5;

	public final static int MSG_POST_SET_DETAILS_TORRENT = 16;

	public final static int MSG_POST_SWITCH_VIEW = 17;
	public final static int MSG_POST_VIEW_TASK_DETAILS = 18;

	
	/**
	 * Registered with the service once it connects. Most methods have empty bodies; only
	 * onParseTorrentReady and onMagnetLinkReady act. Parse results go through mHandler, so the
	 * dialog is built on the thread that created the handler.
	 */
	private IaDownloaderCbk mIaDwonloaderCbk =  new IaDownloaderCbk.Stub() {
		@Override
		public void onTorrentTrackerStatus(String arg0, String arg1, int arg2,
				int arg3, int arg4, int arg5, long arg6)
				throws RemoteException {
									
		}

		@Override
		public void onDownloadProcess(String arg0, String arg1, String arg2,
				String arg3, int arg4, long arg5, long arg6, float arg7,
				int arg8, int arg9, int arg10, int arg11, float arg12,
				int arg13, int arg14, float arg15, int arg16)
				throws RemoteException {
		}
		
		@Override
		public void onReportTorrentInfo(String arg0, String arg1, String arg2,
				long arg3, int arg4, int arg5, String arg6, String arg7,
				String arg8, String[] arg9, long[] arg10, String[] arg11,
				int[] arg12) throws RemoteException {
									
		}
		
		@Override
		public void onTorrentPeersStatus(String arg0, int arg1, String arg2,
				String arg3, int arg4, int arg5, String arg6, int arg7, int arg8)
				throws RemoteException {
									
		}
		
		@Override
		public void onTorrentPiecesStatus(String arg0, int arg1, int arg2,
				int arg3, byte[] arg4) throws RemoteException {
									
		}
		
		@Override
		public void onUpdateDownloadProcessFinished() throws RemoteException {
			
		}
		
		@Override
		public void onParseTorrentReady(String torrent_path, String torrent_id, 
				String torrent_name, String torrent_desc, String[] file_names, long[] file_sizes) 
						throws RemoteException {
			// Balances the setProgressBar(true) made by tryParseTorrent when the service accepted
			// the parse.
			setProgressBar(false);
			// Rejects results with no torrent id. A result whose path is not a magnet link must
			// also carry at least one file name, because magnet links may arrive without a file
			// list. Example: path "magnet:?xt=..." with null file_names passes, while "a.torrent"
			// with an empty array is refused.
			if(torrent_id == null || torrent_id.length() == 0
					|| (!torrent_path.startsWith("magnet:") && (file_names == null || file_names.length == 0))) {
				Toast.makeText(mThis, getString(R.string.not_torrent_format), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Falls back to the id so the dialog always has a title to show.
			if(torrent_name == null || torrent_name.length() == 0) {
				torrent_name = torrent_id;
			}

			if(!torrent_path.startsWith("magnet:")) {
				for(int t = 0; t < file_names.length; t++){
				}
			}
			
			// Every field is copied into a Bundle so that REPORT_MSG_PARSE_TORRENT_READY can
			// rebuild the dialog arguments on the handler's thread.
			Bundle msgData = new Bundle();
			msgData.putString(MSG_TORRENT_ID_KEY, torrent_id);
			msgData.putString(MSG_TORRENT_NAME_KEY, torrent_name);
			msgData.putString(MSG_TORRENT_PATH_KEY, torrent_path);
			msgData.putString(MSG_TORRENT_DESC_KEY, torrent_desc);
			msgData.putStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY, file_names);
			msgData.putLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY, file_sizes);
			
			Message msg = new Message();
			msg.what = REPORT_MSG_PARSE_TORRENT_READY;
			msg.setData(msgData);
			mHandler.sendMessage(msg);				
		}
		
		@Override
		public void onDownloadError(String arg0, String arg1, boolean arg2) throws RemoteException {
			
		}
		
		@Override
		public void onDownloadFinished(String arg0, String arg1, String arg2,
				long arg3, String arg4, String arg5, boolean arg6)
				throws RemoteException {
			
		}
		
		@Override
		public void onShutdownBusy()
				throws RemoteException {
			
		}

		@Override
		public void onTorrentFilesProcess(String arg0, String arg1, int arg2,
				long arg3, long arg4, int arg5) throws RemoteException {
		}
		
		@Override
		public void onAlert(long arg0, int arg1, String arg2, String arg3) throws RemoteException {
		}


		@Override
		public void onTorrentPeersStatusEx(String arg0, int[] arg1,
				String[] arg2, String[] arg3, int[] arg4, int[] arg5,
				long[] arg6, long[] arg7, int[] arg8, String[] arg9,
				int[] arg10, int[] arg11) throws RemoteException {
		}

		
		@Override
		public void onTorrentTrackerStatusEx(String arg0, String[] arg1,
				int[] arg2, int[] arg3, int[] arg4, int[] arg5, long[] arg6)
				throws RemoteException {
		}
		

		
		@Override
		public void onTorrentFilesProcessEx(String arg0, String[] arg1,
				int[] arg2, long[] arg3, long[] arg4, int[] arg5)
				throws RemoteException {
		}
				
		@Override
		public void onReportRssFeedSettings(List<RssFeedSettings> arg0)
				throws RemoteException {
			
		}

		@Override
		public void onLoadIpFilterProgress(int arg0, int arg1) throws RemoteException {

		}

		@Override
		public void onDownloadPausedOnConditions(int arg0, String arg1)
				throws RemoteException {
		
		}

		@Override
		public void onMagnetLinkReady(String magnetLink, String subject, String text)
				throws RemoteException {

			// Builds a plain-text share intent from the subject and text the service supplies.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, text);

			// Wrapped because startActivity throws when no activity can handle the chooser; the
			// user then sees a toast instead of a crash.
			try {
				startActivity(Intent.createChooser(
						intent, getResources().getString(R.string.share_magnet_link)));
			} catch(Exception e) {
				Toast.makeText(mThis, "No handler", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every service call in
	 * this class checks it first.
	 */
	private IaDownloaderService mService = null;
	DroidDownloaderServiceConnection mServiceConnect = new DroidDownloaderServiceConnection();
	
	// 1 = folder index list beside the browser, 2 = browser only
	public static int mFinalUiLayout = 2;
	
	/**
	 * Static so other components can read the paths. loadPreferences fills them, and only the
	 * default download path is forced to end with "/".
	 */
	public static String mPrefDefaultDownloadPath = "";
	public static String mPrefRecentDownloadPath = "";
	public static String mPrefRecentOpenPath = "";
	
	/**
	 * Values of "pref_ui_theme_key", each mapped to an AppCompat style in onCreate and
	 * loadPreferences; any other value keeps the plain Theme_AppCompat chosen first in onCreate.
	 */
	public static final int THEME_DEFAULT = 1;
	public static final int THEME_LIGHT = 2;
	public static final int THEME_DARK_LIGHT = 3;
	public static int mPrefTheme = 1;
	public static String mPrefSelectFilter = "";
	
	/**
	 * Count of outstanding progress requests. setProgressBar shows the spinner on every increment
	 * and hides it only when the count drops to zero or below.
	 */
	private int mTipRefCount = 0;
	
	/**
	 * Created as a field, so it uses the looper of the thread that builds the activity. Both the
	 * service callback and the delayed self-posts use it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Handles a request to parse a path. If the service is bound, the path is parsed at
			// once. If not, AddTorrentByFile posts the same request again after 500 ms, so the
			// request is retried every half second until mService is set. Example: if the service
			// connects 1.2 s after the first post, the third retry does the parse.
			case MSG_POST_PARSE_TORRENT_REQ: {
				Bundle data = msg.getData();
				String torrent_path = data.getString(MSG_TORRENT_PATH_KEY);
				String torrent_url = data.getString(MSG_TORRENT_URL_KEY);
				String torrent_name = data.getString(MSG_TORRENT_NAME_KEY);
				
				if(torrent_path != null && torrent_path.length() > 0) {
					if(mService != null)
						tryParseTorrent(torrent_path);
					else
						AddTorrentByFile(torrent_path);
				}
				else if(torrent_url != null && torrent_url.length() > 0) {
					// nothing is done with URLs here
				}
			}
			break;
			// Shows the add-torrent dialog for a parse result that the service callback forwarded.
			case REPORT_MSG_PARSE_TORRENT_READY: {
				setProgressBar(false);
				
				// With no instance set yet, the same data is re-posted so the dialog is tried
				// again on a later message.
				if(mThis == null) {
					Message resend_msg = new Message();
					resend_msg.what = REPORT_MSG_PARSE_TORRENT_READY;
					resend_msg.setData(msg.getData());
					mHandler.sendMessage(resend_msg);
				}
				else {
					Bundle data = msg.getData();
					String torrent_path = data.getString(MSG_TORRENT_PATH_KEY);
					String torrent_id = data.getString(MSG_TORRENT_ID_KEY);
					String torrent_name = data.getString(MSG_TORRENT_NAME_KEY);
					String torrent_desc = data.getString(MSG_TORRENT_DESC_KEY);
					String[] file_names = data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
					long[] file_sizes = data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);
			
					// The dialog opens for a magnet link that has no file list, or for any result
					// that carries file sizes. A result matching neither branch is dropped without
					// feedback.
					if(torrent_id != null) {
						if(torrent_path.startsWith("magnet:") && file_names == null) {
							// DialogFragment.show() will take care of adding the fragment
						    // in a transaction.  We also want to remove any currently showing
						    // dialog, so make our own transaction and take care of that here.
						    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						    Fragment prev = getSupportFragmentManager().findFragmentByTag("AddTorrentFragment");
						    if (prev != null) {
						        ft.remove(prev);
						    }
						    ft.addToBackStack(null);

						    // Create and show the dialog.
						    AddTorrentFragment frag = AddTorrentFragment.newInstance();
						    frag.initArguments(torrent_id, torrent_path, torrent_name, torrent_desc, file_names, file_sizes);
						    
						    // DialogFragment.show commits a transaction, which throws
						    // IllegalStateException after the activity has saved its state. The
						    // exception is swallowed, so in that case no dialog appears.
						    try {
						    	// Show the fragment (ignore the return value).
								frag.show(ft, "AddTorrentFragment");
						    } catch(IllegalStateException e) {
						    	
						    }						    
						}
						else if(file_sizes != null) {
							// DialogFragment.show() will take care of adding the fragment
						    // in a transaction.  We also want to remove any currently showing
						    // dialog, so make our own transaction and take care of that here.
						    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						    Fragment prev = getSupportFragmentManager().findFragmentByTag("AddTorrentFragment");
						    if (prev != null) {
						        ft.remove(prev);
						    }
						    ft.addToBackStack(null);

						    // Create and show the dialog.
						    AddTorrentFragment frag = AddTorrentFragment.newInstance();
						    frag.initArguments(torrent_id, torrent_path, torrent_name, torrent_desc, file_names, file_sizes);
						    
						    try {
						    	// Show the fragment (ignore the return value).
								frag.show(ft, "AddTorrentFragment");
						    } catch(IllegalStateException e) {
						    	
						    }
						}
					}
				}
			}
			break;
		}
	}
	};
	
	private boolean mPrefEnableSearchProxy = false;
	private String mPrefProxyHost = null;
	private int mPrefProxyPort = 0;
	private int mPrefProxyType = 1;
	private String mPrefProxyUser = null;
	private String mPrefProxyPass = null;
	private String mPrefSearchEngine = "site_kickasstorrents";
	private int mPrefMaxSearchNum = 100;
	
	/**
	 * Built during field initialisation, so it uses mPrefMaxSearchNum's initial value of 100.
	 */
	private SearchSettings mSearchSettings = new SearchSettings(mPrefMaxSearchNum, true);
	/**
	 * Reads every stored preference into fields, fills in and saves missing download paths, and
	 * applies the theme. If the service is already bound, it is also told to reload its
	 * preferences.
	 */
	private void loadPreferences() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Stored as a string; a value that is not numeric makes Integer.valueOf throw
		// NumberFormatException.
		mPrefUiLayout = Integer.valueOf(sharedPref.getString("pref_ui_layout_key", "3"));
		
		mPrefDefaultDownloadPath = sharedPref.getString("pref_default_download_path_key", "");
		// An empty stored path is replaced with the app's default save path and written back at
		// once, so later launches find a value.
		if(mPrefDefaultDownloadPath.length() == 0) {
			mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath(FilesActivity.this);
			SharedPreferences.Editor edit = sharedPref.edit();
			edit.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
			edit.commit();
		}
		// Appends a separator so callers can concatenate file names; for example
		// "/sdcard/Download" becomes "/sdcard/Download/".
		if(!mPrefDefaultDownloadPath.endsWith("/")) {
			mPrefDefaultDownloadPath = mPrefDefaultDownloadPath + "/";
		}
		
		// Same fallback as the default path, but no trailing "/" is added here.
		mPrefRecentDownloadPath = sharedPref.getString("pref_recent_download_path_key", "");
		if(mPrefRecentDownloadPath.length() == 0) {
			mPrefRecentDownloadPath = MyUtils.getDefaultSavePath(FilesActivity.this);
			SharedPreferences.Editor edit = sharedPref.edit();
			edit.putString("pref_recent_download_path_key", mPrefRecentDownloadPath);
			edit.commit();
			
		}

		mPrefRecentOpenPath = sharedPref.getString("pref_recent_open_path_key", "");
		
		// Re-reads the theme that onCreate already applied; when called from onCreate the style is
		// set before setContentView.
		mPrefTheme = Integer.valueOf(sharedPref.getString("pref_ui_theme_key", "1"));
		if(mPrefTheme == THEME_DEFAULT) 
			setTheme(R.style.Theme_AppCompat);
		else if(mPrefTheme == THEME_LIGHT)
			setTheme(R.style.Theme_AppCompat_Light);
		else if(mPrefTheme == THEME_DARK_LIGHT)
			setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
		
		// Keeps the service's settings in step whenever preferences are reloaded while it is
		// bound.
		if(mService != null) {
			try {
				mService.reloadPreferences();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		// Comma-separated file extensions; the default is used when the key is absent.
		mPrefSelectFilter = sharedPref.getString("pref_select_filter_key",
				"htm,html,mht,url,txt,doc,jpg,png,bmp,nfo,db");
	}
	
	
	public static final int MSG_RSS_ITEMS_RETRIEVED = 13;
	public static final int MSG_RSS_ITEMS_RETRIEVE_ERROR = 14;
	public static final int MSG_AUTO_ADD_TORRENT = 15;
	
	private ISearchAdapter mCurrentSearchAdapter = null;
	private ArrayList<SearchResult> mCurrentSearchResults = null;
	private boolean mBusySearching  = false;
	
	/**
	 * Receives search outcomes. Both paths clear mBusySearching and release one progress-bar
	 * count.
	 */
	private ISearchCallback mISearchCallback = new ISearchCallback() {
		@Override
		public void onResultsRetrieved(ISearchAdapter adapter, List<SearchResult> results) {
			// The cast requires the adapter to return an ArrayList; any other List type throws
			// ClassCastException here.
			mCurrentSearchResults = (ArrayList<SearchResult>) results;
			
			// The search fragment is looked up by tag each time, so results are kept in
			// mCurrentSearchResults even when no fragment is attached.
			SearchFragment search_fragment = getActiveSearchFragment();
			if(search_fragment != null)
				search_fragment.updateSearchResults(mCurrentSearchResults);
			mBusySearching = false;
			setProgressBar(false);
		}
		
		@Override
		public void onSearchError(ISearchAdapter adapter, SearchException e) {
			mBusySearching = false;
			setProgressBar(false);
			if(e != null)
			    Toast.makeText(mThis, e.toString() + "\n" + getString(R.string.try_switch_search_engine),
				Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(mThis, "Unkown search error!\n" + getString(R.string.try_switch_search_engine),
				Toast.LENGTH_SHORT).show();
		}
	};
		
	/**
	 * Does nothing until the browser fragment exists; otherwise the fragment reloads the listing
	 * for dir_path.
	 */
	private void SwitchToFolder(String dir_path) {
		if(mBrowserFragment != null)
			mBrowserFragment.refreshFilesViewInThread(dir_path);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is read and set before super.onCreate and setContentView, because a theme
		// applied after the views are inflated would not style them.
		mPrefTheme = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("pref_ui_theme_key", "1"));

		int theme_res = R.style.Theme_AppCompat;
		if(mPrefTheme == THEME_DEFAULT) 
			theme_res = R.style.Theme_AppCompat;
		else if(mPrefTheme == THEME_LIGHT) {
			theme_res = R.style.Theme_AppCompat_Light;
		}
		else if(mPrefTheme == THEME_DARK_LIGHT) {
			theme_res = R.style.Theme_AppCompat_Light_DarkActionBar;
		}

		// Applied only on API 12 and above.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
			forceOverFlowMenu();
		this.setTheme(theme_res);

		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// Published before the fragments and callbacks that use it are created.
		mThis = this;
		mIsTablet = UIUtils.isTablet(getResources());
		ApiFeatures.getInstance();
		WindowManager winManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display display = winManager.getDefaultDisplay(); 
		
		// On tablets, rotations 0 and 180 count as landscape; phones invert that result. Example:
		// a phone at ROTATION_90 first gets false, then true after the negation.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
			int display_rot = display.getRotation();
			mIsLandscape = (display_rot == Surface.ROTATION_0 || display_rot == Surface.ROTATION_180);
			if(!mIsTablet)
				mIsLandscape = !mIsLandscape;
		}
		
		loadPreferences();

		// On recreation, the saved mode wins over the preference, so the restored fragments match
		// the layout they were saved in.
		if(savedInstanceState != null) {
			mFinalUiLayout = savedInstanceState.getInt("mFinalUiLayout");
		}
		else {			
			// preference: 1 = dual pane, 3 = dual pane on tablets only
			if(mPrefUiLayout == 1 ||
					(mPrefUiLayout == 3 && mIsTablet)) {
				mFinalUiLayout = 1;
			} else {
				mFinalUiLayout = 2;
			}
		}

		setContentView(R.layout.index_browser_fragment);

		// Check whether we're recreating a previously destroyed instance
		if (savedInstanceState == null && getIntent() != null) {
			mCurrentDir = getIntent().getStringExtra("INIT_DIR");
		} 
		
		// Fallback order is INIT_DIR, then the recent open path, then the default save path. Only
		// this branch enables saving the recent open path.
		if(mCurrentDir == null || mCurrentDir.length() == 0) {
			// browse folder
			mRememberRecentOpenPath = true;
			
			mCurrentDir = mPrefRecentOpenPath;
			if(mCurrentDir == null || mCurrentDir.length() == 0) {
				mCurrentDir = MyUtils.getDefaultSavePath(this);
			}
		}
		
		// Not a framework callback here; it is called directly to add or restore the fragments
		// once the content view exists.
		onActivityCreated(savedInstanceState);

		mClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		
		if(!mIsTablet) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setSupportProgressBarIndeterminateVisibility(false);
		
		// Runs the same intent checks that onNewIntent uses for later intents.
		handleIntent(getIntent(), savedInstanceState);
	}

	
	/**
	 * Uses reflection to set ViewConfiguration's static sHasPermanentMenuKey to false, so the
	 * action bar shows an overflow button even on devices with a menu key. If the field is absent
	 * or inaccessible, the exception is ignored and nothing changes.
	 */
	private void forceOverFlowMenu() {
	    try {
	        ViewConfiguration config = ViewConfiguration.get(this);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        if(menuKeyField != null) {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch (Exception ex) {
	        // Ignore
	    }
	}
	
	/**
	 * setIntent makes later getIntent calls return the new intent rather than the launch intent.
	 */
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent, null);
	}
	
	private boolean isLaunchedFromHistory(Intent intent) {
		return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
	}

	
	/**
	 * Returns early for null intents and for relaunches from recent history; no other handling
	 * follows these checks.
	 */
	private void handleIntent(Intent intent, Bundle savedInstanceState) {
		if (intent == null) {
			return;
		}
		if(isLaunchedFromHistory(intent)) {
			return;
		}
	}
	
	/**
	 * Creates or restores the fragments for the chosen layout mode. Mode 1 adds the folder index
	 * fragment; mode 2 hides that container and uses action-bar list navigation instead. The
	 * browser fragment is set up in both modes.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		if(mFinalUiLayout == 1) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			if (savedInstanceState != null) {
				// Restores the instance saved under the same key in onSaveInstanceState instead of
				// creating a duplicate.
				mFileIndexFragment = (FileIndexFragment) getSupportFragmentManager().getFragment(savedInstanceState, "FileIndexFragment");
				ft.show(mFileIndexFragment);
			} else {
				mFileIndexFragment = FileIndexFragment.newInstance(this);
				ft.add(R.id.browse_index_list, mFileIndexFragment, "FileIndexFragment");
			}	
			
			ft.commit();
		}
		else {
			// The index container may be absent from the inflated layout, hence the null check
			// before hiding it.
			FrameLayout dual_pane_flag = (FrameLayout)findViewById(R.id.browse_index_list);
			if(dual_pane_flag != null) {
				dual_pane_flag.setVisibility(View.GONE);
			}
			
			ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener() {
				 
				// The first selection callback is ignored, so the initial position reported after
				// the callbacks are set does not move the browser away from mCurrentDir.
				private boolean native_first_call = true;
				 
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					if (native_first_call) { 
						native_first_call = false;
						return true;
					}
					
					if(itemPosition == INDEX_FOLDER_ROOT) {
						SwitchToFolder("/");
					}
					else if(itemPosition == INDEX_FOLDER_MNT) {
						SwitchToFolder("/mnt");
					}
					else if(itemPosition == INDEX_FOLDER_SDCARD) {
						SwitchToFolder(MyUtils.getExternalDir(false));
					}
					else if(itemPosition == INDEX_FOLDER_DOWNLOAD) {
						SwitchToFolder(MyUtils.getExternalDir(true) + "Download");
					}
					else if(itemPosition == INDEX_FOLDER_MUSIC) {
						SwitchToFolder(MyUtils.getExternalDir(true) + "Music");
					}
					else if(itemPosition == INDEX_FOLDER_MOVIES) {
						SwitchToFolder(MyUtils.getExternalDir(true) + "Movies");
					}
					return true;
				}
			};
			 
			
			// Entries must stay in INDEX_FOLDER_* order, since the listener maps positions to
			// paths through those constants.
			String[] folder_list = {
					"/",
					"/mnt",
					MyUtils.getExternalDir(false),
					MyUtils.getExternalDir(true) + "Download",
					MyUtils.getExternalDir(true) + "Music",
					MyUtils.getExternalDir(true) + "Movies"
			};
			 
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					mThis, 
					R.layout.support_simple_spinner_dropdown_item,
					folder_list);
			
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			getSupportActionBar().setListNavigationCallbacks(arrayAdapter, navigationListener);
		}
		
		// The browser fragment is restored by key after recreation, or created on mCurrentDir and
		// added to browse_main_layout on first start.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if (savedInstanceState != null) {
			mBrowserFragment = (FileBrowserFragment) getSupportFragmentManager().getFragment(savedInstanceState, "FileBrowserFragment");
			ft.show(mBrowserFragment);
		} else {
			mBrowserFragment = FileBrowserFragment.newInstance(mCurrentDir);
			ft.add(R.id.browse_main_layout, mBrowserFragment, "FileBrowserFragment");
		}
		
		ft.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Binding on every resume re-establishes the service after an unbind or disconnect;
		// bind2DownloadService skips the bind while mService is set.
		bind2DownloadService();
	}
	
	@Override
	protected void onPause() {
		// Records the browsed folder as the recent open path only when it differs, then marks
		// preferences dirty so savePreferences writes it.
		if(mRememberRecentOpenPath && mBrowserFragment != null) {
			if(mPrefRecentOpenPath != null && !mPrefRecentOpenPath.equals(mBrowserFragment.getCurrentFolder())) {
				mPrefRecentOpenPath = mBrowserFragment.getCurrentFolder();
				mNeedSavePreferences = true;
			}
		}
		savePreferences();
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the callback before unbinding, so the service stops calling into a destroyed
		// activity.
		unbindDownloadService();
		super.onDestroy();
	}
	
	/**
	 * Back moves the browser up one folder when it can; otherwise onKeyDown passes the key on and
	 * the activity handles Back as usual.
	 */
	private boolean handleBackkey() {
		if(mBrowserFragment != null) {
			if(mBrowserFragment.handleUpperFolder(true))
				return true;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(handleBackkey()) {
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * The keys written here are the ones onCreate and onActivityCreated read back; a fragment that
	 * was never created is not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Save the user's current state
	    
	    outState.putInt("mFinalUiLayout", mFinalUiLayout);

		if (mFileIndexFragment != null)
			getSupportFragmentManager().putFragment(outState, "FileIndexFragment", mFileIndexFragment);
		
		if (mBrowserFragment != null)
			getSupportFragmentManager().putFragment(outState, "FileBrowserFragment", mBrowserFragment);		
	}

	
	/**
	 * Callbacks flow only after this registration, which happens on connection.
	 */
	private void registerServiceCbk() {
		if(mService != null) {
			try {
				mService.registerCallback(mIaDwonloaderCbk);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class DroidDownloaderServiceConnection implements ServiceConnection{
 		@Override
		public void onServiceConnected(ComponentName name, IBinder srv) {
			// Converts the binder, then registers the callback right away so parse results can
			// arrive.
			mService = IaDownloaderService.Stub.asInterface(srv);
			registerServiceCbk();
		}
 
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
 		}
 	}
	
	
	/**
	 * startService keeps the service running beyond this binding; bindService then delivers the
	 * binder to mServiceConnect. Nothing is done while mService is already set. The method always
	 * returns true.
	 */
	public boolean bind2DownloadService() {
		if (mService == null) { 
			Intent intent = new Intent();
			intent.setClassName("com.TorvoVio.DroiDownloader", "com.TorvoVio.DroiDownloader.DroiDownloaderService");
			startService(intent);
			bindService(intent, mServiceConnect,
					Context.BIND_AUTO_CREATE);
		}
		return true;
	}

	/**
	 * unbindService throws IllegalArgumentException when the connection is not bound; that is
	 * caught and printed, and the method still returns true.
	 */
	public boolean unbindDownloadService() {
		try {
			if (mService != null) { 
				try {
					mService.unregisterCallback(mIaDwonloaderCbk);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				unbindService(mServiceConnect);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Example: two parses start, so the count goes 1, then 2. The first result brings it to 1 and
	 * the spinner stays; the second brings it to 0 and the spinner hides.
	 */
	protected void setProgressBar(boolean isShown) {
		if(isShown) {
			mTipRefCount++;
			setSupportProgressBarIndeterminateVisibility(true);
		}
		else {
			mTipRefCount--;
			if(mTipRefCount <= 0) {
				setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	/**
	 * A negative return, or a RemoteException that leaves ret at -1, starts no spinner. The result
	 * itself arrives later through onParseTorrentReady.
	 */
	private void tryParseTorrent(String file_path) {
		if(mService != null) {
			int ret = -1;
			try {
				ret = mService.parseTorrent(file_path);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if(ret >= 0) {
				setProgressBar(true);
			}
		}
		else {
			 Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Magnet links use the same path key as files, because the MSG_POST_PARSE_TORRENT_REQ case
	 * parses any non-empty path. The 500 ms delay gives the service time to connect.
	 */
	private void AddTorrentByMagnetUrl(String magnet_url) {
		Bundle msgData = new Bundle();
		msgData.putString(MSG_TORRENT_PATH_KEY, magnet_url);
		Message msg = new Message();
		msg.what = MSG_POST_PARSE_TORRENT_REQ;
		msg.setData(msgData);
		mHandler.sendMessageDelayed(msg, 500);
	}
	
	private void AddTorrentByFile(String file_path) {
		Bundle msgData = new Bundle();
		msgData.putString(MSG_TORRENT_PATH_KEY, file_path);
		Message msg = new Message();
		msg.what = MSG_POST_PARSE_TORRENT_REQ;
		msg.setData(msgData);
		mHandler.sendMessageDelayed(msg, 500);
	}
	
	/**
	 * Returns null when no fragment has the "SearchFragment" tag; the cast assumes that tag
	 * belongs to a SearchFragment.
	 */
	private SearchFragment getActiveSearchFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("SearchFragment");
		if(fragment == null)
			return null;
		return (SearchFragment)fragment;
	}

	/**
	 * Answers false when the service is unbound, throws, or returns a negative code.
	 */
	private boolean isTorrentFile(String fname) {
		if(mService != null) {
			int ret = -1;
			try {
				ret = mService.IsTorrentFile(fname);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if(ret >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Dirty flag set by onSetRecentDownloadFolder and onPause and cleared by savePreferences, so
	 * unchanged preferences are not rewritten.
	 */
	private boolean mNeedSavePreferences = false;
	/**
	 * Static entry point that posts through the current instance's handler, so mThis must already
	 * be set.
	 */
	public static void postShowDownloadTorrentFailToast(String err_str) {
		Bundle msgData = new Bundle();
		msgData.putString(MSG_TORRENT_DESC_KEY, err_str);
		
		Message msg = new Message();
		msg.what = MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG;
		msg.setData(msgData);
		mThis.mHandler.sendMessage(msg);
	}
	
	public static void postShowDownloadTorrentSucceed() {
		Message msg = new Message();
		msg.what = MSG_DOWNLOAD_TORRENT_SUCCEED;
		mThis.mHandler.sendMessage(msg);
	}
	
	/**
	 * The save path is stored under the name key of the bundle.
	 */
	private void postAutoAddTorrentTask(String torrent_path, String save_path) {
		Bundle msgData = new Bundle();
		msgData.putString(MSG_TORRENT_PATH_KEY, torrent_path);
		msgData.putString(MSG_TORRENT_NAME_KEY, save_path);
		Message msg = new Message();
		msg.what = MSG_AUTO_ADD_TORRENT;
		msg.setData(msgData);
		mHandler.sendMessage(msg);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
	    switch (item.getItemId()) {
		    // Respond to the action bar's Up/Home button
		    case android.R.id.home:
		    	finish();
		        ret = true;
		        break;
		    default:
		    	ret = false;
		    	break;
	    }
	    
	   return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
	/**
	 * Writes the recent download path, plus the recent open path when that path is being
	 * remembered, and then clears the dirty flag; nothing is written when the flag is clear.
	 */
	private void savePreferences() {
		if(!mNeedSavePreferences)
			return;
		
		mNeedSavePreferences = false;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mThis);
		SharedPreferences.Editor editor = settings.edit();
	
		editor.putString("pref_recent_download_path_key", mPrefRecentDownloadPath);
		editor.commit();
		
		if(mRememberRecentOpenPath) {
			editor.putString("pref_recent_open_path_key", mPrefRecentOpenPath);
			editor.commit();	
		}
	}
	
	/**
	 * Answers false to the file browser's query about showing its own browse options.
	 */
	@Override
	public boolean shouldShowBrowseOptionMenus() {
		return false;
	}


	/**
	 * Queues the chosen torrent on the service with the selected path and priorities. The
	 * confirmation toast appears only for a non-negative state, and nothing happens while the
	 * service is unbound.
	 */
	@Override
	public void onAddTorrentDownload(String torrent_id,
			String download_path, String new_torrent_path, int[] priorities, String mPrefTag) {
		if(!checkDownloadConditions(true)) {
			return;
		}

		if(mService != null) { 
			try {
				int state = mService.queueTorrentDownload(torrent_id, download_path, 
						new_torrent_path, priorities, mPrefTag);
				if(state >= 0) {
					Toast.makeText(mThis, getString(R.string.download_is_queued), Toast.LENGTH_SHORT).show();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	
	@Override
	public String onGetRecentDownloadFolder() {
		return mPrefRecentDownloadPath;
	}

	/**
	 * Only marks the change; the value reaches storage on the next savePreferences, which onPause
	 * calls.
	 */
	@Override
	public void onSetRecentDownloadFolder(String path) {
		mPrefRecentDownloadPath = path;
		mNeedSavePreferences = true;
		
	}
	
	/**
	 * Returns the value normalised in loadPreferences, which ends with "/".
	 */
	@Override
	public String getDefaultDownloadFolder() {
		return mPrefDefaultDownloadPath;
	}
	
	
	@Override
	public void onAddHttpDownload(String url, String filename, String cookie) {
		
		
	}

	/**
	 * Files picked in the browser go straight to the service parse; if the service is unbound, the
	 * user gets a toast.
	 */
	@Override
	public void onOpenTorrentFile(String filePath) {
		tryParseTorrent(filePath);
	}
	
	
	/**
	 * Always returns true, so onAddTorrentDownload proceeds whenever the service is bound;
	 * showAlert has no effect.
	 */
	private boolean checkDownloadConditions(boolean showAlert) {		
		return true;
	}	
}
