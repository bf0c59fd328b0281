package com.TorvoVio.DroiDownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.RemoteCallbackList;

import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.util.ApiPlatformAdapter;
import java.util.Vector;

/**
 * Android service that holds the download queue, wake and wifi locks, notifications, preferences
 * and the message codes shared with the UI. The REPORT_MSG_* and MSG_* codes,
 * MSG_COMPLETE_EXIT_PROCESS and the private REPORT_MSG together use each value from 1 to 58
 * exactly once, so one switch on a message code can tell them all apart. A new code should take 59
 * or above rather than reuse a value.
 */
public class DroiDownloaderService extends Service {

	private static String TAG = "DroiDownloaderService";

	/**
	 * Static, so it is shared by all code in the process and refers to whichever instance last
	 * assigned it.
	 */
	private static DroiDownloaderService mThis;
	
	ConnectivityManager mConnectMgr;
	aReceiver mConnectionReceiver;
	

	private ApiPlatformAdapter apiPlatformAdapter;
	
	// Wifi lock that keeps the radio awake while downloading.
	private WifiManager.WifiLock mWifiLock;

	// Wake locks
	private PowerManager.WakeLock mWakeLock;
	private PowerManager.WakeLock mWakeLockScreen;

	// Notification

	private static final int REPORT_MSG = 1;

	/**
	 * NotificationManager replaces a notification posted under the same id, so progress and
	 * finished use different ids to show side by side. These ids are separate from the message
	 * codes, so 18 and 19 here do not clash with MSG_TORRENT_SEEDING_TIMEOUT or
	 * MSG_START_NEXT_WAITING_TASK.
	 */
	private static final int GETVIDEOSERVICE_NOTIFICATION_PGS_ID = 18;
	private static final int GETVIDEOSERVICE_NOTIFICATION_FINISHED_ID = 19;

	private NotificationManager mNotificationMgr;

	/**
	 * Blank final: like USE_WIFI_ONLY, USE_ALL_NETWORKS, mMainHandler and the SHUTDOWN_*
	 * constants, it must be assigned exactly once in every constructor, or the class will not
	 * compile.
	 */
	private final String NOTIFICATION_CHANNEL_ID;

	private Notification.Builder mNotificationBuilder;
	private Notification mNotification;
	
	private int mStatusTaskNum;
	private int mStatusDownRate;
	private int mStatusUpRate;
	
    private PendingIntent mNotifyPendingItent;
	
	private NotificationChannel mNotifictionChannel;

	private Notification                mNotificationFinished;

	// Download queue
	private Vector<DownloadItem> mDownloadQueue;

	// Below is ipc data structure

	// Constants for communications between the UI and the service

	// IPC call from UI
    public static final int    DOWNLOAD_INFO_TITLE          	= 1;
    /**
     * The DOWNLOAD_INFO_* group, starting with DOWNLOAD_INFO_TITLE, reuses the values 1 to 4.
     * DOWNLOAD_INFO_PROGRESS equals REPORT_MSG_DOWNLOAD_PROGRESS and DOWNLOAD_INFO_VIDEOSIZE
     * equals REPORT_MSG_DOWNLOAD_FINISHED, so these values cannot be mixed into the same switch as
     * the message codes.
     */
    public static final int    DOWNLOAD_INFO_VEDIO_ID       	= 2;
    public static final int    DOWNLOAD_INFO_PROGRESS       	= 3;
    public static final int    DOWNLOAD_INFO_VIDEOSIZE       	= 4;

	// IPC call form Service
	public static final int    REPORT_MSG_DOWNLOAD_PROGRESS         	= 3;
	public static final int    REPORT_MSG_DOWNLOAD_FILES_PROGRESS   	= 33;
	public static final int    REPORT_MSG_DOWNLOAD_FILES_PROGRESS_ALL  	= 41;
	public static final int    REPORT_MSG_DOWNLOAD_FINISHED         	= 4;
	public static final int    REPORT_MSG_PEERS_STATUS 				= 37;
	public static final int    REPORT_MSG_PEERS_STATUS_ALL			= 40;
	public static final int    REPORT_MSG_REPORT_TORRENT_INFO       	= 38;
	public static final int    REPORT_MSG_TACKER_STATUS      		= 39;
	public static final int    REPORT_MSG_TACKER_STATUS_ALL      	= 42;
	public static final int    REPORT_MSG_UPDATE_PIECES_STATUS     	= 58;
	public static final int    REPORT_MSG_PARSE_TORRENT_READY       	= 5;
	public static final int    REPORT_MSG_HTTP_DOWNLOAD_PROGRESS    	= 8;
	public static final int    REPORT_MSG_HTTP_DOWNLOAD_ERROR       	= 9;
	public static final int    REPORT_MSG_HTTP_RESUME_CAPABILITY    	= 10;
	public static final int    REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED	= 14;
	public static final int    REPORT_MSG_INSERT_DOWNLOADED2DB      	= 15;
	public static final int    REPORT_MSG_REPORT_RSS_FEEDS          	= 47;
	public static final int    REPORT_MSG_GENERATE_MAGNETLINK_READY 	= 50;


	// Common but seldom used return code for multi purpose
	public static final int    REPORT_MSG_DOWNLOAD_ERROR    = 2;
	public static final int    REPORT_MSG_ON_ALERT    		= 43;
	public static final int    REPORT_MSG_SHOW_HISTORY      = 11;

	// Messages handled by the service
	public static final int    MSG_PARSE_TORRENT_REQ                		= 6;
	public static final int    MSG_START_UPDATE_THREAD_REQ          		= 7;
	public static final int    MSG_SCEDULE_ERROR_DOWNLOAD_RETRY     		= 12;
	public static final int    MSG_NETWORK_STATUS_CHANGED           		= 13;
	public static final int    MSG_RESUME_TORRENT_REQ               		= 16;
	public static final int    MSG_PAUSE_TORRENT_REQ                		= 17;
	public static final int    MSG_TORRENT_SEEDING_TIMEOUT          		= 18;
	public static final int    MSG_START_NEXT_WAITING_TASK          		= 19;
	public static final int    MSG_MANUALL_REMOVE_REQUIRED          		= 20;
	public static final int    MSG_SCAN_MDEDIA_FILE                 		= 22;
	public static final int    MSG_QUEUE_TORRENT_DOWNLOAD           		= 23;
	public static final int    MSG_UPDATE_DOWNLOADED2DB             		= 24;
	public static final int    MSG_REMOVE_FROM_DB                   		= 25;
	public static final int    MSG_THREAD_LOAD_PREFRENCES           		= 26;
	public static final int    MSG_BACKUP_TORRENT2QUEUE_TORRENT_DOWNLOAD	= 27;
	public static final int    MSG_HANDLE_NETWORK_AVAILABLE_IN_THREAD   	= 28;
	public static final int    MSG_SHOW_HISTRORY_IN_THREAD          		= 29;
	public static final int    MSG_TRY_RESTORY_WIFI_SLEEP_POLICY_IN_THREAD	= 30;
	public static final int    MSG_ENABLE_WIFI_SLEEP_NEVER_IN_THREAD    	= 31;
	public static final int    MSG_DISABLE_WIFI_SLEEP_NEVER_IN_THREAD   	= 32;
	public static final int    MSG_QUEUE_SET_DETAILS_TORRENT        		= 34;
	public static final int    MSG_POST_TORRENT_META_DATA_READY     		= 35;
	public static final int    MSG_POST_SHUTDOWN_BUSY               		= 36;
	public static final int    MSG_SHOW_TOAST_MSG                   		= 44;
	public static final int    MSG_BATTERY_LEVEL_CHANGED            		= 45;
	public static final int    MSG_REPORT_ALL_RSS_SETTINGS_IN_THREAD    	= 46;
	public static final int    MSG_REMOVE_RSS_SETTING_IN_THREAD     		= 48;
	public static final int    MSG_REPORT_SAVE_RSS_SETTING_IN_THREAD    	= 49;
	public static final int    MSG_SET_DETAILS_TORRENT_IN_THREAD    		= 51;
	public static final int    MSG_CLOSE_DB_IN_THREAD               		= 52;
	public static final int    MSG_EXIT_THREAD                      		= 53;
	public static final int    MSG_LOAD_DB_IN_THREAD                		= 54;
	public static final int    MSG_LOAD_FORCE_PAUSE_ALL_IN_THREAD   		= 55;
	public static final int    MSG_LOAD_FORCE_RESUME_ALL_IN_THREAD  		= 56;
	public static final int    MSG_CHECK_SHUTDOWN_ON_FINISH         		= 57;

	// Message data keys
	public static String MSG_IS_TORRENT_KEY                 = "MSG_IS_TORRENT_KEY";
	/**
	 * Each key's string equals its field name. The fields are static but not final, so a
	 * reassignment changes the key for every sender and reader in the process at once.
	 */
	public static String MSG_SAVE_DATE_KEY                  = "MSG_SAVE_DATE_KEY";
	public static String MSG_SAVE_PATH_KEY                  = "MSG_SAVE_PATH_KEY";
	public static String MSG_TORRENT_AVAILABILITY_KEY       = "MSG_TORRENT_AVAILABILITY_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY      = "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_SEEDERS_KEY    = "MSG_TORRENT_CONNECT_SEEDERS_KEY";
	public static String MSG_TORRENT_DESC_KEY               = "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY    = "MSG_TORRENT_DOWNLOADED_SIZE_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY          = "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY     = "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY     = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_TORRENT_ID_KEY                 = "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_NAME_KEY               = "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_PATH_KEY               = "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_PRIORITY_LIST_KEY      = "MSG_TORRENT_PRIORITY_LIST_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY           = "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_RATIO_KEY              = "MSG_TORRENT_RATIO_KEY";
	public static String MSG_TORRENT_REMOVE_FILES_KEY       = "MSG_TORRENT_REMOVE_FILES_KEY";
	public static String MSG_TORRENT_RESUAMBLEKEY           = "MSG_TORRENT_RESUAMBLEKEY";
	public static String MSG_TORRENT_SELECTED_LIST_KEY      = "MSG_TORRENT_SELECTED_LIST_KEY";
	public static String MSG_TORRENT_STATE_KEY              = "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY        = "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_TOTAL_SEEDERS_KEY      = "MSG_TORRENT_TOTAL_SEEDERS_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY         = "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY           = "MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY        = "MSG_TORRENT_UPLOAD_RATE_KEY";
	
	
	private long				mPrefMinFreeSpaceAlert;
	
	private long				mLastFreeSpaceNotify;

	

	////////////////////////////////////////////////////////////////////////////////
	// data structures

	// End of ipc data structure

	final RemoteCallbackList<IaDownloaderCbk> mCallbacks;
	private boolean         mFullPowerHeld;
	private HandlerThread   mOperateDbThread;
	private Handler	   mOperateDbThreadHandler;

	private boolean mNetowrkAvailable;

	private boolean mIsInDownloadState;

	private String mPauseDownloadReason;

	private boolean mIsChargerPlugged;
	private int mCurrentBatteryLevel;
	
	private String mSyncParseTorrent_torrentId;
	private String mSyncParseTorrent_torrentTitle;
	private String mSyncParseTorrent_torrentDesc;

	private String[] mSyncParseTorrent_fileNameList;
	private long[] mSyncParseTorrent_fileSizeList;

	public static final String DATA_DIR_NAME = "aDownloaderData";
	public static final String TEMP_DIR_NAME = "aDownloaderTmp";
	public final static String RSS_AUTO_DOWNLOAD_FOLDER = "Subscriptions";
	
	/**
	 * Static and shared across instances. It stays empty until something assigns it.
	 */
	public static String	mTorrentDataPath = "";


	libTorrent mLibTorrentInstance;


	private boolean             mPrefNotifyOpen;
	private boolean				mPrefKeepScreenOn;

	private boolean             mDownloadWhenCharging;
	private boolean             mLimitOnBatteryLevel;    //indicate user's desire to only download when battery level is above certain level
	private int                 mLimitBatteryLevel;


	private boolean             mExitWhenComplete;
	private boolean             mIpFilterDataLoaded;
	private boolean             mIpFilterDataLoading;
	private boolean             mCancelIpFilterDataLoading;

	// IP filter
	private static String UPDATE_IP_FILTER_TASK_NAME  = "Update IP filtering data";

	////////////////////////////////////////////////////////////////////////////////
	// Preference values
	public static int           mPrefMaxErrorRetry         = 10;
	/**
	 * Like mPrefMaxErrorRetry above, the preference fields are public static and mutable. Every
	 * class in the process reads and writes the same values, and they keep these defaults until
	 * reassigned.
	 */
	public static int           mPrefErrorRetryInterval 	= 2;
	public static int           mPrefMaxSeeding            	= 1;	// only seeding 1 torrent
	public static int           mPrefMaxActiveDownloading    = 3;

	public static int   		mPrefEnableDht 				= 1;
	public static int           mPrefDownloadLimit;
	public static int           mPrefUploadLimit;
	public static int           mPrefCacheSize             	= 1024; // cache size
	public static int           mPrefMaxConnections        	= 200;
	public static int           mPrefTorrentIncoming       	= 6890;

	public static int           mPrefSeedTimeLimit          	= 3600;	// 1 hour
	

	public static String        mPrefDefaultDownloadPath     = "";

	public static int           mPrefEncrytPrefRc4          	= 1;
	public static int			mPrefEncryptIn;
	public static int			mPrefEncryptOut;
	public static int			mPrefEncryptLevel			= 1;

	public static int           mPrefEnableEncrytion;
	public static boolean       mPrefEnableHttpProxy;

	public static boolean       mPrefEnableTorrentProxy;
	
	public static int			mPrefProxyType				= 1;
	public static String        mPrefProxyHost;
	public static int           mPrefProxyPort;
	public static String        mPrefProxyUser;
	public static String        mPrefProxyPass;
	public static boolean       mPrefProxyPeerConnections;

	public static int 			mPrefEnableLogging;
	public static boolean       mPrefLogToFile             	= true;
	public static final String	LOGGING_FILE_NAME			= "aDownloaderLogging.txt";

	public static int           mPrefEanbledIpFilter;
	public static String        mPrefAutoUpdateIpFilterUrl   = "";
	public static boolean       mPrefAutoUpdateIpFilter;

	public static String        mPrefIpFilterDataFile      	= "";
	public static long          mPrefIpFilterLastUpdateTime;
	
	/////////////////////////////////////////////////////////////////////////////////

	// Media file scanner
	MediaScannerNotifier mMediaScanner ;

	// Torrent database
	MyDbAdapter mdbAdapter;

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WLAN config

	private final int USE_WIFI_ONLY;
	private final int USE_ALL_NETWORKS;
	private int mPrefNetworkPolicy;

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Remote service binder
	private IaDownloaderService.Stub myRemoteServiceStub;

	// User binded or not counter
	private int mUiBinded;

	//////////////////////////////////////////////////////////////////////////////////
	// StartId called by onstart
	private int mServiceStartId;
	///////////////////////////////////////////////////////////////////////////////////
	
	private long mLastReportHttpStatusTime;

	////////////////////////////////////////////////////////////////////////////////////
	
	public final static int MSG_COMPLETE_EXIT_PROCESS = 21;
	
	////////////////////////////////////////////////////////////////////////////////////
	
	private final Handler mMainHandler;
	
	////////////////////////////////////////////////////////////////////////////////////
	
	private final int SHUTDOWN_NOT_STARTED;
	/**
	 * The three SHUTDOWN_* values are set in the constructor. They must differ from one another,
	 * or mShutdwonState cannot tell not started, ongoing and finished apart.
	 */
	private final int SHUTDOWN_ONGOING;
	private final int SHUTDOWN_FINISHED;
	private int mShutdwonState;
	
	/**
	 * Static, so the last measured free space is shared by every instance in the process rather
	 * than kept per service.
	 */
	private static long mCurrentExternalFreeSpace;
	
}
