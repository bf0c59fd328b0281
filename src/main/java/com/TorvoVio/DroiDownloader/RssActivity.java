/*
 * Hosts the RSS screen. It binds to the download service, shows a feed index fragment and a feed
 * item list fragment, and turns a chosen feed item into a torrent download. Feed items are fetched
 * on a worker thread and handed to mHandler as Messages, like the service's parse results and the
 * download progress, so fragment updates and dialogs happen in handleMessage. The layout is chosen
 * once per instance: the tablet layout shows both fragments side by side, while the phone layout
 * shows one at a time and back or home swaps them. A torrent arrives as a file, a URL or a magnet
 * link; the service parses it, an AddTorrentFragment dialog confirms it, and the service queues
 * it. Preferences, the layout and the current instance are kept in static fields, so other classes
 * can read them without holding the activity.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.ifies.RssParser;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;
import com.TorvoVio.DroiDownloader.search.SearchResult;
import com.TorvoVio.DroiDownloader.uictrls.ProgressDialogFragment;
import com.TorvoVio.DroiDownloader.util.ApiFeatures;
import com.TorvoVio.DroiDownloader.util.UIUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

/**
 * Implements the callback interfaces of its fragments, so the fragments reach the service, the
 * preferences and the feed loader through this activity.
 */
public class RssActivity extends AppCompatActivity
    implements RssIndexFragment.OnHandleRssFeedSettings,
        RssFragment.OnRssListHandler, AddRssFragment.GetRssFeedParameters,
        AddTorrentFragment.OnAddDownloadTask
    {
    int mStackLevel = 0;

    // Resource
    private static final String TAG = "RssActivity";
    /**
     * Subfolder under the default download path where fetched .torrent files are written before
     * they are checked and parsed.
     */
    private static final String TEMP_DIR_NAME = "aDownloaderTmp";
    /**
     * Set in onCreate to the latest instance; the static posters and the worker threads reach
     * mHandler and the service through it, so they need an instance to exist first.
     */
    private static RssActivity mThis = null;

    // Preferences data
    private final int USE_WIFI_ONLY = 1;
    private final int USE_ALL_NETWORKS = 2;
    /**
     * Loaded from "pref_use_network_policy" with default "2", which matches USE_ALL_NETWORKS.
     */
    private int mPrefConnectionType = USE_ALL_NETWORKS;

    // Variables
    ConnectivityManager mConnectMgr = null;
    ClipboardManager mClipboard = null;
    ListView mMainIndexList = null;
    /**
     * Mirrors the service's last onDownloadPausedOnConditions report, true when paused == 1;
     * checkDownloadConditions refuses new downloads while it is set.
     */
    private boolean mDownloadPausedOnConditions = false;
    private RssIndexFragment mRssIndexFragment = null;
    private RssFragment mRssFragment = null;


    // ************************* Preferences data *******************************
    // UI Layout (mPrefUiLayout/mFinalUiLayout)
    // 1 => Tablet
    // 2 => Phone
    // 3 => Auto
    private int mPrefUiLayout = 3;
    /**
     * Holds 2 until onCreate decides it; onSaveInstanceState saves it and onCreate restores it, so
     * a recreated activity keeps the same layout.
     */
    public static int mFinalUiLayout = 2; // Real value


    /**
     * Loaded in loadPreferences; an empty stored value is replaced by MyUtils.getDefaultSavePath
     * and written back.
     */
    public static String mPrefRecentDownloadPath = "";
    /**
     * Ends with "/" after loadPreferences, which appends the slash in memory when it is missing;
     * downloadTorrentEx2 still checks for it.
     */
    public static String mPrefDefaultDownloadPath = "";
    /**
     * Comma-separated extension list read from preferences, with a built-in default.
     */
    public static String mPrefSelectFilter = "";


    public static boolean mIsTablet = false; // Current mode
    /**
     * Computed once in onCreate from the display rotation; rotation 0 or 180 maps to different
     * values on tablets and on phones.
     */
    public static boolean mIsLandscape = false;

    /**
     * Values of the "pref_ui_theme_key" preference; any other value keeps the plain AppCompat
     * theme in onCreate and leaves colors unchanged in the skin helpers.
     */
    public static final int THEME_DEFAULT = 1;
    public static final int THEME_LIGHT = 2;
    public static final int THEME_DARK_LIGHT = 3;
    public static int mPrefTheme = THEME_DEFAULT; // Theme id

    // Flags
    public static boolean mEnableLogging = true;


    // Add Torrents
    public static final int MSG_NETWORK_STATUS_CHANGED = 7;

    /**
     * Message codes handled by mHandler; REPORT_MSG_PARSE_TORRENT_READY carries a parsed torrent
     * from the service callback, and the MSG_ codes are posted from within this class.
     */
    public static final int MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG = 8;
    public static final int MSG_DOWNLOAD_TORRENT_SUCCEED = 9;

    public static final int REPORT_MSG_DOWNLOAD_ERROR = 2;
    public static final int REPORT_MSG_DOWNLOAD_PROGRESS = 3;
    public static final int REPORT_MSG_DOWNLOAD_FINISHED = 4;
    public static final int REPORT_MSG_PARSE_TORRENT_READY = 5;
    /**
     * Request code for a preference editor; onActivityResult reloads the preferences when it
     * returns RESULT_OK.
     */
    public static final int REQ_EDIT_PREFERENCE_ITEM = 204;
    public static final int MSG_POST_PARSE_TORRENT_REQ = 6;
    public static final int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;
    public static final int MSG_SAVE_SORT_TYPE_IN_THREAD = 11;
    public static final int MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY = 12;
    /**
     * Feed loader results: obj holds the sorted item List on success, or the Exception on failure.
     */
    public static final int MSG_RSS_ITEMS_RETRIEVED = 13;
    public static final int MSG_RSS_ITEMS_RETRIEVE_ERROR = 14;
    public static final int MSG_AUTO_ADD_TORRENT = 15;
    public static final int MSG_POST_SET_DETAILS_TORRENT = 16;
    public static final int MSG_POST_SWITCH_VIEW = 17;
    public static final int MSG_POST_VIEW_TASK_DETAILS = 18;

    /**
     * Bundle keys for the data carried by the messages above.
     */
    public static String MSG_FILES_DIR_LIST_KEY = "MSG_FILES_DIR_LIST_KEY";
    public static String MSG_FILES_LIST_KEY = "MSG_FILES_LIST_KEY";
    public static String MSG_PROGRESS_KEY = "MSG_PROGRESS_KEY";
    public static String MSG_SORT_TYPE_KEY = "MSG_SORT_TYPE_KEY";
    public static String MSG_TORRENT_CONNECT_PEERS_KEY = "MSG_TORRENT_CONNECT_PEERS_KEY";
    public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
    public static String MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";
    public static String MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";
    public static String MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
    public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
    public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
    public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
    public static String MSG_TORRENT_PROGRESS_KEY = "MSG_TORRENT_PROGRESS_KEY";
    public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
    public static String MSG_TORRENT_TOTAL_PEERS_KEY = "MSG_TORRENT_TOTAL_PEERS_KEY";
    public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";
    public static String MSG_TORRENT_UPLOADED_KEY = "MSG_TORRENT_UPLOADED_KEY";
    public static String MSG_TORRENT_UPLOAD_RATE_KEY = "MSG_TORRENT_UPLOAD_RATE_KEY";
    public static String MSG_TORRENT_URL_KEY = "MSG_TORRENT_URL_KEY";
    public static String MSG_TOTAL_SECTIONS_KEY = "MSG_TOTAL_SECTIONS_KEY";


    // RSS
    public static final int MENU_SETTINGS_ID = 500;
    /**
     * Menu item ids; the search engine entries take the range from MENU_SEARCH_ENGINES_ID to
     * MENU_SEARCH_ENGINES_MAX_ID, that is 62 to 78.
     */
    public static final int MENU_ADD_RSS_ID = 101;
    public static final int MENU_RSS_REFRESH_ID = 102;
    public static final int MENU_MARK_RSS_OLD_ID = 150;
    public static final int MENU_HELP = 502;
    public static final int MENU_ABOUT_LIBTORRENT = 503;
    public static final int MENU_ABOUT_OPENSSL = 504;
    public static final int MENU_RATE_APP = 505;
    public static final int MENU_SHARE_APP = 506;
    public static final int MENU_FEEDBACK = 507;
    public static final int MENU_SHUTDOWN_ID = 508;

    public static final int MENU_ADD_TASK_ID = 10;
    public static final int MENU_TASK_SEARCH_TORRENT_ID = 11;
    public static final int MENU_TASK_RSS_ID = 12;
    public static final int MENU_TASK_FILES_ID = 13;

    public static final int MENU_CATEGORY_ID = 20;
    public static final int MENU_CATEGORY_ALL_ID = 21;
    public static final int MENU_CATEGORY_DOWNLOADING_ID = 22;
    public static final int MENU_CATEGORY_SEEDING_ID = 23;
    public static final int MENU_CATEGORY_PAUSED_ID = 24;
    public static final int MENU_CATEGORY_DOWNLOADED_ID = 25;

    public static final int MENU_SORT_TASK_ID = 30;
    public static final int MENU_SORT_ALPHA_ID = 31;
    public static final int MENU_SORT_STATUS_ID = 32;
    public static final int MENU_SORT_DONE_ID = 33;
    public static final int MENU_SORT_ADDED_ID = 34;
    public static final int MENU_SORT_UPSPEED_ID = 35;
    public static final int MENU_SORT_RATIO_ID = 36;
    public static final int MENU_SORT_GTZERO_ID = 37;
    public static final int MENU_SORT_DOWNSPEED_ID = 38;
    public static final int MENU_SORT_TOTALSZIE_ID = 39;
    public static final int MENU_SORT_ALPHA_ID_R = 40;
    public static final int MENU_SORT_STATUS_ID_R = 41;
    public static final int MENU_SORT_DONE_ID_R = 42;
    public static final int MENU_SORT_ADDED_ID_R = 43;
    public static final int MENU_SORT_UPSPEED_ID_R = 44;
    public static final int MENU_SORT_RATIO_ID_R = 45;
    public static final int MENU_SORT_GTZERO_ID_R = 46;
    public static final int MENU_SORT_DOWNSPEED_ID_R = 47;
    public static final int MENU_SORT_TOTALSZIE_ID_R = 48;

    public static final int MENU_TASK_MULTI_SELECT_ID = 50;
    public static final int MENU_TASK_MULTI_SELECT_ALL_ID = 51;
    public static final int MENU_TASK_MULTI_SELECT_NONE_ID = 52;

    public static final int MENU_SEARCH_ID = 60;
    public static final int MENU_SEARCH_ENGINES_ID = 62;
    public static final int MENU_SEARCH_ENGINES_MAX_ID = 78;
    public static final int MENU_SEARCH_CLEAR_HISTORY = 79;

    public static final int MENU_SORT_FILES_ID = 201;
    public static final int MENU_UPPER_FOLDER_ID = 202;

    /**
     * Callback registered with the service in registerServiceCbk and removed in
     * unbindDownloadService. The methods that act here are the pause-state report, the parse
     * result, the magnet link and the RSS settings report.
     */
    private IaDownloaderCbk mIaDwonloaderCbk = new IaDownloaderCbk.Stub() {
        @Override
        public void onDownloadPausedOnConditions(int paused, String messsage) throws RemoteException
        {
            // Any value other than 1 clears the flag, so a later report lets downloads start
            // again.
            mDownloadPausedOnConditions = (paused == 1);

        }

        @Override
        public void onDownloadProcess(String infoHash, String name, String savePath,
                String filePath, int state, long totalDone, long totalWanted,
                float progress, int downloadPayloadRate, int uploadPayloadRate,
                int numPeers, int numSeeds, float ratio, int uploaded, int duration,
                float availability, int queuePosition)
                throws RemoteException {

        }

        @Override
        public void onDownloadFinished(String infoHash, String name, String savePath,
                long total, String publicTrackerUrl, String trackerStatus,
                boolean canBeSummarized) throws RemoteException {
        }

        @Override
        public void onDownloadError(String infoHash, String message, boolean pauseClicked)
                throws RemoteException {

        }

        @Override
        public void onUpdateDownloadProcessFinished() throws RemoteException {

        }

        @Override
        public void onParseTorrentReady(String torrentFilePath, String infoHash,
                String name, String comment, String[] filePaths, long[] fileSizes)
                throws RemoteException {
            // Ends the spinner that tryParseTorrent started, now that a parse result has come
            // back.
            setProgressBar(false);
            // A result is rejected when the info hash is empty, or when a torrent that is not a
            // magnet link lists no files; a magnet link may arrive without a file list.
            if (infoHash == null || infoHash.length() == 0 ||
                    (!torrentFilePath.startsWith("magnet:") && (filePaths == null || filePaths.length == 0)))
            {
                Toast.makeText(mThis, getString(R.string.not_torrent_format), Toast.LENGTH_SHORT).show();
            }
            else {
                // Falls back to the info hash as the display name; for example name "" and hash
                // "abc" give "abc".
                String torrentName = (name != null && name.length() != 0)?name:infoHash;
                if (!torrentFilePath.startsWith("magnet:"))
                {
                for (int index = 0; index < filePaths.length; index ++)
                {
                }
                }

                // Hands the parse result to mHandler, so the AddTorrentFragment dialog is built in
                // handleMessage; filePaths and fileSizes may be null for magnet links.
                Bundle data = new Bundle();
                data.putString(MSG_TORRENT_ID_KEY, infoHash);
                data.putString(MSG_TORRENT_NAME_KEY, torrentName);
                data.putString(MSG_TORRENT_PATH_KEY, torrentFilePath);
                data.putString(MSG_TORRENT_DESC_KEY, comment);
                data.putStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY, filePaths);
                data.putLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY, fileSizes);
                Message msg = new Message();
                msg.what = REPORT_MSG_PARSE_TORRENT_READY;
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onReportTorrentInfo(String infoHash, String name,
                String savePath, long totalSize, int numFiles, int numPieces,
                String trackerUrl, String trackerStatus, String magnetLink,
                String[] torrentFileNames, long[] torrentFileSizes,
                String[] torrentFilePaths, int[] filePriorities) throws RemoteException {

        }

        @Override
        public void onMagnetLinkReady(String infoHash, String name,
                String magnetLink) throws RemoteException {
            try {
                // Offers the magnet link through a chooser to any app that handles plain text; an
                // exception from startActivity is caught and shown as a toast.
                Intent mailer = new Intent(Intent.ACTION_SEND);
                mailer.setType("text/plain");
                mailer.putExtra(Intent.EXTRA_SUBJECT, name);
                mailer.putExtra(Intent.EXTRA_TEXT, magnetLink);

                // Let the user pick an app to share the link
                startActivity(Intent.createChooser(mailer, getResources().getString(R.string.share_magnet_link)));
            }
            catch (Exception e) {
                Toast.makeText(mThis, "No handler", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onTorrentTrackerStatus(String infoHash, String url,
                int tier, int fails, int verified, int updating, long nextAnnounce)
                throws RemoteException {

        }

        @Override
        public void onAlert(long time, int category, String typeAlert, String what)
                throws RemoteException {

        }

        @Override
        public void onReportRssFeedSettings(List<RssFeedSettings> rssFeedSettings) throws RemoteException {
            // Refreshes the index with the service's list first, then points the item list at
            // whatever feed the index now reports as selected, so both panes agree.
            if (mRssIndexFragment != null) {
                mRssIndexFragment.onReportRssFeedSettings(rssFeedSettings);
                if (mRssFragment != null) {
                    mRssFragment.setDetailsRssFeed(mRssIndexFragment.getSelectedRssFeed());
                }
            }
        }

        @Override
        public void onTorrentPeersStatusEx(String infoHash, int[] torrentStatus,
                String[] ip, String[] client, int[] peerId, int[] peerType,
                long[] totalDownload, long[] totalUpload, int[] uploadRate,
                String[] country, int[] totalFileProgress, int[] totalPeerProgress)
                throws RemoteException {

        }

        @Override
        public void onTorrentFilesProcessEx(String infoHash, String[] torrentFileNames,
                int[] fileIndexes, long[] totalSize, long[] received, int[] priority)
                throws RemoteException {

        }

        @Override
        public void onTorrentPiecesStatus(String infoHash, int num, int downloaded,
                int verified, byte[] bytes) throws RemoteException {

        }

        @Override
        public void onTorrentPeersStatus(String infoHash, int num, String ip,
                String client, int progress, int downloadRate, String country,
                int uploadRate, int flags)
                throws RemoteException {

        }

        @Override
        public void onTorrentTrackerStatusEx(String infoHash, String[] urls,
                int[] tier, int[] fails, int[] verified, int[] updating,
                long[] nextAnnounce) throws RemoteException {

        }

        @Override
        public void onTorrentFilesProcess(String infoHash, String fileName,
                int id, long downloaded, long received, int priority)
                throws RemoteException {

        }

        @Override
        public void onShutdownBusy() throws RemoteException {

        }

        @Override
        public void onLoadIpFilterProgress(int lines,int blocked) throws RemoteException {

        }

    };
    /**
     * Not a lifecycle callback: onCreate calls it after setContentView, so the layout containers
     * exist when the fragments are added. On the phone layout the index fragment goes into
     * rss_main_layout, so its own container is hidden.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        // Hide the index list container on phone layout
        if (mFinalUiLayout == 2) {
            FrameLayout indexList = (FrameLayout)findViewById(R.id.rss_index_list);
            if (indexList != null) {
                indexList.setVisibility(View.GONE); // Default to be gone on phone layout
            }
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Restore the fragment saved in onSaveInstanceState
        if (savedInstanceState != null) {
            // Fragments saved with putFragment are looked up under the same keys that
            // onSaveInstanceState uses; the fragment manager has already recreated them, so only
            // their visibility is set here.
            mRssIndexFragment = (RssIndexFragment)getSupportFragmentManager().getFragment(savedInstanceState, "RssIndexFragment");
            ft.show(mRssIndexFragment);
        } else {
            // Create the index fragment
            mRssIndexFragment = RssIndexFragment.newInstance(this);

            // The tablet layout gives the index its own pane; otherwise the index shares
            // rss_main_layout with the item list, and the two are swapped by visibility.
            if (mFinalUiLayout == 1) {
                ft.add(R.id.rss_index_list, mRssIndexFragment, "RssIndexFragment");
            } else {
                ft.add(R.id.rss_main_layout, mRssIndexFragment, "RssIndexFragment");
            }
        }
        ft.commit();


        ft = getSupportFragmentManager().beginTransaction();
        // Restore the fragment saved in onSaveInstanceState
        if (savedInstanceState != null) {
            mRssFragment = (RssFragment)getSupportFragmentManager().getFragment(savedInstanceState, "RssFragment");
            if (mFinalUiLayout == 1) {
                ft.show(mRssFragment);
            } else {
                ft.hide(mRssFragment); // Hidden on phone layout until a feed is picked
            }
        } else {
            // Create the feed list fragment
            mRssFragment = RssFragment.newInstance();

            // The item list always lives in rss_main_layout; only its starting visibility depends
            // on the layout.
            ft.add(R.id.rss_main_layout, mRssFragment, "RssFragment");
            if (mFinalUiLayout == 1) {
                ft.show(mRssFragment);
            } else {
                ft.hide(mRssFragment); // Hidden on phone layout until a feed is picked
            }
        }
        ft.commit();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Get preferences
    	 SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

         // Read before super.onCreate because the theme has to be set first; Integer.valueOf
         // throws NumberFormatException if the stored string is not numeric.
         mPrefTheme = Integer.valueOf(settings.getString("pref_ui_theme_key", "1"));

         int theme = R.style.Theme_AppCompat;

         if (mPrefTheme == THEME_LIGHT) {
         	theme = R.style.Theme_AppCompat_Light;
         } else if (mPrefTheme == THEME_DARK_LIGHT) {
        	 theme = R.style.Theme_AppCompat_Light_DarkActionBar;
         }

         // On API 11 and above, this forces the action bar overflow button even on devices that
         // have a hardware menu key.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
             forceOverFlowMenu();
         }

         setTheme(theme); // Must be before super.onCreate(...)
        // Has to be requested before setContentView; it enables the indeterminate spinner that
        // setProgressBar drives.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        // Published before any later step can post to mHandler through the static helpers.
        mThis = this;

        // Check tablet layout
        mIsTablet = UIUtils.isTablet(getResources());
        ApiFeatures.getInstance();
        // Check landscape mode
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation 0 or 180 counts as landscape on a tablet; on other devices the result is
        // inverted, so the same rotation means portrait. Below API 8, mIsLandscape keeps its
        // previous value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	int rotation = display.getRotation();
        	mIsLandscape = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
        	if (!mIsTablet) {
        		mIsLandscape = !mIsLandscape; // Invert
        	}
        }

        // Load preferences
        loadPreferences();

        // Load UI layout
        if (savedInstanceState != null) {
        	// A recreated activity keeps the layout chosen at first launch instead of evaluating
        	// the preference again.
        	mFinalUiLayout = savedInstanceState.getInt("mFinalUiLayout");
        } else {
        	// Preference 1 forces the tablet layout and 3 picks it only when UIUtils reports a
        	// tablet; anything else gives the phone layout. For example, preference 3 on a phone
        	// gives 2.
        	if (mPrefUiLayout == 1 || (mPrefUiLayout == 3 && mIsTablet)) {
        		mFinalUiLayout = 1;
        	}
        	else {
        		mFinalUiLayout = 2;
        	}
        }
        setContentView(R.layout.index_rss_fragment);
        onActivityCreated(savedInstanceState);
        // Phones hide the action bar title. The home button is enabled as up, and
        // onOptionsItemSelected maps it to handleBackkey or finish.
        if (!mIsTablet) {
        	getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setSupportProgressBarIndeterminateVisibility(false);

        handleIntent(getIntent(), savedInstanceState);
    }

    /**
     * Uses reflection to clear ViewConfiguration's private static sHasPermanentMenuKey, so the
     * overflow menu is drawn. setBoolean ignores the instance it is given for a static field, and
     * any failure, such as a missing field, is swallowed.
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

    @Override
    protected void onNewIntent(Intent newIntent) {
    	// Replaces the stored intent, so later getIntent calls see the newest launch.
    	setIntent(newIntent);
        handleIntent(newIntent, null);
    }

    private boolean isLaunchedFromHistory(Intent intent) {
    	return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }
    private void handleIntent(Intent intent, Bundle savedInstanceState) {
    	if (intent == null) {
    		return;
    	}
    	intent.getBooleanExtra("RSS_NOTIFICATION", false);
    	isLaunchedFromHistory(intent);
    	intent.getAction();
    }
    /**
     * Reloads every preference into fields; it runs from onCreate and again after the preference
     * editor returns RESULT_OK.
     */
    private void loadPreferences() {
         // Get preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Integer.valueOf throws NumberFormatException on a non-numeric string; the same holds for
        // each numeric preference below.
        mPrefUiLayout = Integer.valueOf(settings.getString("pref_ui_layout_key", "3"));

        mPrefDefaultDownloadPath = settings.getString("pref_default_download_path_key", "");
        // An empty default path is filled in once and saved, so later launches read the stored
        // value.
        if (mPrefDefaultDownloadPath.length() == 0) {
        	mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath(this);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
            editor.commit();
        }
        // The slash is appended only in memory; for example a stored "/sdcard/Download" becomes
        // "/sdcard/Download/" here while the preference keeps the original string.
        if (!mPrefDefaultDownloadPath.endsWith("/")) {
        	mPrefDefaultDownloadPath += "/";
        }

        mPrefRecentDownloadPath = settings.getString("pref_recent_download_path_key", "");
        if (mPrefRecentDownloadPath.length() == 0) {
        	mPrefRecentDownloadPath = MyUtils.getDefaultSavePath(this);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putString("pref_recent_download_path_key", mPrefRecentDownloadPath);
            editor.commit();
        }

        // Other configurations
        mPrefConnectionType = Integer.valueOf(settings.getString("pref_use_network_policy", "2"));


         mPrefTheme = Integer.valueOf(settings.getString("pref_ui_theme_key", "1"));

         // A value outside 1 to 3 leaves the current theme in place.
         if (mPrefTheme == THEME_DEFAULT) {
         	setTheme(R.style.Theme_AppCompat);
         } else if (mPrefTheme == THEME_LIGHT) {
         	setTheme(R.style.Theme_AppCompat_Light);
         } else if (mPrefTheme == THEME_DARK_LIGHT) {
        	 setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
         }
        // These proxy settings reach Http.setProxy in downloadTorrentEx2 only when the proxy
        // preference is on.
        mPrefEnableSearchProxy = settings.getBoolean("pref_search_use_proxy_key", false);
        mPrefProxyHost = settings.getString("pref_proxy_host_key", "");
        mPrefProxyPort = Integer.valueOf(settings.getString("pref_proxy_port_key", "0"));
        mPrefProxyType = Integer.valueOf(settings.getString("pref_proxy_type_key", "1"));
        mPrefProxyUser = settings.getString("pref_proxy_user_key", "");
        mPrefProxyPass = settings.getString("pref_proxy_pass_key", "");
        // Lets a bound service pick up the changed preferences; the step is skipped until the
        // service is connected.
        if (mService != null) {
        	try {
				mService.reloadPreferences();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }


        // RSS check setting
        boolean bPrefRssPeriodicCheck = mPrefRssPeriodicCheck;
        // The old values are kept to detect a change. The fields start at 10 and false, so a first
        // call with the stored default of "60" differs (10 != 60) and sends the broadcast.
        int iPrefRssCheckInterval = mPrefRssCheckInterval;


        mPrefRssCheckInterval = Integer.valueOf(settings.getString("pref_rss_check_interval_key", "60"));
        mPrefRssPeriodicCheck = settings.getBoolean("pref_rss_periodic_check_key", false);

        // Only a change to either RSS check setting sends the ADU_ACTION broadcast to this
        // package.
        if (bPrefRssPeriodicCheck != mPrefRssPeriodicCheck || iPrefRssCheckInterval != mPrefRssCheckInterval) {
            Intent intent = new Intent();
        intent.setAction(ADU_ACTION);
        // Implicit broadcasts no longer reach manifest receivers (API 26+): BootReceiver is named
        // by the package.
        intent.setPackage(getPackageName());
        mThis.sendBroadcast(intent, null);
        }
        mPrefSelectFilter = settings.getString("pref_select_filter_key", "htm,html,mht,url,txt,doc,jpg,png,bmp,nfo,db");
        
    }
    
    /**
     * Returns null until the first onCreate.
     */
    public static RssActivity getInstance() { return mThis; }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but bind2DownloadService does nothing while a service is
        // connected.
        bind2DownloadService();
    }

    @Override
    protected void onPause() {
    	// Writes the recent download folder only if onSetRecentDownloadFolder changed it.
    	savePreferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Unregisters the callback before unbinding, so the service stops calling into this
        // instance.
        unbindDownloadService();
        super.onDestroy();
    }


    // Returns to the feed index when the feed list is shown on phone layout
    private boolean handleBackkey() {
    	// Only the phone layout stacks the two fragments; on the tablet layout, back keeps its
    	// default behaviour.
    	if (mFinalUiLayout != 2) {
    		return false;
    	}
    	if (mRssIndexFragment == null || mRssFragment == null) {
    		return false;
    	}
    	// Acts only when the item list is showing and the index is hidden, which is the state
    	// onSwitchRssFeedSettings leaves after opening a feed.
    	if (mRssIndexFragment.isVisible() || !mRssFragment.isVisible()) {
    		return false;
    	}
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.hide(mRssFragment);
        ft.show(mRssIndexFragment);
        // commit throws IllegalStateException after onSaveInstanceState; the swap is then skipped,
        // but the key is still consumed.
        try {
			ft.commit();
		} catch (IllegalStateException e) {
			// Ignore
		}
        // Rebuilds the options menu for the fragment now shown.
        invalidateOptionsMenu();
    	return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// A true result consumes the back key; otherwise the activity handles the key normally.
    	if ((keyCode == KeyEvent.KEYCODE_BACK) && handleBackkey()) {
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// onCreate reads this back before the fragments are restored.
    	outState.putInt("mFinalUiLayout", mFinalUiLayout);
        if (mRssIndexFragment != null) {
            getSupportFragmentManager().putFragment(outState, "RssIndexFragment", mRssIndexFragment);
        }
        if (mRssFragment != null) {
            getSupportFragmentManager().putFragment(outState, "RssFragment", mRssFragment);
        }
    }
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; each service call in
     * this class checks it first.
     */
    private IaDownloaderService mService = null;
    /**
     * Registers mIaDwonloaderCbk, so the service can deliver parse results and RSS reports to this
     * activity.
     */
    private void registerServiceCbk() {
    	if (mService != null) {
    		try {
				mService.registerCallback(mIaDwonloaderCbk);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
    	}
    }
    DroidDownloaderServiceConnection mServiceConnect = new DroidDownloaderServiceConnection();
    private class DroidDownloaderServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the raw binder into the AIDL proxy before the callback is registered.
            mService = IaDownloaderService.Stub.asInterface(service);
            registerServiceCbk();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs if the service connection drops; the next onResume binds again, because
            // mService is null once more.
            mService = null;
        }
    }
    /**
     * Starts the service before binding, so it keeps running after this activity unbinds; the
     * connection arrives later in onServiceConnected. Always returns true.
     */
    public boolean bind2DownloadService() {
    	if (mService == null) {
    		//launch native service
    		Intent serviceIntent = new Intent();
    		serviceIntent.setClassName("com.TorvoVio.DroiDownloader", "com.TorvoVio.DroiDownloader.DroiDownloaderService");
    		startService(serviceIntent);
    		bindService(serviceIntent, mServiceConnect, Context.BIND_AUTO_CREATE);
    	}
        return true;
    }
    public boolean unbindDownloadService() {
        try {
            if (mService != null) {
            	try {
            		mService.unregisterCallback(mIaDwonloaderCbk);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
                // unbindService throws IllegalArgumentException if the connection is not
                // registered; the catch below handles that case.
                this.unbindService(mServiceConnect);
            }
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Counts the operations still holding the title bar spinner.
     */
    private int mTipRefCount = 0;

    /**
     * Reference-counted spinner: each true adds one, each false removes one, and the spinner hides
     * only at zero or below. For example, a feed load and a parse both start (count 2); the feed
     * finishing leaves 1, so the spinner stays.
     */
    protected void setProgressBar(boolean visible) {
    	if (visible) {
    		mTipRefCount++;
    		setSupportProgressBarIndeterminateVisibility(true);
    	} else {
    		mTipRefCount--;
    		if (mTipRefCount <= 0) {
            	setSupportProgressBarIndeterminateVisibility(false);
    		}
    	}
    }
    /**
     * Returns false while the service reports downloads paused on conditions, and shows a toast
     * only when show is true.
     */
    private boolean checkDownloadConditions(boolean show) {
    	if (mDownloadPausedOnConditions) {
    		if (show) {
    			Toast.makeText(mThis, getString(R.string.download_paused_on_conditions), Toast.LENGTH_SHORT).show();
    		}
    		return false;
    	}
    	return true;
    }
    /**
     * Asks the service to parse a file or magnet path; a non-negative result starts the spinner,
     * which onParseTorrentReady stops when the reply comes back.
     */
    private void tryParseTorrent(String path) {
    	int ret = -1;
        if (mService != null) {
        	try {
				ret = mService.parseTorrent(path);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        	if (ret >= 0) {
        	setProgressBar(true);
        	}
        } else {
        	Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The AddTorrentBy helpers post MSG_POST_PARSE_TORRENT_REQ after 500 ms; handleMessage posts
     * through them again while the service is not bound, which forms a retry loop.
     */
    private void AddTorrentByUrl(String torrentName, String url) {
        Bundle data = new Bundle();
        data.putString(MSG_TORRENT_URL_KEY, url);
        data.putString(MSG_TORRENT_NAME_KEY, torrentName);
        Message msg = new Message();
        msg.what = MSG_POST_PARSE_TORRENT_REQ;
        msg.setData(data);
        mHandler.sendMessageDelayed(msg, 500);
    }

    /**
     * A magnet link travels under the path key, so it takes the same parse branch as a file.
     */
    private void AddTorrentByMagnetUrl(String url) {
        Bundle data = new Bundle();
        data.putString(MSG_TORRENT_PATH_KEY, url);
        Message msg = new Message();
        msg.what = MSG_POST_PARSE_TORRENT_REQ;
        msg.setData(data);
        mHandler.sendMessageDelayed(msg, 500);
    }
    private void AddTorrentByFile(String filePath) {
        Bundle data = new Bundle();
        data.putString(MSG_TORRENT_PATH_KEY, filePath);
        Message msg = new Message();
        msg.what = MSG_POST_PARSE_TORRENT_REQ;
        msg.setData(data);
        mHandler.sendMessageDelayed(msg, 500);

    }

    /**
     * Static entry point for other classes; it dereferences mThis, so an instance has to exist.
     */
    public static void postNetworkStatusChange() {
        Message msg = new Message();
        msg.what = MSG_NETWORK_STATUS_CHANGED;
        mThis.mHandler.sendMessage(msg);
    }

    /**
     * Static, as it reads only the static theme: the feed rows call it through getInstance(), which
     * is null when they are shown in the launcher's RSS tab.
     */
    public static void setSkinImageButtonBackground(ImageButton imageButton) {
        // A theme id outside 1 to 3 leaves the background as it is.
        if (imageButton == null) {
            return;
        }
        if (mPrefTheme == THEME_DEFAULT) {
            imageButton.setBackgroundResource(R.drawable.black_title_button);
        } else if (mPrefTheme == THEME_LIGHT) {
            imageButton.setBackgroundResource(R.drawable.black_title_button);
        } else if (mPrefTheme == THEME_DARK_LIGHT) {
            imageButton.setBackgroundResource(R.drawable.black_title_button);
        }
    }

    /**
     * An instance method, because it reads colors from this activity's resources; an unknown theme
     * leaves the color unchanged.
     */
    public void setSkinDetailsTextColor(TextView textView) {
        if (textView == null) {
            return;
        }
        if (mPrefTheme == THEME_DEFAULT) {
            textView.setTextColor(getResources().getColor(R.color.GreenThemeDetailsTextColor));
        } else if (mPrefTheme == THEME_LIGHT) {
            textView.setTextColor(getResources().getColor(R.color.BlackThemeDetailsTextColor));
        } else if (mPrefTheme == THEME_DARK_LIGHT) {
            textView.setTextColor(getResources().getColor(R.color.OrangeThemeDetailsTextColor));
        }
    }

    /**
     * Created on the main thread while the activity is built, so it handles messages on the main
     * looper; worker threads and service callbacks post here to update fragments and show dialogs.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

        	AddTorrentFragment addTorrentFragment = null;
        	switch (msg.what) {
        	case REPORT_MSG_PARSE_TORRENT_READY:
        		setProgressBar(false);
        		// With no instance published yet, the same data is posted again so it is retried
        		// on a later pass of the loop.
        		if (mThis == null) {
        			Message msgReq = new Message();
            		msgReq.what = REPORT_MSG_PARSE_TORRENT_READY;
            		msgReq.setData(msg.getData());
            		mHandler.sendMessage(msgReq);
        		} else {

               Bundle data = msg.getData();
                String path = data.getString(MSG_TORRENT_PATH_KEY);
                String id = data.getString(MSG_TORRENT_ID_KEY);
                String name = data.getString(MSG_TORRENT_NAME_KEY);
                String comment = data.getString(MSG_TORRENT_DESC_KEY);
                String[] filenames = data.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
                long[] fileSizes = data.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);
                // A result without an id is ignored.
                if (id != null) {
                	// A magnet link has no file list yet, so its dialog opens with null names;
                	// other torrents need file sizes before the dialog opens.
                	if (path.startsWith("magnet:") && filenames == null) {
                		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        // Removes any earlier AddTorrentFragment, so only one confirmation dialog
                        // is stacked; addToBackStack lets back dismiss it.
                        Fragment prev = getSupportFragmentManager().findFragmentByTag("AddTorrentFragment");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);

                        addTorrentFragment = AddTorrentFragment.newInstance();
                        addTorrentFragment.initArguments(id, path, name, comment, filenames, fileSizes);

                        try {
							// show commits the transaction and throws IllegalStateException once
							// state is saved; the dialog is then dropped.
							addTorrentFragment.show(ft, "AddTorrentFragment");
						} catch (IllegalStateException e) {
							// Ignore
						}
                	} else {
                		if (fileSizes != null) {
                    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	                        Fragment prev = getSupportFragmentManager().findFragmentByTag("AddTorrentFragment");
	                        if (prev != null) {
	                            ft.remove(prev);
	                        }
                            ft.addToBackStack(null);

                            addTorrentFragment = AddTorrentFragment.newInstance();
                            addTorrentFragment.initArguments(id, path, name, comment, filenames, fileSizes);

                            try {
	    						addTorrentFragment.show(ft, "AddTorrentFragment");
	    					} catch (IllegalStateException e) {
	    						// Ignore
	    					}
                    	}
                	}
                }
        		}

        		break;
        	case MSG_AUTO_ADD_TORRENT: // Post
	            Bundle data = msg.getData();
	            String torrentFilePath = data.getString(MSG_TORRENT_PATH_KEY);
	            String torrentName = data.getString(MSG_TORRENT_NAME_KEY);
	            if (torrentFilePath != null && torrentName != null) {
	                // Auto-add skips the dialog: the downloaded file is queued directly if it
	                // exists and downloads are not paused, and no toast is shown for the paused
	                // case.
	                boolean isFileExist = new File(torrentFilePath).exists();
	                if (isFileExist) {
	                	if (checkDownloadConditions(false)) {
	                		if (mService != null) {
	                	        try {
	                				mService.QueueDownload(torrentFilePath, torrentName, null);
	                			} catch (RemoteException e) {
	                				e.printStackTrace();
	                			}
	                	    }
	                	}
	                } else {
	                    String errorMsg = "File not found:" + torrentFilePath;
	                    Toast.makeText(mThis, getString(R.string.cannot_download_torrent), Toast.LENGTH_SHORT).show();
	                }
	            }

	            break;
        	case MSG_DOWNLOAD_TORRENT_SUCCEED:
        		try {
                    // Dismisses the progress dialog that downloadTorrentEx2 shows when prompting.
                    ProgressDialogFragment.removeProgressDialog(mThis);
                } catch (IllegalStateException e) {
                    // Ignore
                }
        		break;
        	case MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG:
        		String text = msg.getData().getString(MSG_TORRENT_DESC_KEY);
        		// A non-empty description is appended after a colon, for example the
        		// cannot_download_torrent text followed by ":Invalid URL!".
        		if (text != null && text.length() > 0) {
	        		Toast.makeText(mThis, mThis.getString(R.string.cannot_download_torrent) + ":" + text, Toast.LENGTH_SHORT).show();
        		} else {
	        		Toast.makeText(mThis, mThis.getString(R.string.cannot_download_torrent), Toast.LENGTH_SHORT).show();
        		}
        		break;
        	case MSG_POST_PARSE_TORRENT_REQ:
        		data = msg.getData();
 	            torrentFilePath = data.getString(MSG_TORRENT_PATH_KEY);
 	            String torrentUrl = data.getString(MSG_TORRENT_URL_KEY);
 	        	torrentName = data.getString(MSG_TORRENT_NAME_KEY);
 	            // A path takes priority over a URL; while no service is bound, each posts itself
 	            // again after 500 ms until the binding completes.
 	            if (torrentFilePath != null && torrentFilePath.length() > 0) {
		        	if (mService != null) {
			        	tryParseTorrent(torrentFilePath);
		        	} else {
		        	AddTorrentByFile(torrentFilePath);
		        	}
 	            } else if (torrentUrl != null && torrentUrl.length() > 0) {
 	            	if (mService == null) {
 	            	AddTorrentByUrl(torrentName, torrentUrl);
 	            	}
		        }
 	            break;
		case MSG_RSS_ITEMS_RETRIEVED:
			{
				// The loader thread sorted this list newest first.
				List items = (List) msg.obj;
				// Save Rss Items
				RssFeedSettings rssFeedSettings = (mRssIndexFragment != null)?
						mRssIndexFragment.getSelectedRssFeed():null;
				// The result is attached to the feed currently selected in the index; status 2 is
				// set on success, after LoadRssItems set 1 at the start.
				if (rssFeedSettings != null) {
							rssFeedSettings.setCurrentStatus(2);

							if (mRssFragment != null) {
								mRssFragment.setDetailsRssFeed(rssFeedSettings);

								mRssFragment.updateRssTip(); // Clear next update time
								mRssFragment.updateRssItems((ArrayList) items);
							}

							// Sends the updated feed to the service, and saveRssFeedSetting also
							// asks for the full settings list so the index refreshes.
							saveRssFeedSetting(rssFeedSettings);
							if (mRssIndexFragment != null) {
								mRssIndexFragment.invalidateRssIndexView();
							}
						}
				// Clearing it marks the load as finished; onRemoveRssSettings compares against it.
				mCurrentRssFeedSetting = null;
				setProgressBar(false);
			}

			break;
		case MSG_RSS_ITEMS_RETRIEVE_ERROR:
		{
			if (mCurrentRssFeedSetting != null) {
				// Status 3 is set on the feed that was being loaded.
				mCurrentRssFeedSetting.setCurrentStatus(3);
			}

			mCurrentRssFeedSetting = null;

			if (mRssIndexFragment != null) {
				mRssIndexFragment.invalidateRssIndexView();
			}

			if (mRssFragment != null) {
				mRssFragment.clearView();
			}


			setProgressBar(false);
			Exception e = (Exception)msg.obj;
			// The toast shows the exception's toString, which is prefixed with its class name, for
			// example the rssfeed_empty text thrown when the parser found no channel.
			Toast.makeText(mThis, e.toString(), Toast.LENGTH_SHORT).show();
		}
			break;
        	default:
        		break;
        	}
        }
    };

    // Preferences data
    private boolean mPrefEnableSearchProxy = false;
    /**
     * Proxy settings loaded in loadPreferences and passed to Http.setProxy when torrents are
     * downloaded.
     */
    private String mPrefProxyHost = null;
    private int mPrefProxyPort = 0;
    private int mPrefProxyType = 1;
    private String mPrefProxyUser = null;
    private String mPrefProxyPass = null;
	/**
	 * Single worker for torrent downloads; a new batch is ignored while it is alive.
	 */
	private Thread mDownloadTorrentThread = null;
	/**
	 * Starts at a value different from the preference default of 60, which makes the first
	 * loadPreferences call send the alarm broadcast.
	 */
	private int mPrefRssCheckInterval = 10;
	private boolean mPrefRssPeriodicCheck = false;
	/**
	 * Only one feed load runs at a time; LoadRssItems refuses another while this thread is alive.
	 */
	private Thread mLoadingRssItemsThread = null;
	/**
	 * The feed being loaded; LoadRssItems sets it, and the handler clears it when a result or an
	 * error arrives.
	 */
	private RssFeedSettings mCurrentRssFeedSetting = null;
	/**
	 * Dirty flag for mPrefRecentDownloadPath; onSetRecentDownloadFolder sets it and
	 * savePreferences clears it.
	 */
	private boolean mNeedSavePreferences = false;

	/**
	 * Returned as the default name and link offered when a feed is added; both are empty.
	 */
	private String mDefaultFeedName = "";
	private String mDefaultFeedLink = "";

    /**
     * Static, so the download worker thread can post toasts to the main thread; it needs mThis.
     */
    public static void postShowDownloadTorrentFailToast(String desc) {
        Bundle data = new Bundle();
        data.putString(MSG_TORRENT_DESC_KEY, desc);
        Message msg = new Message();
        msg.what = MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG;
        msg.setData(data);
        mThis.mHandler.sendMessage(msg);
    }


    /**
     * Posted after each batch entry while a progress dialog is shown, so the dialog closes.
     */
    public static void postShowDownloadTorrentSucceed() {
        Message msg = new Message();
        msg.what = MSG_DOWNLOAD_TORRENT_SUCCEED;
        mThis.mHandler.sendMessage(msg);
    }

    /**
     * The worker uses this when addWithoutPrompt is true, so the file is queued on the main
     * thread.
     */
    private void postAutoAddTorrentTask(String torrentFilePath, String torrentName) {
    	Bundle data = new Bundle();
        data.putString(MSG_TORRENT_PATH_KEY, torrentFilePath);
        data.putString(MSG_TORRENT_NAME_KEY, torrentName);
        Message msg = new Message();
        msg.what = MSG_AUTO_ADD_TORRENT;
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	// Home acts like back on the phone layout; when handleBackkey has nothing to swap, the
    	// activity closes.
    	case android.R.id.home:
    		// Hide the feed list fragment and show the feed index fragment
    		if (!handleBackkey()) {
    		finish();
    		}
    		return true;
    	}
    	return false;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
        // Reloads the preferences only on RESULT_OK; the RSS alarm broadcast follows if the check
        // settings changed.
        case REQ_EDIT_PREFERENCE_ITEM: {
            if (resultCode == Activity.RESULT_OK) {
            	 loadPreferences();
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Action broadcast to tell the periodic RSS check that its settings changed.
     */
    private static final String ADU_ACTION = "com.TorvoVio.DroiDownloader.UPDATE_ALARM";
    // Notifies the alarm receiver when the RSS check settings change
    private void checkAlarmSetting1() {
    	// Same comparison as in loadPreferences, and new Integer throws NumberFormatException on a
    	// non-numeric string; this copy sends the broadcast without setPackage.
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // RSS list
        boolean bPrefRssPeriodicCheck = mPrefRssPeriodicCheck;
        int iPrefRssCheckInterval = mPrefRssCheckInterval;


        mPrefRssCheckInterval =  new Integer(settings.getString("pref_rss_check_interval_key", "60"));
        mPrefRssPeriodicCheck = settings.getBoolean("pref_rss_periodic_check_key", false);

        if (bPrefRssPeriodicCheck != mPrefRssPeriodicCheck || iPrefRssCheckInterval != mPrefRssCheckInterval) {
            Intent intent = new Intent();
        intent.setAction(ADU_ACTION);
        mThis.sendBroadcast(intent, null);
        }
    }

    /**
     * Starts a background fetch of one feed and returns true. It returns false for a null feed,
     * and also while an earlier fetch is still running, in which case it shows a busy toast.
     */
    private boolean LoadRssItems(RssFeedSettings settings) {
    	if (settings == null) {
    		return false;
    	}

    	if (mLoadingRssItemsThread != null && mLoadingRssItemsThread.isAlive()) {
    		Toast.makeText(mThis, R.string.busy_loading_rss_items, Toast.LENGTH_LONG).show();
        	return false; // Busy
    	}

    	mCurrentRssFeedSetting = settings;
    	// Status 1 is set at the start; the handler later sets 2 on success or 3 on error.
    	mCurrentRssFeedSetting.setCurrentStatus(1);


    	mLoadingRssItemsThread = new Thread() {
            @Override
            public void run() {
            	try {
            		// The worker reads mCurrentRssFeedSetting, so it sees the value set just
            		// above.
            		RssParser parser = new RssParser(mCurrentRssFeedSetting.getUrl());
                	parser.parse();

					// A feed with no channel is treated as an error and reported through the error
					// message.
					if (parser.getChannel() == null) {
						throw new Exception(getResources().getString(R.string.rssfeed_empty));
					}
					List items = parser.getChannel().getItems();
					// Sort list to get the newest message first
					try {
						// Reverse natural order puts the newest item first. A comparison that
						// breaks the sort contract raises IllegalArgumentException, which is
						// logged, and the list is then reported as it stands.
						Collections.sort(items, Collections.reverseOrder());
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					// Report results
					RssFeedSettings currentSettings = mCurrentRssFeedSetting;
					Message message = Message.obtain();
					message.what = RssActivity.MSG_RSS_ITEMS_RETRIEVED;
					message.obj = items;
					// Results go through mHandler because fragments have to be touched on the main
					// thread.
					mThis.mHandler.sendMessage(message);
            	} catch (Exception e) {
            		Message message = Message.obtain();
			        message.what = RssActivity.MSG_RSS_ITEMS_RETRIEVE_ERROR;
			        message.obj = e;
			        mThis.mHandler.sendMessage(message);
            	}
            }
        };
        // The spinner count taken here is released by either result message.
        setProgressBar(true);
        mLoadingRssItemsThread.start();
        return true;
    }


    /**
     * Runs from onPause and returns at once unless the recent folder changed; it then writes that
     * one value with a synchronous commit.
     */
    private void savePreferences() {
    	if (!mNeedSavePreferences) {
    		return;
    	}
    	mNeedSavePreferences = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mThis);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("pref_recent_download_path_key", mPrefRecentDownloadPath);
        editor.commit();
    }

	@Override
	public String onGetRecentDownloadFolder() {
		// Returns the in-memory value, which may not be saved yet.
		return mPrefRecentDownloadPath;
	}
	@Override
	public void onSetRecentDownloadFolder(String folder) {
		// Saved on the next onPause, not at once.
		mPrefRecentDownloadPath = folder;
        mNeedSavePreferences = true;
	}
	@Override
	public String getDefaultDownloadFolder()
	{
		// Ends with "/" after loadPreferences.
		return mPrefDefaultDownloadPath;
	}

	@Override
	public void onReportAllRssSettings() {
		// Does nothing while no service is bound.
		if (mService != null) {
    	// Send rss
	        try {
				mService.reportAllRssSettings();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If the saved feed is the one shown in the item list, that list refreshes first; the setting
	 * then goes to the service, and the full list is requested again. Always returns 0.
	 */
	@Override
	public long saveRssFeedSetting(RssFeedSettings feedSetting) {
		if (mRssFragment != null) {
			RssFeedSettings currentSettings = mRssFragment.getDetailsRssFeed();
			if (currentSettings != null && currentSettings.equals(feedSetting)) {
				mRssFragment.refreshRssItems();
			}
		}

		if (mService != null) {
    	// Send rss
	        try {
				mService.saveRssFeedSetting(feedSetting);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		onReportAllRssSettings(); // Refresh the index with the saved settings

        return 0;
	}

	@Override
	public void onRemoveRssSettings(String updateUrl) {
		// Clears the item list when it shows the feed being removed, matching its key against
		// updateUrl.
		if (mRssFragment != null && updateUrl != null) {
			RssFeedSettings currentSettings = mRssFragment.getDetailsRssFeed();
			if (currentSettings != null && currentSettings.getKey().equals(updateUrl)) {
				mRssFragment.clearView();
			}
		}

		// Send rss
		if (mService != null) {
			try {
				int ret = mService.removeRssSetting(updateUrl);
				// On a non-negative result, a pending load for the same key is forgotten.
				if (ret >= 0) {
					if (mCurrentRssFeedSetting != null && mCurrentRssFeedSetting.getKey().equals(updateUrl)) {
						mCurrentRssFeedSetting = null;
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens a feed: on the phone layout it hides the index and shows the item list, resets the
	 * list to the new feed, then fetches its items. Returns false if the fetch could not start,
	 * for example while another feed is loading.
	 */
	@Override
	public boolean onSwitchRssFeedSettings(RssFeedSettings feedSettings) {
		if (mFinalUiLayout == 2 && mRssIndexFragment != null && mRssFragment != null) {
    		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(mRssIndexFragment);
            ft.show(mRssFragment);
            try {
    			ft.commit();
    		} catch (IllegalStateException e) {
    			// Ignore
    		}
            invalidateOptionsMenu();
    	}

		if (mRssFragment != null) {
			mRssFragment.clearView();
			mRssFragment.setDetailsRssFeed(feedSettings);
			mRssFragment.updateRssTip();
		}

		return LoadRssItems(feedSettings);
	}

	@Override
	public String getDefaultRssFeedName() {
		return mDefaultFeedName;
	}
	@Override
	public String getDefaultRssFeedLink() {
		return mDefaultFeedLink;
	}
	@Override
	public boolean isRssIndexTabletLayout() {
		// Both fragments get the same tablet flag from the final layout.
		return (mFinalUiLayout == 1);
	}
	@Override
	public boolean isRssListTabletLayout() {
		return (mFinalUiLayout == 1);
	}
	@Override
	public boolean shouldShowRssOptionMenus() {
		// Tells the fragments not to add their own menu items; onCreateOptionsMenu adds none but
		// returns true, so the menu is shown.
		return false;
	}
	@Override
	public boolean shouldShowRssListOptionMenus() {
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onDownloadTorrent(SearchResult searchResult) {
        // A magnet link skips the download thread and goes straight to parsing; any other result
        // becomes a one-entry batch with the confirmation dialog.
        if (searchResult.getTorrentUrl() != null && searchResult.getTorrentUrl().startsWith("magnet:")) {

            AddTorrentByMagnetUrl(searchResult.getTorrentUrl());

            return;
        }

		ArrayList<String> torrentNames = new ArrayList<String>();

		torrentNames.add(searchResult.getTitle());

		ArrayList<String> torrentUrls = new ArrayList<String>();

		torrentUrls.add(searchResult.getTorrentUrl());

		downloadTorrentEx2(torrentNames, torrentUrls, false);
	}
	/**
	 * Asks the service whether the file is a torrent; returns false when unbound or on
	 * RemoteException. The download worker thread calls it.
	 */
	private boolean isTorrentFile(String fileName)
	{
		int ret = -1;
		if (mService != null) {
        	try {
				ret = mService.IsTorrentFile(fileName);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        	if (ret >= 0) {
        		return true;
        	}
        }
		return false;
	}
	/**
	 * Downloads the .torrent file for each URL on one worker thread, then either queues it
	 * directly (addWithoutPrompt) or sends it down the parse and confirm path. The lists are
	 * paired by index, so torrentUrls needs at least as many entries as torrentNames.
	 */
	private void downloadTorrentEx2(final ArrayList<String> torrentNames, final ArrayList<String> torrentUrls, final boolean addWithoutPrompt) {

            // A request made while a batch is still running is dropped without notice.
            if (mDownloadTorrentThread != null && mDownloadTorrentThread.isAlive()) {
                return;
            }

            class DownloadTorrentRunnable implements Runnable {
                ArrayList<String> mTorrentNames = null;
                ArrayList<String> mTorrentUrls = null;
                boolean mAddWithoutPrompt = false;
                public DownloadTorrentRunnable(ArrayList<String> torrentNames,
                        ArrayList<String> torrentUrls, boolean addWithoutPrompt) {

                    mTorrentNames = torrentNames;
                    mTorrentUrls = torrentUrls;
                    mAddWithoutPrompt = addWithoutPrompt;

                }
                @Override
                public void run() {

                    if (mTorrentNames == null || mTorrentUrls == null) {
                        return;
                    }

                    String torrentName;
                    for (int i = 0; i < mTorrentNames.size(); i++) {
                        String url = mTorrentUrls.get(i);
                        torrentName = mTorrentNames.get(i);
                        // An empty URL is reported and skipped; with a dialog open, the succeed
                        // message closes it.
                        if (url == null || url.length() < 1) {
                            postShowDownloadTorrentFailToast("Invalid URL!");
                            if (!mAddWithoutPrompt) {
                                postShowDownloadTorrentSucceed();
                            }
                            continue;
                        }
                        Http http = new Http(RssActivity.mThis, false);

                        URL urlObj = null;

                        try {
                            urlObj = new URL(url);
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                            e1.toString();
                        }

                        // A URL that the URL class rejects is retried with its last path segment
                        // URL-encoded in UTF-8; a URL ending in "/" has no segment, so urlObj
                        // stays null.
                        if (urlObj == null) {
                            // Try again
                            try {
                                // Find filename & convert to utf-8
                                String fileName = (url.lastIndexOf("/") < (url.length() - 1))?
                                        url.substring(url.lastIndexOf("/") + 1) : null;
                                String urlEncodedFileName =
                                        (fileName != null) ? URLEncoder.encode(fileName, "UTF-8") : null;

                                    if (urlEncodedFileName != null) {
                                    String encodedUrl = url.substring(0, url.lastIndexOf("/") + 1) + urlEncodedFileName;
                                    urlObj = new URL(encodedUrl);
                                    }


                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                                e1.toString();
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                        }

                        if (urlObj != null) {
                        HttpGet httpGet = null;
                        try {
                            httpGet = new HttpGet(urlObj.toString());
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            e.toString();
                        }

                        if (httpGet == null) {
                            try {
                                // Find filename & convert to utf-8
                                String fileName = (url.lastIndexOf("/") < (url.length() - 1))?
                                        url.substring(url.lastIndexOf("/") + 1) : null;
                                String urlEncodedFileName =
                                        (fileName != null) ? URLEncoder.encode(fileName, "UTF-8") : null;

                                    if (urlEncodedFileName != null) {
                                    String encodedUrl = url.substring(0, url.lastIndexOf("/") + 1) + urlEncodedFileName;
                                    urlObj = new URL(encodedUrl);
                                    }


                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                                e1.toString();
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                e.toString();
                            }
                        }
                        }

                        // When no URL can be built, the whole batch ends here, not only this
                        // entry.
                        if (urlObj == null) {
                            // URL could not be built
                            postShowDownloadTorrentFailToast("Invalid URL!");
                            if (!mAddWithoutPrompt) {
                                postShowDownloadTorrentSucceed();
                            }
                            return;
                        }

                        // The name passes through MyUtils.cleanFileName before it is used as a
                        // file name.
                        String torrentFileName = MyUtils.cleanFileName(torrentName, "");

                        // Builds the target folder; for example default path "/sdcard/Download"
                        // and name "Foo" give folder "/sdcard/Download/aDownloaderTmp/" and
                        // filePath "/sdcard/Download/aDownloaderTmp/Foo.torrent".
                        String folder = mPrefDefaultDownloadPath;
                        if (!folder.endsWith("/")) {
                            folder += "/";
                        }
                        folder += TEMP_DIR_NAME;
                        if (!folder.endsWith("/")) {
                            folder += "/";
                        }
                        String filePath = folder + torrentFileName + ".torrent";

                        http.setConvertFormat(false, "", ".torrent", false);

                            if (mPrefEnableSearchProxy) {
                                http.setProxy(mPrefProxyHost, mPrefProxyPort, mPrefProxyType, mPrefProxyUser, mPrefProxyPass);
                            }

                            http.setAutoUngzip(true);

                        // A result of zero is treated as success; the file then has to exist at
                        // filePath and pass the service's torrent check before it is queued or
                        // parsed.
                        int fRet = http.download(urlObj, folder, torrentFileName, false, false);

                        if (fRet == 0) {
                            boolean isFileExist = new File(filePath).exists();

                            if (isFileExist)
                            {
                                 boolean is_torrent_file = RssActivity.mThis.isTorrentFile(filePath);

                                 if(is_torrent_file)
                                 {
                                 if (mAddWithoutPrompt) {

                                     // Add torrent without prompting
                                     postAutoAddTorrentTask(filePath, torrentName);

                                } else
                                {
                                    // Goes through the delayed parse request, so the confirmation
                                    // dialog opens on the main thread.
                                    AddTorrentByFile(filePath);
                                }
                                 }
                                 else
                                 {
                                // Not a torrent file
                                 postShowDownloadTorrentFailToast("Torrent format not valid");
                                 }
                            }
                            else
                            {
                                String errorMsg = "File not found:" + filePath;
                                postShowDownloadTorrentFailToast(errorMsg);
                            }
                        }
                        else
                        {
                        // Any other result reports Http's last error text.
                        String errorMsg = http.getLastErrorText();
                        postShowDownloadTorrentFailToast(errorMsg);
                        }

                        // Sent for each entry that reaches this point while prompting, so the
                        // progress dialog closes.
                        if (!mAddWithoutPrompt) {
                        postShowDownloadTorrentSucceed();
                        }
                    }
                }
            }

            DownloadTorrentRunnable downloadTorrentRunnable = new DownloadTorrentRunnable(torrentNames, torrentUrls, addWithoutPrompt);

            mDownloadTorrentThread = new Thread(downloadTorrentRunnable);

            // The dialog title uses the first name, or nothing for an empty batch; auto-add
            // batches run without a dialog.
            if (!addWithoutPrompt) {
                String title = ((torrentNames.size() > 0)?torrentNames.get(0):"");
                ProgressDialogFragment.showProgressDialog(mThis,
                        getString(R.string.app_name), getString(R.string.downloading_torrent) + title);
            }


            mDownloadTorrentThread.start();

    }

	@Override
	public void onAddHttpDownload(String filePath, String folder, String fileName) {



	}

	@Override
	public void onAddTorrentDownload(String filePath, String tractTitle,
			String trackDescription, int[] selectedFiles, String savePath) {
		// A toast explains a refusal while downloads are paused, and another confirms a
		// non-negative queue result; nothing is shown when unbound or on RemoteException.
		if (checkDownloadConditions(true)) {
			int ret = -1;
	        if (mService != null) {
	        	try {
					ret = mService.queueTorrentDownload(filePath, tractTitle, trackDescription, selectedFiles, savePath);
					if (ret >= 0) {
						Toast.makeText(RssActivity.mThis, getString(R.string.download_is_queued), Toast.LENGTH_SHORT).show();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
	        }
		}
	}

}
