/*
 * Runs the torrent search screen. onCreate picks a theme and a one- or two-pane layout from shared
 * preferences, loads search engines from the local database, and sends each query either to an RSS
 * search adapter, whose callback fills the result list, or to a web URL shown in the search
 * fragment. A chosen result goes to a worker thread that downloads the .torrent file into a
 * temporary folder and asks the bound download service whether it is a torrent; the service's
 * parse callback then posts a message so mHandler opens an add-torrent dialog on the main thread,
 * and magnet links skip the download. Engines can be imported from a URL or a local file, read
 * first as length-prefixed serialized records and otherwise as XML, and they can be exported as
 * XML. The current engine, the busy flag, the spinner counter and the dirty-preferences flag are
 * shared by all these paths. The static mThis set in onCreate must exist before the static posting
 * helpers or the worker threads run.
 */
package com.TorvoVio.DroiDownloader;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.util.Xml;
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

import com.TorvoVio.DroiDownloader.mydb.EngineDbItem;
import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;
import com.TorvoVio.DroiDownloader.search.ISearchAdapter;
import com.TorvoVio.DroiDownloader.search.ISearchCallback;
import com.TorvoVio.DroiDownloader.search.RssFeedSearch.RssFeedSearchAdapter;
import com.TorvoVio.DroiDownloader.search.SearchEngine;
import com.TorvoVio.DroiDownloader.search.SearchException;
import com.TorvoVio.DroiDownloader.search.SearchResult;
import com.TorvoVio.DroiDownloader.search.SearchSettings;
import com.TorvoVio.DroiDownloader.uictrls.ProgressDialogFragment;
import com.TorvoVio.DroiDownloader.util.ApiFeatures;
import com.TorvoVio.DroiDownloader.util.UIUtils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/*
 * This is the main activity of Search
 */

public class SearchActivity extends AppCompatActivity implements SearchFragment.OnSearchResultHanlder, SearchIndexFragment.OnSwitchSearchEngine,
		AddTorrentFragment.OnAddDownloadTask, AddEngineFragment.GetEngineParameters,	InputImportUrlFragment.ImportEngines {

	private static final String TAG = "SearchActivity";
	private static final String TEMP_DIR_NAME = "aDownloaderTmp";
	/**
	 * Static handle to the most recently created instance, set in onCreate and read by
	 * getInstance, the static post helpers and the worker threads; it is null before the first
	 * onCreate, so none of those may run earlier.
	 */
	private static SearchActivity mThis = null;
	public static SearchActivity getInstance()
	{
		return mThis;
	}
	ClipboardManager mClipboard = null;

	// 菜单
	public static final int MENU_SEARCH_ID = 60;
	public static final int MENU_SEARCH_FIND_MAGNETLINK_ID = 61;
	public static final int MENU_SEARCH_ENGINES_ID = 62;
	public static final int MENU_SEARCH_ENGINES_MAX_ID = 78;
	public static final int MENU_SEARCH_SORT = 79;
	public static final int MENU_SEARCH_SORT_BY_NAME = 80;
	public static final int MENU_SEARCH_SORT_BY_SIZE = 81;
	public static final int MENU_SEARCH_SORT_BY_SEEDER = 82;
	public static final int MENU_SEARCH_SORT_BY_DATE = 83;
	public static final int MENU_SEARCH_SORT_BY_NAME_R = 84;
	public static final int MENU_SEARCH_SORT_BY_SIZE_R = 85;
	public static final int MENU_SEARCH_SORT_BY_SEEDER_R = 86;
	public static final int MENU_SEARCH_SORT_BY_DATE_R = 87;
	public static final int MENU_SEARCH_CLEAR_HISTORY = 90;
	public static final int MENU_ADD_ENGINE_ID = 100;
	public static final int MENU_EDIT_ENGINE_ID = 101;
	public static final int MENU_EXPORT_ENGINE_ID = 102;
	public static final int MENU_IMPORT_ENGINE_ID = 103;
	public static final int REQ_EDIT_PREFERENCE_ITEM = 204;

	// Theme风格
	public static final int THEME_DEFAULT = 1;
	public static final int THEME_LIGHT = 2;
	public static final int THEME_DARK_LIGHT = 3;

	// 一般变量:
	public static boolean mEnableLogging = true;	
	public static boolean mIsTablet;		//是否TABLET
	public static boolean mIsLandscape;  //是否水平模式
	/**
	 * Value 1 adds SearchIndexFragment as a side pane where engines are picked; value 2 hides that
	 * pane and offers engines as an action bar drop-down list. It is stored in the instance state
	 * so a recreated activity keeps the same layout.
	 */
	public static int mFinalUiLayout = 2;  //最终所采用的布局(单、双UI)
	ListView mMainIndexList = null;
	private SearchIndexFragment mSearchIndexFragment = null;
	private SearchFragment mSearchFragment = null;
	private List<SearchResult>		mCurrentResults = null;	
	
	//引擎
	private	int						mPrefUiLayout = 3;  //单、双UI配置
	/**
	 * Loaded from the database in loadPreferences and replaced after defaults are added, an engine
	 * is edited or engines are imported; positions in this list are the positions the drop-down
	 * and the side pane report, so onSwitchSearchEngine indexes straight into it.
	 */
	private ArrayList<EngineDbItem> mEngineList = null;
	
	public static int mPrefTheme = 1; //Theme风格: 1深色；2浅色；3混合
	/**
	 * Pre-filled into the import dialog and persisted under LastImportEngineUrl by savePreferences
	 * once an import from it has produced engines.
	 */
	public String mLastImportEngineUrl = "";
	/**
	 * Holds the URL or path of an import while it runs; importEnginesFromFile moves it into
	 * mLastImportEngineUrl on success and sets it to null on failure.
	 */
	public String mInProgressImportEngineUrl = "";
	
	public static	String	mPrefDefaultDownloadPath = "";  //默认的保存TORRENT和下载的文件的路径
	public static	String	mPrefRecentDownloadPath = "";  //最近活动目录
	public static String	mPrefSelectFilter = "";
	/**
	 * Created once, lazily, by initEngineListView in the drop-down layout and reused whenever the
	 * drop-down is rebuilt.
	 */
	ActionBar.OnNavigationListener mListNavigateionListener = null;
	
	//IaDownloaderService
	private IaDownloaderCbk mIaDwonloaderCbk = new IaDownloaderCbk.Stub() {
		
		// Only onMagnetLinkReady and onParseTorrentReady do any work in this callback stub; the
		// rest are empty. The stub is registered with the service as soon as it connects and
		// unregistered in unbindDownloadService.
		@Override
		public void onLoadIpFilterProgress(int arg0, int arg1) throws RemoteException {
		}
		
		@Override
		public void onReportRssFeedSettings(List<RssFeedSettings> rssFeedSettings)
				throws RemoteException {
		}
		
		@Override
		public void onMagnetLinkReady(String arg0, String arg1, String arg2)
				throws RemoteException {
			
			// Offers the magnet link through a share chooser, with arg1 as subject and arg2 as
			// body text; if starting the chooser throws, for example because no activity can take
			// it, a toast is shown instead.
			try
			{
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, arg1);
				sendIntent.putExtra(Intent.EXTRA_TEXT, arg2);
				
				startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_magnet_link)));
			}
			catch (Exception e)
			{
				Toast.makeText(mThis, "No handler", Toast.LENGTH_LONG).show();
			}
			
		}
		
		@Override
		public void onDownloadProcess(String arg0, String arg1, String arg2, String arg3,
				int arg4, long arg5, long arg6, float arg7, int arg8, int arg9, int arg10, int arg11, float arg12, int arg13, int arg14, float arg15, int arg16) throws RemoteException {
			
		}
		
		@Override
		public void onParseTorrentReady(String url, String title, String des, String magnet, String[] filesName, long[] filesSize)
				throws RemoteException {
			// Balances the setProgressBar(true) that tryParseTorrent made when the service
			// accepted the parse request.
			setProgressBar(false); 
			
			// A result is refused when it has no title, or when a non-magnet source came back with
			// no file list; for example a magnet URI with an empty file array passes, while a
			// local .torrent path with zero files is refused.
			if (title == null || title.length() ==0
					|| ( !url.startsWith("magnet:") && (filesName == null || filesName.length==0) ))
			{
				Toast.makeText(mThis, getString(R.string.not_torrent_format), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// An empty description falls back to the already checked title, so the dialog gets a
			// non-empty name.
			if (des == null || des.length() == 0)
				des = title;
			
			if (!url.startsWith("magnet:"))
			{
				for (int i=0; i < filesName.length; i++)
				{
				}
			}
			
			// The title is stored under MSG_TORRENT_ID_KEY, the description under
			// MSG_TORRENT_NAME_KEY and the magnet link under MSG_TORRENT_DESC_KEY; the handler
			// reads them back by the same keys, so a change on one side needs the same change on
			// the other.
			Bundle data = new Bundle();
			data.putString(MSG_TORRENT_ID_KEY, title);
			data.putString(MSG_TORRENT_NAME_KEY, des);
			data.putString(MSG_TORRENT_PATH_KEY, url);
			data.putString(MSG_TORRENT_DESC_KEY, magnet);
			
			data.putStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY, filesName);
			data.putLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY, filesSize);
			
			// The dialog work is handed to mHandler so it runs on the handler's thread rather than
			// on whichever thread delivers this callback.
			Message message = new Message();
			message.what = REPORT_MSG_PARSE_TORRENT_READY;
			message.setData(data);
			mHandler.sendMessage(message);
		}
		
		@Override
		public void onUpdateDownloadProcessFinished() throws RemoteException {
		}
				
		@Override
		public void onAlert(long arg0, int arg1, String arg2, String arg3)
				throws RemoteException {
		}
		
		@Override
		public void onShutdownBusy() throws RemoteException {
		}

		@Override
		public void onDownloadPausedOnConditions(int reason, String file_hash)
				throws RemoteException {
		}

		@Override
		public void onDownloadError(String file, String message, boolean removed)
				throws RemoteException {
		}

		@Override
		public void onReportTorrentInfo(String title, String comment,
				String created_by, long piece_size, int npieces, int nfiles,
				String infohash, String filename, String ti_name,
				String[] file_name, long[] file_size, String[] file_path,
				int[] file_progress) throws RemoteException {
		}

		@Override
		public void onDownloadFinished(String title, String file_save_path,
				String file_name, long file_size, String file_hash,
				String message, boolean valid) throws RemoteException {
		}

		@Override
		public void onTorrentFilesProcess(String title, String message,
				int percentage, long processed, long total, int remaining)
				throws RemoteException {
		}
		
		@Override
		public void onTorrentFilesProcessEx(String title, String[] messages,
				int[] percentages, long[] processeds, long[] totals,
				int[] remainings) throws RemoteException {
		}

		@Override
		public void onTorrentTrackerStatus(String title, String trackerUrl,
				int finished, int total, int current, int targe, long reamining)
				throws RemoteException {
		}

		@Override
		public void onTorrentTrackerStatusEx(String title,
				String[] trackerUrls, int[] finishes, int[] totals,
				int[] currents, int[] targets, long[] reamains)
				throws RemoteException {
		}

	    @Override
		public void onTorrentPeersStatus(String title, int progress, String ip,
				String message, int percentage, int oldPercentage,
				String client, int totalUp, int totalDown)
				throws RemoteException {
		}
	    
	    @Override
		public void onTorrentPeersStatusEx(String title, int[] progresses,
				String[] ips, String[] clients, int[] countries, int[] flags,
				long[] reamaining, long[] targets, int[] indexes,
				String[] messages, int[] states, int[] percentages)
				throws RemoteException {
		}
	    
		@Override
		public void onTorrentPiecesStatus(String title, int num, int total,
				int index, byte[] piece) throws RemoteException {
		}		    
	};
	
	private IaDownloaderService mService = null;
	/**
	 * On connect the raw binder is wrapped in the AIDL proxy and the callback stub is registered
	 * at once; on disconnect mService is cleared, after which tryParseTorrent shows a cannot-start
	 * toast, isTorrentFile returns false and parse requests keep being re-posted.
	 */
	private class DroidDownloaderServiceConnection implements ServiceConnection 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService ) 
		{
			SearchActivity.this.mService = IaDownloaderService.Stub.asInterface(boundService);
			SearchActivity.this.registerServiceCbk();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) 
		{
			SearchActivity.this.mService = null;
		}
	}
	DroidDownloaderServiceConnection mServiceConnect = new DroidDownloaderServiceConnection();
	/**
	 * Reference count behind the title-bar spinner; see setProgressBar.
	 */
	private int mTipRefCount = 0; //指示等待窗口
	
	//下载服务报告的消息
	public static final int REPORT_MSG_DOWNLOAD_ERROR = 2;
	public static final int REPORT_MSG_DOWNLOAD_PROGRESS = 3;
	public static final int REPORT_MSG_DOWNLOAD_FINISHED = 4;
	public static final int REPORT_MSG_PARSE_TORRENT_READY = 5;
	//接收线程处理的消息
	public static final int MSG_NETWORK_STATUS_CHANGED = 7;
	public static final int MSG_POST_PARSE_TORRENT_REQ = 6;
	public static final int MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG = 8;
	public static final int MSG_DOWNLOAD_TORRENT_SUCCEED = 9; 
	public static final int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10; 
	public static final int MSG_SAVE_SORT_TYPE_IN_THREAD = 11;
	public static final int MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY = 12;
	public static final int MSG_RSS_ITEMS_RETRIEVED = 13;
    public static final int MSG_RSS_ITEMS_RETRIEVE_ERROR = 14;
	public static final int MSG_AUTO_ADD_TORRENT = 15; 
	public static final int MSG_POST_SET_DETAILS_TORRENT = 16;
	public static final int MSG_POST_SWITCH_VIEW = 17;
	public static final int MSG_POST_VIEW_TASK_DETAILS = 18;
	public static final int MSG_POST_INIT_ENGINES = 19; 
	//处理线程和下载线程报告的数据
	public static String MSG_TORRENT_URL_KEY = "MSG_TORRENT_URL_KEY";
	public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_TOTAL_SECTIONS_KEY = "MSG_TOTAL_SECTIONS_KEY"; 
	
	public static String MSG_SORT_TYPE_KEY = "MSG_SORT_TYPE_KEY";
	public static String MSG_FILES_LIST_KEY = "MSG_FILES_LIST_KEY"; 
	public static String MSG_FILES_DIR_LIST_KEY = "MSG_FILES_DIR_LIST_KEY";
	public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";	
	public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY"; 
	public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY = "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY = "MSG_TORRENT_UPLOAD_RATE_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY = "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_PROGRESS_KEY = "MSG_PROGRESS_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY = "MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY = "MSG_TORRENT_TOTAL_PEERS_KEY";

	/**
	 * Created without a Looper argument while the activity is being constructed on the main
	 * thread, so it binds to the main looper; worker threads and service callbacks post here
	 * whenever they need to touch the UI.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Sent after every engine download and, in prompting mode, after every torrent item
			// whether it succeeded or not, so this case is what closes the progress dialog; an
			// IllegalStateException from a fragment manager that already saved its state is
			// swallowed.
			case MSG_DOWNLOAD_TORRENT_SUCCEED: {
				try {
					// 不管如何都删除UI
					ProgressDialogFragment.removeProgressDialog(mThis);
				} catch (final IllegalStateException e) {
				}
			}
			break;

			case MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG: {
				// A non-empty detail is appended after a colon, so "Invalid URL!" yields the
				// cannot-download text followed by ":Invalid URL!"; a null or empty detail shows
				// the bare text.
				final String msgStr = msg.getData().getString(MSG_TORRENT_DESC_KEY);
				if (msgStr != null && msgStr.length() > 0)
					Toast.makeText(mThis, 
							mThis.getString(R.string.cannot_download_torrent) + ":" + msgStr, Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(mThis, 
							 mThis.getString(R.string.cannot_download_torrent), Toast.LENGTH_SHORT).show();
			}
			break;

			
			case MSG_POST_PARSE_TORRENT_REQ: {
				final Bundle data = msg.getData();
				// Re-posting through AddTorrentByFile delays the same request by 500 ms, so while
				// the service is unbound the request comes back every half second with no retry
				// limit; a null or empty path is dropped.
				final String torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
				if (torrentPath != null && torrentPath.length() > 0) {
					// 服务未连接时稍后重试
					if (mService != null)
						tryParseTorrent(torrentPath);
					else
						AddTorrentByFile(torrentPath);
				}
			}
			break;
			
			case MSG_POST_INIT_ENGINES: {
				// Runs initEngineListView on the main thread after importEnginesFromFile, which
				// may have run on the engine download thread.
				SearchActivity.getInstance().initEngineListView();
			}
			break;
			
			case REPORT_MSG_PARSE_TORRENT_READY: {
				setProgressBar(false);

				// 窗口尚未就绪时重新投递消息
				if (SearchActivity.mThis == null) {
					// The copy is sent with no delay and no limit, so it keeps cycling until mThis
					// is set.
					final Message msgSend = new Message();
					msgSend.what = REPORT_MSG_PARSE_TORRENT_READY;
					msgSend.setData(msg.getData());
					mHandler.sendMessage(msgSend);
					return;
				}

				//收到消息后进行UI处理
				final Bundle data = msg.getData();
				// Because of the key mapping in onParseTorrentReady, desc here holds the
				// description and title holds the magnet link.
				final String torrentPath = data.getString(MSG_TORRENT_PATH_KEY);
				final String torrentId = data.getString(MSG_TORRENT_ID_KEY);
				final String desc = data.getString(MSG_TORRENT_NAME_KEY);
				final String title = data.getString(MSG_TORRENT_DESC_KEY);
				final String[] filesName = data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
				final long[] filesSize = data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);

				// 没有种子ID则不处理
				if (torrentId == null)
					return;

				//增加UI来显示Torrent的属性
				if (torrentPath.startsWith("magnet:") && filesName == null) {
					{
						// A magnet link that arrives with no file list opens the dialog with null
						// names and sizes; any other result opens it only when a size array is
						// present, so a result with names but no sizes shows nothing. Any dialog
						// already open under the same tag is removed first, so at most one is
						// shown.
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						Fragment prev = getSupportFragmentManager().findFragmentByTag("AddTorrentFragment");
						if (prev != null) {
							transaction.remove(prev);
						}
						transaction.addToBackStack(null);
						
						// Create and show the dialog.
						AddTorrentFragment newFragment = AddTorrentFragment.newInstance();
						newFragment.initArguments(torrentId, torrentPath, desc, title, filesName, filesSize);
						// show throws IllegalStateException when called after the activity saved
						// its state; it is swallowed, so the dialog is then simply not shown.
						try {
							newFragment.show(transaction, "AddTorrentFragment");
						} catch (IllegalStateException e) {
						}
					}
				} else if (filesSize != null) {
					{
						// Builds the same dialog as the magnet branch, here for parsed .torrent
						// files.
						FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
						Fragment prev = getSupportFragmentManager().findFragmentByTag("AddTorrentFragment");
						if (prev != null) {
							transaction.remove(prev);
						}
						transaction.addToBackStack(null);
						
						// Create and show the dialog.
						AddTorrentFragment newFragment = AddTorrentFragment.newInstance();
						newFragment.initArguments(torrentId, torrentPath, desc, title, filesName, filesSize);
						try {
							newFragment.show(transaction, "AddTorrentFragment");
						} catch (IllegalStateException e) {
						}
					}
				}
			}
			break;
			
			default:
				break;
			}
		}
	};
	
	//Search 变量
	private boolean	mPrefEnableSearchProxy = false;
	/**
	 * Proxy settings read by loadPreferences; they feed mSearchSettings for searches and are also
	 * applied to each torrent download while the proxy is enabled.
	 */
	private String	mPrefProxyHost = null;
	private int		mPrefProxyPort = 0;
	private int		mPrefProxyType = 1;
	private String	mPrefProxyUser = null;
	private String	mPrefProxyPass = null;
	private int		mPrefMaxSearchNum = 100;
	/**
	 * Built at construction with the initial limit of 100, so later changes to mPrefMaxSearchNum
	 * would not reach it. This one instance is passed to every adapter built in loadPreferences
	 * and onSwitchSearchEngine, so proxy changes made in loadPreferences reach all of them.
	 */
	private SearchSettings				mSearchSettings = new SearchSettings(mPrefMaxSearchNum, true);
	/**
	 * Replaced together with mCurrentSearchAdapter, which is built around it, in both
	 * loadPreferences and onSwitchSearchEngine.
	 */
	private SearchEngine				mCurrentSite = null; //当前的引擎
	private ISearchAdapter  			mCurrentSearchAdapter  = null;
	private ArrayList<SearchResult>		mCurrentSearchResults;
	/**
	 * True while an RSS search or a web page load is running; DoSearch and onSwitchSearchEngine
	 * refuse to start while it is set.
	 */
	private boolean mBusySearching = false;
	
	/**
	 * Results and errors from the RSS adapter arrive here; the list is cast to ArrayList, so the
	 * adapter must deliver one.
	 */
	private ISearchCallback mISearchCallback = new ISearchCallback() {
		@Override
		public void onResultsRetrieved(ISearchAdapter adapter, List<SearchResult> entries) {
			mCurrentSearchResults = (ArrayList<SearchResult>) entries; //缓存
			
			// When no fragment carries the SearchFragment tag, the results stay only in the cached
			// field.
			SearchFragment searchFragment = getActiveSearchFragment();	
			if(searchFragment != null) {
				searchFragment.updateSearchResults(mCurrentSearchResults);
			}
			
			// Clearing the busy flag and the spinner after delivery lets the next search start.
			mBusySearching = false;
			setProgressBar(false);
		}

		@Override
		public void onSearchError(ISearchAdapter adapter, SearchException e) {
			mBusySearching = false;
			setProgressBar(false);
			
			// The exception text is shown with a hint to switch engine; a null exception gets a
			// generic message.
			if (e != null) {
				Toast.makeText(mThis, e.toString() + "\n" + getString(R.string.try_switch_search_engine),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mThis, "Unkown search error!" + "\n" + getString(R.string.try_switch_search_engine),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	//临时变量
	private String mLastSearchKeyWords = "";
	/**
	 * These thread fields allow one engine download and one torrent download at a time; a new
	 * request while the previous thread is alive returns at once, with no message.
	 */
	private Thread mDownloadEngineThread = null;
	private Thread mDownloadTorrentThread = null;
	
	// Fragment
	private InputImportUrlFragment  mInputImportUrlFragment = null;

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 		
	{
		// Theme selection has to finish before super.onCreate and setContentView, since views that
		// are already inflated keep their old theme.
		boolean isHoneycombMr1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
		// Integer.valueOf throws NumberFormatException if the stored value is not a number; values
		// other than 1, 2 and 3 keep Theme_AppCompat.
		mPrefTheme = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_ui_theme_key", "1"));
		int finalThemeId = R.style.Theme_AppCompat;
		if (mPrefTheme == 1) {
			finalThemeId = R.style.Theme_AppCompat;
		} else if (mPrefTheme == 2) {
			finalThemeId = R.style.Theme_AppCompat_Light;
		} else if (mPrefTheme == 3) {
			finalThemeId = R.style.Theme_AppCompat_Light_DarkActionBar;
		}
		
		// The overflow-menu reflection runs on API 12 and above.
		if (isHoneycombMr1)
			forceOverFlowMenu();
		
		// requestWindowFeature on the next step must also come before any content is added to the
		// window.
		this.setTheme(finalThemeId);
		
		// 启用标题栏进度指示
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		// mThis is set before loadPreferences because promptAddEngine, reached from there when no
		// engines exist, builds its dialog on mThis.
		mThis = this;
		
		mIsTablet = UIUtils.isTablet(this.getResources());
		
		ApiFeatures.getInstance();
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getRotation exists from API 8. On tablets rotation 0 or 180 counts as landscape; on
		// other devices the result is inverted, so rotation 90 or 270 counts there. Below API 8
		// the flag keeps its previous value.
		if (Build.VERSION.SDK_INT >= 8) {
			int rotation = display.getRotation();
			mIsLandscape = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
			if (!mIsTablet)
				mIsLandscape = !mIsLandscape;
		}
		
		// Loads the layout preference, paths, proxy, engines and the current engine; with no
		// engines it adds the defaults and opens the add-engine prompt, leaving mCurrentSite null.
		loadPreferences();
		
		// Saved state wins, so a recreated activity keeps its layout. Otherwise layout preference
		// 1, or preference 3 on a tablet, gives 1, and anything else gives 2; for example
		// preference 3 on a phone gives 2.
		if (savedInstanceState != null) {
			mFinalUiLayout = savedInstanceState.getInt("mFinalUiLayout");
		}
		else {
			// 1: 单UI; 2: 双UI; 3: 自动
			mFinalUiLayout = (mPrefUiLayout == 1 || (mPrefUiLayout == 3 && mIsTablet)) ? 1 : 2;
		}

		// The layout supplies the search_index_list and search_main_layout containers used below.
		setContentView(R.layout.index_search_fragment);
		
		//加入引擎页面，如果处于大屏模式
		if (mFinalUiLayout == 1) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// After recreation the fragment manager has already restored the fragments, so the
			// saved references are fetched and shown instead of adding new ones, which would
			// duplicate them.
			if (savedInstanceState != null) {
				mSearchIndexFragment = (SearchIndexFragment) getSupportFragmentManager().getFragment(savedInstanceState, "SearchIndexFragment");
				transaction.show(mSearchIndexFragment);
			}
			else {
				mSearchIndexFragment = SearchIndexFragment.newInstance(this);
				transaction.add(R.id.search_index_list, mSearchIndexFragment, "SearchIndexFragment");
			}
			
			transaction.commit();
		}
		else {
			// In layout 2 the side-pane container is hidden; the null check covers layouts that
			// lack it.
			FrameLayout fl = (FrameLayout)findViewById(R.id.search_index_list);
			if (fl != null)
				fl.setVisibility(View.GONE);
		}
		
		//加入搜索页面
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (savedInstanceState != null) {
				mSearchFragment = (SearchFragment) getSupportFragmentManager().getFragment(savedInstanceState, "SearchFragment");
				transaction.show(mSearchFragment);
			}
			else {
				// A new result fragment starts with the default save path and whatever
				// mCurrentResults holds.
				mSearchFragment = SearchFragment.newInstance(MyUtils.getDefaultSavePath(this));
				mSearchFragment.updateSearchResults(mCurrentResults);
				transaction.add(R.id.search_main_layout, mSearchFragment, "SearchFragment");
			}
			
			transaction.commit();
		}
		
		mClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		
		if (savedInstanceState != null) {
			mLastSearchKeyWords = savedInstanceState.getString("mLastSearchKeyWords");
		}

		// Runs after both fragments exist, since layout 1 calls into mSearchIndexFragment and
		// layout 2 may switch engine and start a search through mSearchFragment.
		initEngineListView();
		
		if (!mIsTablet)
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getSupportActionBar().setHomeButtonEnabled(true);
		setSupportProgressBarIndeterminateVisibility(false);
		// Passing the saved state lets handleIntent skip re-running a search when the activity is
		// recreated.
		handleIntent(getIntent(), savedInstanceState);
	}

	// 强制显示溢出菜单
	private void forceOverFlowMenu()
	{
	    // Sets the private static sHasPermanentMenuKey of ViewConfiguration to false so the action
	    // bar shows an overflow button even on devices with a hardware menu key. The field is
	    // static, so the instance passed to setBoolean is ignored, and any failure, such as the
	    // field not existing, is swallowed.
	    try {
	        ViewConfiguration config     = ViewConfiguration.get(this);
	        Field             menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	        
	        if(menuKeyField != null) 
	        {
	            menuKeyField.setAccessible(true);
	            menuKeyField.setBoolean(config, false);
	        }
	    } catch(Exception ex) {
	        // Ignore
	    }
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Stored so later getIntent calls see the new intent; passing a null saved state lets its
		// query run.
		setIntent(intent);
		handleIntent(intent, null);
	}

	private boolean isLaunchedFromHistory(Intent intent) {
		// A relaunch from the recent-apps list replays the original intent, and this check keeps
		// it from repeating the old search.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			return true;
		}
		return false;
	}
	
	private void handleIntent(Intent intent, Bundle savedInstanceState) {
		// A search runs only for a fresh intent: not null, not launched from history and not part
		// of a recreation.
		if (intent == null) {
			return;
		}
		if (isLaunchedFromHistory(intent)) {
			return;
		}
		if (savedInstanceState != null) {
			return;
		}

		String lastSearchKey = null;
		String action = intent.getAction();
		if (action != null && Intent.ACTION_SEARCH.equals(action)) {
			lastSearchKey = intent.getStringExtra(SearchManager.QUERY);
			// Mode 1 equals SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES; the authority
			// and mode must match the provider's own configuration, and onClearHistory uses the
			// same pair.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, "com.TorvoVio.DroiDownloader.search.SearchHistoryProvider", 1);
			suggestions.saveRecentQuery(lastSearchKey, null);
			
			DoSearch(lastSearchKey);
		} else {
			// Other callers pass the keyword in the extra named SEARCH_KEYWORKD, spelled exactly
			// as here; without it the system search box opens.
			String keyword = intent.getStringExtra("SEARCH_KEYWORKD");
			if (keyword != null && keyword.length() > 0) {
				//assume this is a keyword	
				DoSearch(keyword);
			} else {
				onSearchRequested();
			}
		}
	}

	private void promptAddEngine()
	{
		//没有搜索引擎时，提示是否输入
		AddDefaultEngines();
		// The default engines are inserted before the dialog appears, so even after Cancel the
		// engine list is no longer empty.
		AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
		builder.setTitle(getString(R.string.search_engine));
		builder.setMessage(getString(R.string.add_search_engine) + "\r\n" + getString(R.string.default_engines_added));

		builder.setPositiveButton(R.string.import_engines, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showSelectImportFileFragment();
			}
		});
		
		builder.setNeutralButton(R.string.add_manually, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showEditSearchEngineFragment(null);
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();		
	}
	
	/**
	 * Rebuilds the engine chooser for the current layout and keeps the current engine selected,
	 * falling back to the first entry when its key is not in the list.
	 */
	private void initEngineListView() {
		if (mFinalUiLayout == 1) {
			//大屏模式
			int lastEngineId = -1;
			// Example: with three engines and mCurrentSite matching the third key, lastEngineId is
			// 2; with no match it is 0; with a null or empty list it stays -1.
			if (mEngineList != null && mEngineList.size() > 0) {
				for (int i = 0; i < mEngineList.size(); i++) {
					if (mCurrentSite != null && mCurrentSite._key.equals(mEngineList.get(i)._key)) {
						lastEngineId = i;
						break;
					}
				}
			
				if (lastEngineId == -1)
					lastEngineId = 0; //default
			}
			
			mSearchIndexFragment.initEnginesListView(mEngineList, lastEngineId);
			
		} else {
			//小屏模式 
			if (mListNavigateionListener == null) {
				// 忽略设置列表导航时的第一次回调
				mListNavigateionListener = new ActionBar.OnNavigationListener() {
					// The flag lives in the listener, which is created once, so only the first
					// selection after the first setListNavigationCallbacks is ignored; that call
					// fires a selection by itself, and the engine is switched explicitly below.
					private boolean native_first_call = true;
					public boolean onNavigationItemSelected(int position, long itemId) {
						if (native_first_call) {
							native_first_call = false;
							return true;
						} else {
							onSwitchSearchEngine(position);
							return false;
						}
					}
				};	
			}

			// With no engines the drop-down is left unset and no engine is switched.
			if (mEngineList != null && mEngineList.size() > 0) {
				//定义ListView展示
				String[] arrays = new String[mEngineList.size()];
				int finalindex = -1;
				for (int i = 0; i < mEngineList.size(); i++) {
					arrays[i] = mEngineList.get(i)._name;
					if (mCurrentSite != null && finalindex == -1 && mCurrentSite._key.equals(mEngineList.get(i)._key)) {
						finalindex = i;
					}
				}
			
				ArrayAdapter<String> tempAdapter = new ArrayAdapter<String>(mThis, 
						R.layout.support_simple_spinner_dropdown_item, arrays);
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				getSupportActionBar().setListNavigationCallbacks(tempAdapter, mListNavigateionListener);
				if (finalindex == -1)
					finalindex = 0;
				// finalindex follows the same rule as the side-pane case: the first entry whose
				// key matches the current engine, else 0.
				getSupportActionBar().setSelectedNavigationItem(finalindex);
				
				// preferences does not know about search engine, we must initialize search engine explicitly.
				onSwitchSearchEngine(finalindex);								
			}
		}
	}

	/**
	 * Called from onCreate before the layout is built; it reads every preference this screen uses
	 * and chooses the starting engine.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPrefUiLayout = Integer.valueOf(prefs.getString("pref_ui_layout_key", "3"));

		mPrefDefaultDownloadPath = prefs.getString("pref_default_download_path_key", "");
		// An empty path is replaced by the default save path and written back before the slash is
		// added, so the stored value gets no slash; a default of /sdcard/dl is stored as is and
		// kept in memory as /sdcard/dl/.
		if (mPrefDefaultDownloadPath.length() == 0) {
			mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath(this);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
			editor.commit();
		}				
		if (!mPrefDefaultDownloadPath.endsWith("/")) {
			mPrefDefaultDownloadPath += "/";
		}
		
		mPrefRecentDownloadPath = prefs.getString("pref_recent_download_path_key", "");
		if (mPrefRecentDownloadPath.length() == 0) {
			mPrefRecentDownloadPath = MyUtils.getDefaultSavePath(this);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pref_recent_download_path_key", mPrefRecentDownloadPath);
			editor.commit();
		}
		
		mLastImportEngineUrl = prefs.getString("LastImportEngineUrl", "");
		
		//Theme风格
		mPrefTheme = Integer.valueOf(prefs.getString("pref_ui_theme_key", "1"));
		if (mPrefTheme == 1) {
			this.setTheme(R.style.Theme_AppCompat);
		} else if (mPrefTheme == 2) {
			this.setTheme(R.style.Theme_AppCompat_Light);
		} else if (mPrefTheme == 3) {
			this.setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
		}
		
		
		// The default key "0" is used when no engine was saved; if no engine has that key, the
		// first engine is chosen below.
		String lastEngineKey = prefs.getString("pref_current_site_key", "0");
		mPrefEnableSearchProxy = prefs.getBoolean("pref_search_use_proxy_key", false);
		mPrefProxyHost = prefs.getString("pref_proxy_host_key", "");
		mPrefProxyPort = Integer.valueOf(prefs.getString("pref_proxy_port_key", "0"));
		mPrefProxyType = Integer.valueOf(prefs.getString("pref_proxy_type_key", "1"));
		mPrefProxyUser = prefs.getString("pref_proxy_user_key", "");
		mPrefProxyPass = prefs.getString("pref_proxy_pass_key", "");
		
		// When the proxy is off, the shared settings are reset with a null host and credentials
		// and a zero port and type.
		if (mSearchSettings != null) {
			if (mPrefEnableSearchProxy) {
				mSearchSettings.setProxy(mPrefProxyHost, mPrefProxyPort, mPrefProxyType, mPrefProxyUser, mPrefProxyPass);
			} else {
				mSearchSettings.setProxy(null, 0, 0, null, null);
			}

		}
		
		//load engines
		if (mEngineList == null) {
			// The database is read here only while the list is null, so editEngineDone fetches it
			// directly instead. If open fails the list stays null.
			MyDbAdapter dbAdapter = new MyDbAdapter(this);
			if (dbAdapter.open()) {
				mEngineList = dbAdapter.fetchEngines();
				dbAdapter.close();
			}
		}
		
		// Returning here leaves mCurrentSite and the adapter null until onSwitchSearchEngine sets
		// them.
		if (mEngineList == null || mEngineList.size() == 0) {
			promptAddEngine();
			return;
		}
		
		// Example: a saved key "7" with engines keyed "3" and "5" matches nothing, so index 0 is
		// used. The site and adapter are built only when no engine is current yet.
		if (mCurrentSite == null) {
			int currentEngineIdx = -1;
			if (mEngineList.size() > 0) {
				for (int i = 0; i < mEngineList.size(); i++) {
					if (mEngineList.get(i)._key.equals(lastEngineKey)) {
						currentEngineIdx = i;
						break;
					}
				}
			}	
			
			if (currentEngineIdx < 0) //not found use the first
				currentEngineIdx = 0;
			
			mCurrentSite = new SearchEngine(mEngineList.get(currentEngineIdx));
			mCurrentSearchAdapter = new RssFeedSearchAdapter(mISearchCallback, mCurrentSite, mSearchSettings);
		}
	}
	
	/**
	 * Inserts two web engines whose search links carry a %s slot, then reloads the whole list from
	 * the database.
	 */
	private void AddDefaultEngines() {
		MyDbAdapter dbAdapter = new MyDbAdapter(this);
		if (dbAdapter.open()) {
			dbAdapter.createEngineItem("Google", "http://google.com/search?q=%s+torrent", 0, "", "", "", "", "", "", "");
			dbAdapter.createEngineItem("Bing", "http://bing.com/search?q=%s+torrent", 0, "", "", "", "", "", "", "");
		}
		mEngineList = dbAdapter.fetchEngines();
		dbAdapter.close();
	}
		
	@Override
	protected void onResume() {
		// Binding happens on each resume; bind2DownloadService does nothing while a service is
		// already connected.
		super.onResume();
		bind2DownloadService();
	}

	@Override
	protected void onPause() {
		// Writes only when something has marked the preferences dirty.
		savePreferences();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Matches the bind made in onResume; unbindDownloadService copes with a connection that
		// was never bound.
		unbindDownloadService();
		super.onDestroy();		
	}
	
	private boolean handleBackkey() {
		// The back key goes to the search fragment first, which lets its web view step back
		// through page history; the activity handles the key only when the fragment declines.
		return mSearchFragment != null && mSearchFragment.handleReturnKey(); // let webview handle back to web page history.
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (handleBackkey())
				return true;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The layout, last keywords and fragment references are stored for onCreate to restore.
		bundle.putInt("mFinalUiLayout", mFinalUiLayout);
		bundle.putString("mLastSearchKeyWords", mLastSearchKeyWords);
		if (mSearchIndexFragment != null)
			getSupportFragmentManager().putFragment(bundle, "SearchIndexFragment", mSearchIndexFragment);		
		if (mSearchFragment != null)
			getSupportFragmentManager().putFragment(bundle, "SearchFragment", mSearchFragment);
	}

	//回调接口
	private void registerServiceCbk()
	{
		// A RemoteException while registering is only printed.
		if (mService != null)
		{
			try {
				mService.registerCallback(mIaDwonloaderCbk);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	//bind to Download Core
	public boolean bind2DownloadService() 
	{
		// Starting the service before binding keeps it running after this activity unbinds, and
		// BIND_AUTO_CREATE creates it if needed; the explicit class name targets the service in
		// this package. The method returns true in every case, and the connection arrives later
		// through mServiceConnect.
		if(mService == null)
		{
			Intent intent = new Intent();
			intent.setClassName("com.TorvoVio.DroiDownloader","com.TorvoVio.DroiDownloader.DroiDownloaderService");
			startService(intent);
			bindService(intent, mServiceConnect,  BIND_AUTO_CREATE);	
		}
		return true;
	}
	
	public boolean unbindDownloadService() 
	{
		// unbindService throws IllegalArgumentException for a connection that is not bound, which
		// is caught; a RemoteException while unregistering is printed and the unbind still
		// happens.
		try
		{
			if(mService != null)
			{
				try
				{
					mService.unregisterCallback(mIaDwonloaderCbk);
				} 
				catch (RemoteException e) 
				{
					e.printStackTrace();
				}
				unbindService(mServiceConnect);
			}
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		return true;
	}

	protected void setProgressBar(boolean visible)
	{
		// Each true raises the count and shows the spinner; each false lowers it and hides the
		// spinner once it reaches zero or less. Example: two requests raise it to 2, the first
		// completion leaves 1 with the spinner visible, and the second brings it to 0 and hides
		// it.
		if(visible)
		{
			mTipRefCount ++;
			setSupportProgressBarIndeterminateVisibility(true);
		}
		else
		{
			mTipRefCount --;
			if(mTipRefCount <= 0)
			{
				setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	//Parse Torrent详细信息
	private void tryParseTorrent(String url) 
	{
		// The service returns a negative value to refuse, and a RemoteException also leaves -1;
		// zero or more shows the spinner, which onParseTorrentReady lowers again.
		if(mService != null)
		{
			int truefalse = -1; 
			try 
			{
				truefalse = mService.parseTorrent(url);
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
			if(truefalse < 0)
			{
				
			}
			else
			{
				setProgressBar(true);
			}
		}
		else
		{
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
		}
	}	

	//通过MagnetUrl加入下载
	private void AddTorrentByMagnetUrl(String magnetUrl) 
	{
		// This and AddTorrentByFile post the same parse request 500 ms later; the handler parses
		// it if the service is bound and otherwise re-posts it.
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TORRENT_PATH_KEY, magnetUrl);
		
		Message msg = new Message();
		msg.what = MSG_POST_PARSE_TORRENT_REQ;
		msg.setData(bundle);
		mHandler.sendMessageDelayed(msg, 500);
	}	

	//从TORRENT文件加入下载
	private void AddTorrentByFile(String filePath) 
	{
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TORRENT_PATH_KEY, filePath);
		
		Message msg = new Message();
		msg.what = MSG_POST_PARSE_TORRENT_REQ;
		msg.setData(bundle);
		mHandler.sendMessageDelayed(msg, 500);
	}	
	
	private void PostInitEngines() {
		// Posted with zero delay so the rebuild runs on the main thread even when the caller is a
		// worker thread.
		Message msg = new Message();
		msg.what = MSG_POST_INIT_ENGINES;
		mHandler.sendMessageDelayed(msg, 0);
	}
	
	private SearchFragment getActiveSearchFragment() {
		// Looks the fragment up by tag rather than using mSearchFragment, and returns null when
		// none is attached.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("SearchFragment");
		if (prev == null)
			return null;
		
		SearchFragment searchFragment = (SearchFragment)prev;
		return searchFragment;
	}
	
	private void DoSearch(String searchkey) {
		// Checks run in order: engines present, no search running, an engine selected. RSS engines
		// (_isRss 1) search through the adapter and finish in mISearchCallback; other engines load
		// a URL built from the keywords into the web view, whose load status drives the busy flag
		// through onWebLoadingStatus.
		if (mEngineList == null || mEngineList.size() == 0) {
			promptAddEngine();
			return;
		}
		
		if (mBusySearching) {
			Toast.makeText(mThis, getString(R.string.searching_busy), Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (mCurrentSite == null || mCurrentSearchAdapter == null) {
			Toast.makeText(mThis, getString(R.string.no_search_engines), Toast.LENGTH_SHORT).show();
			return;
		}

		if (mCurrentSite._isRss == 1) {
			mSearchFragment.swithMainView(true);
			mBusySearching = true;
			setProgressBar(true);
			mLastSearchKeyWords = searchkey;
			// The keywords are stored before the search starts so that switching engine can run
			// them again.
			mCurrentSearchAdapter.search(searchkey, 1);
		} else {
			mSearchFragment.swithMainView(false);
			mLastSearchKeyWords = searchkey;
			mSearchFragment.startWebNavigation(mCurrentSearchAdapter.buildWebUrlFromSearch(mLastSearchKeyWords));
		}
	}
	
	//Check是否为TORRENT文件
	private boolean isTorrentFile(String torrentPath)
	{
		// Any failure, including an unbound service or a RemoteException, counts as not a torrent.
		if(mService != null)
		{
			int truefalse = -1; 
			try 
			{
				truefalse = mService.IsTorrentFile(torrentPath);
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
			if(truefalse < 0)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		return false;
	}

	//Download引擎文件专用
	private void downloadEngine(String link)
	{
		// Downloads an engine file on a worker thread and imports it; the progress dialog shown
		// below is closed by the succeed message posted at the end of the run.
		if (mDownloadEngineThread != null && mDownloadEngineThread.isAlive()) {
			return;
		}
		
		//子线程相关的变量
		class DownloadEngineRunnable implements Runnable {
			String	mEngineUrl = null;  //URL
			
			public DownloadEngineRunnable(String url) {
				mEngineUrl = url;
			}
			
			@Override
			public void run() {
				if (mEngineUrl == null)
					return ;
				
				if (mEngineUrl == null || mEngineUrl.length() < 1) {
					postShowDownloadTorrentFailToast("Invalid URL!");
					return;
				}
				
				Http http = new Http(mThis, false);
				
				//从URI获得下载地址
				URL url = null;
				try {
					url = new URL(mEngineUrl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					e.toString();
				}
				
				// 如果URL不正确
				if (url == null) {
					// A malformed URL is reported and the dialog is closed.
					postShowDownloadTorrentFailToast("Invalid URL!");
					postShowDownloadTorrentSucceed(); 
					return;
				}
				
				//开始下载 -- 这里没有前端UI，直接写下载文件
				String saveDir = mPrefDefaultDownloadPath;
				if (!saveDir.endsWith("/")) {
					saveDir += "/";
				}
				
				saveDir += TEMP_DIR_NAME;
				saveDir += "/";
				String fileName =  "ad_torrent_engines.xml";
				String fullPath = saveDir + fileName;
				
				http.setConvertFormat(false, "", null, false); //不需要检查格式
				http.setAutoUngzip(true);
				int result = http.download(url, saveDir, fileName, false, false);
				// A result of 0 is treated as success, and the file must also exist. The
				// in-progress URL is set before importing so that a successful import records it
				// as the last import URL. The import, including its database writes, runs on this
				// worker thread; only the list rebuild is posted to the main thread.
				if (result == 0) {
					//检查文件是否存在
					File f = new File(fullPath);
					boolean fexist = f.exists();
					if (fexist) {
						mInProgressImportEngineUrl = mEngineUrl; //先设定为下载完成后置给LastImportEngineUrl
						importEnginesFromFile(fullPath);
					} else {
						postShowDownloadTorrentFailToast("File not found:" + fullPath);
					}
				} else {
					postShowDownloadTorrentFailToast(http.getLastErrorText());
				}

				postShowDownloadTorrentSucceed(); //不管结果如何都播放成功消息用以关闭等待窗
				return;
			}
		}

		//生成子线程
		DownloadEngineRunnable downloadRunnable = new DownloadEngineRunnable(link);
		// The dialog is shown on the calling thread before the worker starts.
		mDownloadEngineThread = new Thread(downloadRunnable);
		ProgressDialogFragment.showProgressDialog(mThis, getString(R.string.app_name), getString(R.string.downloading_engines));
			
		//开始子线程
		mDownloadEngineThread.start();
	}
	
	private void downloadTorrentEx2(ArrayList<String> filaNameList, ArrayList<String> fileUrlList, boolean autoAdd)
	{
		// Downloads torrent files on a worker thread; names and URLs are paired by index, and the
		// name list drives the loop, so the URL list must be at least as long.
		if (mDownloadTorrentThread != null && mDownloadTorrentThread.isAlive()) {
			return;
		}
		
		//子线程相关的变量
		class DownloadTorrentRunnable implements Runnable {
			ArrayList<String> mTorrentNames = null; //本TORRENT保存的文件名
			ArrayList<String> mTorrentUrls = null; // 本TORRENT所对应的URL
			/**
			 * When true, no progress dialog is shown or closed, and valid files go to
			 * postAutoAddTorrentTask instead of the add dialog.
			 */
			boolean				mAddWithoutPrompt = false;
			
			public DownloadTorrentRunnable(ArrayList<String> filaNameList, ArrayList<String> fileUrlList, boolean autoAdd) {
				mTorrentNames = filaNameList;
				mTorrentUrls = fileUrlList;
				mAddWithoutPrompt = autoAdd;
			}
 			
			@Override
			public void run() {
				if (mTorrentNames == null || mTorrentUrls == null)
					return;
				
				for (int idx = 0; idx < mTorrentNames.size(); idx++)
				{
					String url = mTorrentUrls.get(idx);
					String torrentName = mTorrentNames.get(idx);
					// An empty URL is reported and the loop moves on to the next item.
					if (url == null || url.length() < 1) {
						postShowDownloadTorrentFailToast("Invalid URL!");
						if (!mAddWithoutPrompt) {
							postShowDownloadTorrentSucceed(); 
						}
						continue;
					}
					Http http = new Http(mThis, false);
					
					//从URI获得下载地址
					URL uri = null;
					try {
						uri = new URL(url);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						e.toString();
					}
					
					//URL最后的参数位置，如果带非法字符不能访问，这里直接进行UNICODE编码吧
					if (uri == null) {
						// When java.net.URL rejects the string, the part after the last slash is
						// URL-encoded and joined back; a URL ending in a slash has nothing to
						// encode, so uri stays null.
						try {
							String param = null;
							if (url.lastIndexOf("/") < (url.length()-1) ) {
								param = url.substring(url.lastIndexOf("/") + 1);
							}
							
							if (param != null) {
								param = URLEncoder.encode(param, "UTF-8");
							}
							
							if (param != null) {
								String absUrl = url.substring(0, url.lastIndexOf("/") + 1);
								uri = new URL(absUrl + param);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							e.toString();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
					
					// URL无法用于请求时同样编码最后的参数
					if (uri != null) {
						try {
							HttpGet httpRequest = null;
							try {
								httpRequest = new HttpGet(uri.toString());
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
								e.toString();
							}
							
							if (httpRequest == null) {
								String param = null;
								if (url.lastIndexOf("/") < (url.length()-1) ) {
									param = url.substring(url.lastIndexOf("/") + 1);
								}
								
								String encoded = null;
								if (param != null) {
									encoded = URLEncoder.encode(param, "UTF-8");
								}
								
								if (encoded != null) {
									uri = new URL(url.substring(0, url.lastIndexOf("/") + 1) + encoded);
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							e.toString();
						} catch (MalformedURLException e) {
							e.printStackTrace();
							e.toString();
						}
					}
					
					// 如果URL不正确
					if (uri == null) {
						// Unlike an empty URL, an unusable one ends the whole loop, so later items
						// are not downloaded.
						postShowDownloadTorrentFailToast("Invalid URL!");
						if (!mAddWithoutPrompt) {
							postShowDownloadTorrentSucceed(); 
						}
						return;
					}
					
					//开始下载 -- 这里没有前端UI，直接写下载文件
					String fileName = MyUtils.cleanFileName(torrentName, "");
					String saveDir = mPrefDefaultDownloadPath;
					if (!saveDir.endsWith("/")) {
						saveDir += "/";
					}
					
					saveDir += TEMP_DIR_NAME;
					saveDir += "/";
					String fullPath = saveDir + fileName + ".torrent";
					
					http.setConvertFormat(false, "", ".torrent", false); //不需要检查格式
					// Torrent downloads use the proxy when it is enabled; the engine download
					// above sets none.
					if (mPrefEnableSearchProxy) {
						http.setProxy(mPrefProxyHost, mPrefProxyPort, mPrefProxyType, mPrefProxyUser, mPrefProxyPass);
					}
					
					http.setAutoUngzip(true);
					int result = http.download(uri, saveDir, fileName, false, false);
					if (result == 0) {
						//检查文件是否存在
						File f = new File(fullPath);
						boolean fexist = f.exists();
						if (fexist) {
							//检查是否为torrent文件
							if (mThis.isTorrentFile(fullPath)) {
								// In prompting mode the file goes through AddTorrentByFile, which
								// posts a parse request; the service's parse result then opens the
								// add dialog.
								if (mAddWithoutPrompt) {
									postAutoAddTorrentTask(fullPath, torrentName);
								} else {
									AddTorrentByFile(fullPath);
								}
							} else {
								postShowDownloadTorrentFailToast("Torrent format not valid");
							}
						} else {
							postShowDownloadTorrentFailToast("File not found:" + fullPath);
						}
					} else {
						postShowDownloadTorrentFailToast(http.getLastErrorText());
					}

					// In prompting mode the dialog is closed after each item, failed ones
					// included.
					if (!mAddWithoutPrompt) {
						postShowDownloadTorrentSucceed(); 
					}
				}

				return;
			}
		}

		//生成子线程
		DownloadTorrentRunnable downloadRunnable = new DownloadTorrentRunnable(filaNameList, fileUrlList, autoAdd);
		mDownloadTorrentThread = new Thread(downloadRunnable);
		// Auto-add mode runs without a dialog; otherwise the dialog names the first file.
		if (!autoAdd) {
			String title = "";
			if (filaNameList.size() > 0)
				title = filaNameList.get(0);
			ProgressDialogFragment.showProgressDialog(mThis, getString(R.string.app_name), getString(R.string.downloading_torrent) + title);
		}
		//开始子线程
		mDownloadTorrentThread.start();
	}
	
	
	//Toast显示消息
	public static void postShowDownloadTorrentFailToast(String msg) {
		// Callable from any thread, since the toast itself is shown by mHandler on the main
		// thread; mThis must already be set.
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_DESC_KEY,	msg);
		Message message = new Message();
		message.what = MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG;
		message.setData(data);
		mThis.mHandler.sendMessage(message);
	}

	public static void postShowDownloadTorrentSucceed() {
		// Closes the progress dialog through mHandler, from any thread.
		Message message = new Message();
		message.what = MSG_DOWNLOAD_TORRENT_SUCCEED;
		mThis.mHandler.sendMessage(message);		
	}
	
	//引擎窗口对应的消息
	private void postAutoAddTorrentTask(String fullPath, String fileName) {
		// Carries the file path and torrent name under the path and name keys, tagged
		// MSG_AUTO_ADD_TORRENT.
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_PATH_KEY, fullPath);
		data.putString(MSG_TORRENT_NAME_KEY, fileName);
		
		Message msg = new Message();
		msg.what = MSG_AUTO_ADD_TORRENT;
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	//通过引擎调用
	private boolean showEditSearchEngineFragment(SearchEngine searchEngine) {
		// A null engine opens the dialog to add a new one; otherwise it edits the given engine.
		// Any open dialog under the same tag is removed first, and a show after state saving is
		// swallowed as in the add-torrent case.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("EditSearchEngineFragment");
		if (prev != null) {
			transaction.remove(prev);
		}
		transaction.addToBackStack(null);
		
		// Create and show the dialog.
		AddEngineFragment newFragment = AddEngineFragment.newInstance();
		newFragment.initArguments(searchEngine);
		try {
			newFragment.show(transaction, "EditSearchEngineFragment");
		} catch (IllegalStateException e) {
		}
		return true;
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
		// Each item's id is also its order value, so the items appear as add, edit, export,
		// import, and all of them stay in the overflow menu.
		MenuItem menuitem = menu.add(Menu.NONE, MENU_ADD_ENGINE_ID, MENU_ADD_ENGINE_ID, getString(R.string.add_engine)); menuitem.setIcon(R.drawable.ic_info_normal_holo); menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); 

		menuitem = menu.add(Menu.NONE, MENU_EDIT_ENGINE_ID, MENU_EDIT_ENGINE_ID, getString(R.string.edit_engine)); 
		menuitem.setIcon(R.drawable.ic_info_normal_holo); 
		menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		menuitem = menu.add(Menu.NONE, MENU_EXPORT_ENGINE_ID, MENU_EXPORT_ENGINE_ID, getString(R.string.export_engines)); 
		menuitem.setIcon(R.drawable.ic_info_normal_holo); 
		menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		menuitem = menu.add(Menu.NONE, MENU_IMPORT_ENGINE_ID, MENU_IMPORT_ENGINE_ID, getString(R.string.import_engines)); 
		menuitem.setIcon(R.drawable.ic_info_normal_holo); 
		menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true; 
	} 
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch (item.getItemId()) { 
		case MENU_ADD_ENGINE_ID: { 
			showEditSearchEngineFragment(null);
			return true; 
		} 
		// The home button closes the screen.
		case android.R.id.home: { 
			finish(); 
			return true; 
		} 
		case MENU_EDIT_ENGINE_ID: { 
			showEditSearchEngineFragment(mCurrentSite);
			return true; 
		} 
		case MENU_EXPORT_ENGINE_ID: {	
			exportEngines(null);
			return true; 
		} 
		case MENU_IMPORT_ENGINE_ID: {
			showSelectImportFileFragment();
			return true; 
		} 
		default:  
			break; 
		} 
		return false; 
	}

	public static byte[] intToBytes( int value ) 
	{ 
		// Big-endian: the most significant byte comes first, so 258 gives {0, 0, 1, 2}.
		byte[] bytes = new byte[4]; 
		for(int i = 0;i < 4;i++) 
		{ 
			int offset = (bytes.length - i -1)*8; 
			bytes[i] = (byte)((value>>offset)&0xff); 
		} 
		return bytes; 
	} 

	public static int byteToInt(byte[] bytes) 
	{ 
		// Inverse of intToBytes; the first byte is left unmasked because its sign-extended bits
		// are shifted out of the int. Example: {0, 0, 1, 2} gives 258 and {-1, -1, -1, -1} gives
		// -1. The array needs at least four elements.
		int addr = bytes[0] << 24 
				| (bytes[1] & 0xff) << 16 
				| (bytes[2] & 0xff) << 8 
				| (bytes[3] & 0xff);

		return addr; 
	} 

	//输出引擎
	public void exportEngines(String selPath) {
		String saveDir = mPrefDefaultDownloadPath;
		if (!saveDir.endsWith("/")) {
			saveDir += "/";
		}
		
		int i = 0;
		String filePath = "";		
		// Tries N from 0 to 100 and stops at the first engines_backupN.xml that does not exist. If
		// all 101 exist, the loop leaves i at 101 and filePath at engines_backup100.xml, which is
		// then overwritten.
		do { filePath = saveDir + "engines_backup" + i + ".xml"; File f = new File(filePath); 
		boolean fexist = f.exists();
		if (!fexist) 
			break; 
		i++; 
		} while (i <= 100);
		//一般不会大于100个文件名
		
		if (mEngineList == null || mEngineList.size() == 0) {
			// The name search runs before this check, so an empty list still probes the folder but
			// writes nothing.
			Toast.makeText(mThis, getString(R.string.no_search_engines), Toast.LENGTH_SHORT).show();
			return;
		}
		
		try {
			// The document is built in memory and written in one go, so a serializer failure
			// leaves no partial file. The root element engines carries the count in a number
			// attribute, and each engine holds ten child elements named exactly as EngineParser
			// expects, so an export can be imported back through the XML path.
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "engines");
			serializer.attribute("", "number", String.valueOf(mEngineList.size()));
			for (i = 0; i < mEngineList.size(); i++) {
				EngineDbItem searchEngine = mEngineList.get(i);
				serializer.startTag("", "engine");
					serializer.startTag("", "engine_name");
					serializer.text(searchEngine._name);
					serializer.endTag("", "engine_name");
					
					serializer.startTag("", "search_link");
					serializer.text(searchEngine._searchLink);
					serializer.endTag("", "search_link");
					
					serializer.startTag("", "is_rss");
					serializer.text(String.valueOf(searchEngine._isRss));
					serializer.endTag("", "is_rss");
					
					serializer.startTag("", "title_element");
					serializer.text(searchEngine._titleElement);
					serializer.endTag("", "title_element");
					
					serializer.startTag("", "torrent_link_element");
					serializer.text(searchEngine._torrentElement);
					serializer.endTag("", "torrent_link_element");
					
					serializer.startTag("", "size_element");
					serializer.text(searchEngine._sizeElement);
					serializer.endTag("", "size_element");
					
					serializer.startTag("", "magnet_link_element");
					serializer.text(searchEngine._magnetElement);
					serializer.endTag("", "magnet_link_element");
					
					// The peers element carries _leechersElement, and the parser maps it back to
					// the same field.
					serializer.startTag("", "peers_element");
					serializer.text(searchEngine._leechersElement);
					serializer.endTag("", "peers_element");
					
					serializer.startTag("", "seeders_element");
					serializer.text(searchEngine._seedersElement);
					serializer.endTag("", "seeders_element");
					
					serializer.startTag("", "web_link_element");
					serializer.text(searchEngine._webLinkElement);
					serializer.endTag("", "web_link_element");
					
				serializer.endTag("", "engine");
			}

			serializer.endTag("", "engines");
			serializer.endDocument();
	
			FileOutputStream	fos = new FileOutputStream(filePath);			
			// OutputStreamWriter without a charset uses the platform default, which is UTF-8 on
			// Android and matches the declared encoding.
			OutputStreamWriter fwriter = new OutputStreamWriter(fos);
			fwriter.write(writer.toString());
			fwriter.close();
			fos.close();
			Toast.makeText(mThis, getString(R.string.engines_exported) + ":" + filePath, Toast.LENGTH_SHORT).show();
		} catch (StreamCorruptedException e) {
			// Errors are only printed; no toast reports a failed export.
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	//引擎导入
	private boolean showSelectImportFileFragment() {
		// The dialog reports the chosen URL or path back through OnImportEngines.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("InputImportUrlFragment");
		if (prev != null) {
			transaction.remove(prev);
		}
		transaction.addToBackStack(null);
		
		// Create and show the dialog.
		mInputImportUrlFragment = InputImportUrlFragment.newInstance();
		// Pre-filled with the last source that imported successfully.
		mInputImportUrlFragment.initLink(mLastImportEngineUrl);
		try {
			mInputImportUrlFragment.show(transaction, "InputImportUrlFragment");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	//根据引擎文件导入
	public void importEnginesFromFile(String filePath) {
		// A missing file clears the in-progress URL so that it is not recorded.
		File f = new File(filePath); 
		boolean fexist = f.exists();
		if (!fexist) {
			mInProgressImportEngineUrl = null;
			return;
		}

		ArrayList<EngineDbItem> listEngines = new ArrayList<EngineDbItem>();

		// First tries a binary layout: a 4-byte header that is skipped, then records, each a
		// 4-byte big-endian length followed by that many bytes. The bytes are read as UTF-8 text,
		// stripped of CR and LF, turned back into bytes and read as a serialized EngineDbItem.
		byte[] intBuff = new byte[4];
		try {			
			FileInputStream	fis = new FileInputStream(filePath);	
			fis.read(intBuff, 0, 4);
			while (true) {
				EngineDbItem searchEngine = null;
				// The do-while(false) lets break end one record attempt; the outer loop stops at
				// the first attempt that yields no item.
				do {
					try {
						fis.read(intBuff, 0, 4);
						int length = byteToInt(intBuff);
						// Lengths outside 1 to 1048576 end the loop. Example: for an XML file such
						// as an export, the skipped header is "<?xm" and the next four bytes "l
						// ve" read as 0x6C207665, about 1.8 billion, so no record is read and the
						// XML parser takes over.
						if (length > 1024*1024 || length <= 0) //数据量太大或没有数据
							break;
						byte[] buff = new byte[length];
						fis.read(buff, 0, length);
						String str = new String(buff, "UTF-8");
						str = str.replace("\r", "");
						str = str.replace("\n", "");
						byte[] base64 = str.getBytes();
						ByteArrayInputStream bais = new ByteArrayInputStream(base64);
						ObjectInputStream ois = new ObjectInputStream(bais);
						searchEngine = (EngineDbItem) ois.readObject();
						bais.close();
						ois.close();
					} catch (OptionalDataException e) {
						e.printStackTrace();
					} catch (EOFException e) {
						// End of file ends the record loop; other exceptions are printed and also
						// end it, because searchEngine stays null.
						break;
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (false); 
				
				// Records read before a failure are kept.
				if (searchEngine != null)
					listEngines.add(searchEngine);
				else
					break;
			}
			fis.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (listEngines.size() == 0) {
			// 二进制格式读取失败时按XML格式解析
			EngineParser engineParser = new EngineParser();
			// Parser errors are only printed; engines completed before an error are still used,
			// and the list is null if the file could not be opened at all.
			try {
				engineParser.parse(filePath);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			listEngines = engineParser.getEngines();
		}
				
		// When nothing was imported the in-progress URL is cleared, so a failing source is not
		// remembered.
		if (listEngines == null || listEngines.size() <= 0) {
			mInProgressImportEngineUrl = null;
			return;
		}
		
		if (mInProgressImportEngineUrl != null && mInProgressImportEngineUrl.length() > 0) {
			// assume no more error happen, save last good url.
			mNeedSavePreferences = true;
			// Recorded together with the dirty flag above, so the URL is written at the next
			// onPause.
			mLastImportEngineUrl = mInProgressImportEngineUrl;
			mInProgressImportEngineUrl = null;
		}

		MyDbAdapter dbAdapter = new MyDbAdapter(this);
		if (dbAdapter.open()) {
			for (int i = 0; i < listEngines.size(); i++ ) {
				EngineDbItem item = listEngines.get(i);
				// Duplicates are judged against the list loaded before this import, by name or by
				// search link, so two entries with the same name inside one file are both
				// inserted.
				if (!engineExist(item)) {
					dbAdapter.createEngineItem(item._name, item._searchLink, item._isRss, item._torrentElement,
							item._titleElement, item._webLinkElement, item._sizeElement, item._magnetElement, item._seedersElement, item._leechersElement);
				}
			}
			
			// The refreshed list is read back from the database before the UI rebuild is posted.
			mEngineList = dbAdapter.fetchEngines();
			dbAdapter.close();
		}
		
		PostInitEngines();		
	}
	
	private boolean engineExist(EngineDbItem newEngine) {
		if (mEngineList == null)
			return false;
		
		for (int i = 0; i < mEngineList.size(); i++) {
			// Example: an imported engine with an existing name but a new link counts as present
			// and is skipped.
			if (mEngineList.get(i)._name.equals(newEngine._name) || mEngineList.get(i)._searchLink.equals(newEngine._searchLink)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * SAX handler that rebuilds engines from the export format: startElement clears the text
	 * buffer and starts a new item at each engine tag, characters collects text, and endElement
	 * stores the text in the field named by the closing tag, adding the item at the engine end
	 * tag.
	 */
	public class EngineParser extends DefaultHandler {
		private EngineDbItem			  currentEngine;
		private ArrayList<EngineDbItem>  engines;
		private StringBuilder			 builder;

		public ArrayList<EngineDbItem> getEngines() {
			return this.engines;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// Text inside one element can arrive in several chunks, so it is appended here and
			// read at the end tag.
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			super.endElement(uri, localName, name);
			// Closing tags seen before the first engine tag are ignored.
			if (this.currentEngine != null) {
				if (localName.equalsIgnoreCase("engine_name")) {
					currentEngine._name = builder.toString();
				} else if (localName.equalsIgnoreCase("search_link")) {
					currentEngine._searchLink = builder.toString();
				} else if (localName.equalsIgnoreCase("is_rss")) {
					try {
						// A non-numeric is_rss leaves the value given at construction.
						currentEngine._isRss = Integer.valueOf(builder.toString());
					} catch (NumberFormatException e) {
					}
				} else if (localName.equalsIgnoreCase("title_element")) {
					currentEngine._titleElement = builder.toString();
				} else if (localName.equalsIgnoreCase("torrent_link_element")) {
					currentEngine._torrentElement = builder.toString();
				} else if (localName.equalsIgnoreCase("size_element")) {
					currentEngine._sizeElement = builder.toString();
				} else if (localName.equalsIgnoreCase("magnet_link_element")) {
					currentEngine._magnetElement = builder.toString();
				} else if (localName.equalsIgnoreCase("peers_element")) {
					currentEngine._leechersElement = builder.toString();
				} else if (localName.equalsIgnoreCase("seeders_element")) {
					currentEngine._seedersElement = builder.toString();
				} else if (localName.equalsIgnoreCase("web_link_element")) {
					currentEngine._webLinkElement = builder.toString();
				} else if (localName.equalsIgnoreCase("engine")) {
					this.engines.add(currentEngine);
				}
				// The buffer is cleared after each closing tag so text between elements does not
				// leak into the next field.
				builder.setLength(0);
			}		
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			// The list is created here, so getEngines returns null if parsing never began.
			this.engines = new ArrayList<EngineDbItem>();
			this.builder = new StringBuilder();
		}

		@Override
		public void startElement(String uri, String localName,
				String name, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, name, attributes);
			builder.setLength(0);
			if (localName.equalsIgnoreCase("engine")) {
				// Fields the XML lacks stay null.
				this.currentEngine = new EngineDbItem(null, null, null, 0, null, null, null, null, null, null, null);
			}		
		}

		// 不加载外部实体
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			// Every external entity resolves to empty text, so entity references add nothing to
			// the parsed values.
			return new InputSource(new StringReader(""));
		}

		public boolean parse(String path) throws ParserConfigurationException, SAXException, IOException {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			if (factory != null) {
				// localName is filled only by a namespace-aware parser (Android's fills it either way)
				factory.setNamespaceAware(true);
				FileInputStream	fis = new FileInputStream(path);				
				SAXParser parser = factory.newSAXParser();
				// Returns true whenever no exception is thrown.
				parser.parse(fis, this);
			}	
			return true;
		}
	}
	
	//实现的接口
	@Override
	public boolean onSwitchSearchEngine(int postion) {
		// Refused while a search runs or when there are no engines; postion must be a valid index
		// into mEngineList.
		if (mBusySearching) {
			Toast.makeText(mThis, getString(R.string.searching_busy), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (mEngineList == null || mEngineList.size() == 0) {
			Toast.makeText(mThis, getString(R.string.no_search_engines), Toast.LENGTH_SHORT).show();
			return false;
		}
		
		mCurrentSite = new SearchEngine(mEngineList.get(postion));
		mCurrentSearchAdapter = new RssFeedSearchAdapter(mISearchCallback, mCurrentSite, mSearchSettings);

		if (mSearchFragment != null) {
			// Puts the fragment in the same mode DoSearch uses for this engine type and shows the
			// engine's name.
			mSearchFragment.swithMainView(mCurrentSite._isRss == 1);
			mSearchFragment.updateSearchTip(mCurrentSite._name, null);
		}

		// The new engine key is saved at the next onPause.
		mNeedSavePreferences = true;
		// The last keywords are searched again on the new engine; with none, the system search box
		// opens.
		if (mLastSearchKeyWords != null && mLastSearchKeyWords.length() != 0)
			DoSearch(mLastSearchKeyWords);
		else
			onSearchRequested();
		
		// Rebuilds the options menu for the new engine.
		invalidateOptionsMenu();
		
		return true;
	}

	@Override
	public boolean shouldShowSearchOptionMenus() {
		return true;
	}

	@Override
	public String getDefaultEngineName() {
		// No default engine is offered, so both default getters return null.
		return null;
	}
	
	@Override
	public String getDefaultEngineLink() {
		return null;
	}
	
	@Override
	public String getCurrentSearchEngineName() {
		// Returns the current engine's name, or its key in the getter below, and an empty string
		// when none is selected.
		if (mCurrentSite != null)
			return mCurrentSite._name;
		else 
			return "";
	}

	@Override
	public String getCurrentSearchEngine() {
		if (mCurrentSite != null)
			return mCurrentSite._key;
		else 
			return "";
	}

	@Override
	public void onRequest2Search() {
		onSearchRequested();
	}

	@Override
	public void onWebLoadingStatus(int status) {
		// Web page loads count as searches: the start status sets the busy flag and raises the
		// spinner, and the end status clears both.
		if (status == SearchFragment.WEBVIEW_STATUS_START) {
			mBusySearching = true;
			setProgressBar(true);
		} else if (status == SearchFragment.WEBVIEW_STATUS_END) {
			mBusySearching = false;
			setProgressBar(false);
		}
	}
	
	@Override
	public void onDownloadTorrent(SearchResult result) {
		//添加自己判断Magnet还是Torrent
		if (result.getTorrentUrl() != null && result.getTorrentUrl().startsWith("magnet:"))
		{
			// Magnet links need no download and go straight to a parse request; everything else, a
			// null URL included, goes to the download thread as a single prompted item.
			AddTorrentByMagnetUrl(result.getTorrentUrl());
		}
		else
		{
			ArrayList<String> fileNameList = new ArrayList<String>();
			fileNameList.add(result.getTitle());
			
			ArrayList<String> fileUrlList = new ArrayList<String>();
			fileUrlList.add(result.getTorrentUrl());
			
			downloadTorrentEx2(fileNameList, fileUrlList, false);
		}
	}

	/**
	 * Dirty flag set by engine switches, a successful import and a new recent folder;
	 * savePreferences clears it.
	 */
	private boolean mNeedSavePreferences = false;
	
	private void savePreferences() {
		if (!mNeedSavePreferences)
			return;
		
		mNeedSavePreferences = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mThis);
		SharedPreferences.Editor edit = prefs.edit();
		// Each put is committed separately, all through the same editor.
		if (mCurrentSite != null) {
			edit.putString("pref_current_site_key",mCurrentSite._key);
			edit.commit();
		}
		
		if (mLastImportEngineUrl != null && mLastImportEngineUrl.length() > 0) {
			edit.putString("LastImportEngineUrl",mLastImportEngineUrl);
			edit.commit();
		}

		// The recent folder is written on every save, even when unchanged.
		edit.putString("pref_recent_download_path_key",mPrefRecentDownloadPath);
		edit.commit();
	}

	@Override
	public void onClearHistory() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
		builder.setIcon(R.drawable.ic_menu_cancel_holo_dark);
		builder.setTitle(getString(R.string.clear_history));
		builder.setMessage(R.string.confirm_clear_history);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Uses the same authority and mode as handleIntent does when saving queries.
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(mThis, "com.TorvoVio.DroiDownloader.search.SearchHistoryProvider", 1);
				suggestions.clearHistory();				
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { dialog.cancel(); } });
		builder.show();					
	}

	@Override
	public void onAddHttpDownload(String fileName, String fileUrl, String savePath) {
	}
	
	@Override
	public void onAddTorrentDownload(String filePath, String fileName, String savePath, int[] priorities, String selectFiles) {
		// Queues the torrent with the service; a negative return shows nothing, and nothing
		// happens when the service is not bound.
		if (!checkDownloadConditions(true))
			return;
		
		if (mService != null) {
			try {
				int truefalse = mService.queueTorrentDownload(filePath, fileName, savePath, priorities, selectFiles);
				if (truefalse >= 0)
					Toast.makeText(mThis, getString(R.string.download_is_queued), Toast.LENGTH_SHORT).show();
			} catch (RemoteException e) {
				e.printStackTrace();
			}		
		}
	}
	
	@Override
	public String onGetRecentDownloadFolder() {
		return mPrefRecentDownloadPath;
	}

	@Override
	public void onSetRecentDownloadFolder(String savePath) {
		// Written to preferences at the next onPause.
		mPrefRecentDownloadPath = savePath;
		mNeedSavePreferences = true;
	}

	@Override
	public String getDefaultDownloadFolder() {
		return mPrefDefaultDownloadPath;
	}
	
	private boolean checkDownloadConditions(boolean detail) {
		boolean allow = true;
		return allow;
	}

	@Override
	public void editEngineDone() {
		// Reads the database directly because loadPreferences reloads the list only while it is
		// null.
		MyDbAdapter dbAdapter = new MyDbAdapter(this);
		if (dbAdapter.open()) {
			mEngineList = dbAdapter.fetchEngines();
			dbAdapter.close();
		}
		
		initEngineListView();
	}

	@Override
	public void OnImportEngines(String url) {
		// HTTP URLs are fetched on the engine download thread; anything else is treated as a local
		// file path and imported on the calling thread, with the path recorded as in-progress so
		// that a successful import remembers it.
		if (MyUtils.isHttpURL(url)) {
			downloadEngine(url);
		} else {
			mInProgressImportEngineUrl = url;
			importEnginesFromFile(url);
		}
	}
}
