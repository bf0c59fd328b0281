/*
 * Runs as a started and bound Android service that keeps a queue of HTTP and torrent downloads,
 * relays engine and downloader events to bound UI callbacks, and stores task and RSS state in a
 * database. Worker code calls the static report* and post* helpers, which pack their arguments
 * into a Bundle and either send a Message to mMainHandler on the main thread or post a
 * MyBackgroundRunnable to the operateDb HandlerThread. Both routes reach the single instance
 * through the static mThis, so onCreate must have set it before any helper runs. The main handler
 * updates VideoItem state in mDownloadQueue, starts waiting items through
 * tryStartQueuedWaitingDownload and broadcasts to mCallbacks, while the database thread loads
 * history, writes rows and reads RSS settings. Shutdown moves mShutdwonState from 1 to 2, after
 * which the main handler drops every message except 36 and 21, and message 21 stops the service
 * and ends the process.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.mydb.RssFeedDbItem;
import com.TorvoVio.DroiDownloader.mydb.RssFeedFilterItem;
import com.TorvoVio.DroiDownloader.mydb.TaskDbItem;
import com.TorvoVio.DroiDownloader.mydb.sqlDbAdapter;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;
import com.TorvoVio.DroiDownloader.util.ApiFeatures;
import com.TorvoVio.DroiDownloader.util.ApiPlatformAdapter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Android service that holds the download queue, wake and wifi locks, notifications, preferences
 * and the message codes shared with the UI. The REPORT_MSG_* and MSG_* codes,
 * MSG_COMPLETE_EXIT_PROCESS and the private REPORT_MSG together use each value from 1 to 58
 * exactly once, so one switch on a message code can tell them all apart. A new code should take 59
 * or above rather than reuse a value.
 * <p>
 * Foreground service that owns the download queue, the power and Wi-Fi locks and the status
 * notification (id 18). It pauses or resumes all downloads as network, charging and battery
 * conditions change.
 */
public class DroiDownloaderService extends Service {

	/**
	 * Used as the tag of both wake locks and of the Wi-Fi lock created in onCreate.
	 */
	private static String TAG = "DroiDownloaderService";

	/**
	 * Static, so it is shared by all code in the process and refers to whichever instance last
	 * assigned it.
	 * Static handle used as the Toast context and checked by the main handler before it processes
	 * messages.
	 * Every static method below dereferences this instance, so calling any of them while it is
	 * still null throws NullPointerException.
	 */
	private static DroiDownloaderService mThis;
	
	/**
	 * Set in onCreate; checkNetwork reports no network while it is still null.
	 */
	ConnectivityManager mConnectMgr;
	/**
	 * Created in the constructor, registered for connectivity, battery-changed, power-connected
	 * and power-disconnected broadcasts by startMonitoringConnection, and unregistered in
	 * onDestroy.
	 */
	aReceiver mConnectionReceiver;
	

	/**
	 * Filled by PrepareCompat; startForegroundCompat and stopForegroundCompat skip the foreground
	 * call while it is null.
	 */
	private ApiPlatformAdapter apiPlatformAdapter;
	
	// Wifi lock that keeps the radio awake while downloading.
	private WifiManager.WifiLock mWifiLock;

	// Wake locks
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Dim-screen wake lock, acquired only while the keep-screen-on preference is set; both
	 * releaseFullPower and loadPreferences release it.
	 */
	private PowerManager.WakeLock mWakeLockScreen;

	// Notification

	private static final int REPORT_MSG = 1;

	/**
	 * Id of the ongoing status notification; the literal 18 passed to notify,
	 * startForegroundCompat and stopForegroundCompat elsewhere in this class is this same value.
	 */
	private static final int GETVIDEOSERVICE_NOTIFICATION_PGS_ID = 18;
	/**
	 * Id of the per-file "downloaded" notification posted by notifyOpenVideoFile; reusing it means
	 * each new finished notification replaces the previous one.
	 */
	private static final int GETVIDEOSERVICE_NOTIFICATION_FINISHED_ID = 19;

	/**
	 * Looked up in onCreate; updateStatusBar returns without doing anything while it is null.
	 */
	private NotificationManager mNotificationMgr;

	/**
	 * Final, set by its initialiser like USE_WIFI_ONLY and USE_ALL_NETWORKS; mMainHandler and the
	 * SHUTDOWN_* constants are blank finals assigned once in the constructor.
	 */
	private final String NOTIFICATION_CHANNEL_ID = "com.TorvoVio.DroiDownloader";

	/**
	 * Created once by initNotification and reused; updateStatusBar changes only its content text
	 * and rebuilds mNotification from it.
	 */
	private Notification.Builder mNotificationBuilder;
	/**
	 * The built status notification; it is null until notifyDownloadingInit runs, and
	 * updateStatusBar does nothing before that.
	 */
	private Notification mNotification;
	
	/**
	 * Active download count shown in the status text, recomputed by tryStartQueuedWaitingDownload
	 * after every start attempt.
	 */
	private int mStatusTaskNum;
	/**
	 * Aggregate download rate for the status text; message 3 adds the HTTP rates to the engine
	 * rate, message 8 uses the HTTP rates alone, and both rates reset to 0 when no item is active.
	 */
	private int mStatusDownRate;
	/**
	 * Aggregate upload rate; only the engine report in message 3 sets it above zero.
	 */
	private int mStatusUpRate;
	
    /**
     * Opens the DroiDownloader activity when the status notification is tapped; created once and
     * reused.
     */
    private PendingIntent mNotifyPendingItent;
	
	/**
	 * Created only on API 26 and above, where a notification must name a channel.
	 */
	private NotificationChannel mNotifictionChannel;

	private Notification                mNotificationFinished;

	// Download queue
	private Vector<DownloadItem> mDownloadQueue;

	// Below is ipc data structure

	// Constants for communications between the UI and the service

	// IPC call from UI
    public static final int    DOWNLOAD_INFO_TITLE          	= 1;
    /**
     * Together with DOWNLOAD_INFO_TITLE these are the infoType values of _GetDownloadItemInfo,
     * which returns the URL for 1, the hash id for 2, the progress for 3 and the size for 4; they
     * share no switch with the message codes.
     */
    public static final int    DOWNLOAD_INFO_VEDIO_ID       	= 2;
    public static final int    DOWNLOAD_INFO_PROGRESS       	= 3;
    public static final int    DOWNLOAD_INFO_VIDEOSIZE       	= 4;

	// IPC call form Service
	public static final int    REPORT_MSG_DOWNLOAD_PROGRESS         	= 3;
	/**
	 * The main handler and MyBackgroundRunnable switch on the numeric literals, not on these
	 * names, so changing a value here does not move its case. Sent by reportTorrentFilesProgress
	 * and forwarded as onTorrentFilesProcess.
	 */
	public static final int    REPORT_MSG_DOWNLOAD_FILES_PROGRESS   	= 33;
	/**
	 * Sent by reportTorrentFilesProgressEx with parallel arrays, one entry per file.
	 */
	public static final int    REPORT_MSG_DOWNLOAD_FILES_PROGRESS_ALL  	= 41;
	/**
	 * Sent by reportDownloadFinished; the handler removes the item from the queue before telling
	 * the callbacks.
	 */
	public static final int    REPORT_MSG_DOWNLOAD_FINISHED         	= 4;
	/**
	 * Sent by reportTorrentPeersStatus for a single peer.
	 */
	public static final int    REPORT_MSG_PEERS_STATUS 				= 37;
	/**
	 * Sent by reportTorrentPeersStatusEx with one array entry per peer.
	 */
	public static final int    REPORT_MSG_PEERS_STATUS_ALL			= 40;
	/**
	 * Sent by reportTorrentInfo, which handleSetDetails triggers through the engine's
	 * ReportTorrentInfo.
	 */
	public static final int    REPORT_MSG_REPORT_TORRENT_INFO       	= 38;
	/**
	 * Sent by reportTorrentTrackerStatus for a single tracker.
	 */
	public static final int    REPORT_MSG_TACKER_STATUS      		= 39;
	/**
	 * Sent by reportTorrentTrackerStatusEx with one array entry per tracker.
	 */
	public static final int    REPORT_MSG_TACKER_STATUS_ALL      	= 42;
	/**
	 * Sent by reportPiecesStatus; the piece bitmap bytes are forwarded unchanged.
	 */
	public static final int    REPORT_MSG_UPDATE_PIECES_STATUS     	= 58;
	/**
	 * Sent by onParseTorrentReady after an asynchronous parse; also produced directly by the
	 * message 6 handler when the parse cannot start.
	 */
	public static final int    REPORT_MSG_PARSE_TORRENT_READY       	= 5;
	/**
	 * Sent by reportHttpDownloadProgress; this is the only path that updates HTTP item sizes and
	 * speed.
	 */
	public static final int    REPORT_MSG_HTTP_DOWNLOAD_PROGRESS    	= 8;
	/**
	 * Sent by reportHttpDownloadError; the handler stores state 10 and then applies the retry
	 * rules.
	 */
	public static final int    REPORT_MSG_HTTP_DOWNLOAD_ERROR       	= 9;
	/**
	 * Sent by reportHttpResumable; the row is rewritten only when the flag actually changes.
	 */
	public static final int    REPORT_MSG_HTTP_RESUME_CAPABILITY    	= 10;
	/**
	 * Sent by onUpdateTorrentProgressFinished at the end of an engine progress round.
	 */
	public static final int    REPORT_MSG_UPDATE_TORRENT_PGS_FINISHED	= 14;
	/**
	 * Handled on the database thread, not by the main handler; it inserts the row for a newly
	 * queued item.
	 */
	public static final int    REPORT_MSG_INSERT_DOWNLOADED2DB      	= 15;
	/**
	 * Sent by reportRssFeeds from the database thread with the list read from the RSS tables.
	 */
	public static final int    REPORT_MSG_REPORT_RSS_FEEDS          	= 47;
	/**
	 * Sent by onGenerateMagnetLinkReady after shareTorrentMagnetLink asks the engine for a link.
	 */
	public static final int    REPORT_MSG_GENERATE_MAGNETLINK_READY 	= 50;


	// Common but seldom used return code for multi purpose
	public static final int    REPORT_MSG_DOWNLOAD_ERROR    = 2;
	/**
	 * Sent by onAlert and forwarded to callbacks as onAlert with the timestamp, category, id and
	 * text.
	 */
	public static final int    REPORT_MSG_ON_ALERT    		= 43;
	public static final int    REPORT_MSG_SHOW_HISTORY      = 11;

	// Messages handled by the service
	public static final int    MSG_PARSE_TORRENT_REQ                		= 6;
	/**
	 * Handled on the main thread; starts the engine's update thread only when an engine instance
	 * exists.
	 */
	public static final int    MSG_START_UPDATE_THREAD_REQ          		= 7;
	/**
	 * Sent with a delay by handleDownloadVideoError; its handler resets the first retryable
	 * errored item to state 0 and tries to start a waiting item.
	 */
	public static final int    MSG_SCEDULE_ERROR_DOWNLOAD_RETRY     		= 12;
	/**
	 * Re-reads connectivity into mNetowrkAvailable and re-evaluates whether downloads may run.
	 */
	public static final int    MSG_NETWORK_STATUS_CHANGED           		= 13;
	/**
	 * Resumes one item by id on the main thread through _ResumeDownload.
	 */
	public static final int    MSG_RESUME_TORRENT_REQ               		= 16;
	/**
	 * Pauses one item by id on the main thread through _PauseDownload.
	 */
	public static final int    MSG_PAUSE_TORRENT_REQ                		= 17;
	/**
	 * Sent with a delay of the seed time limit in milliseconds, or 0 to stop seeding at once; its
	 * handler reports the torrent as finished.
	 */
	public static final int    MSG_TORRENT_SEEDING_TIMEOUT          		= 18;
	/**
	 * Posted by postStartNextWaitingTask to try starting the next waiting item.
	 */
	public static final int    MSG_START_NEXT_WAITING_TASK          		= 19;
	/**
	 * Shows a toast naming the item whose files must be removed by hand.
	 */
	public static final int    MSG_MANUALL_REMOVE_REQUIRED          		= 20;
	/**
	 * Passes a saved path to the media scanner on the main thread.
	 */
	public static final int    MSG_SCAN_MDEDIA_FILE                 		= 22;
	/**
	 * Adds a torrent or restored task to the queue; both the database thread (message 27 and
	 * loadDbHistory) and restored history funnel into it.
	 */
	public static final int    MSG_QUEUE_TORRENT_DOWNLOAD           		= 23;
	/**
	 * Handled on the database thread; writes the row from values captured when the message was
	 * built.
	 */
	public static final int    MSG_UPDATE_DOWNLOADED2DB             		= 24;
	/**
	 * Handled on the database thread; deletes the row and, depending on the link type, the torrent
	 * and resume files.
	 */
	public static final int    MSG_REMOVE_FROM_DB                   		= 25;
	public static final int    MSG_THREAD_LOAD_PREFRENCES           		= 26;
	/**
	 * Handled on the database thread; copies a torrent file into the data folder, then sends
	 * message 23 to the main handler.
	 */
	public static final int    MSG_BACKUP_TORRENT2QUEUE_TORRENT_DOWNLOAD	= 27;
	/**
	 * Handled exactly like message 54: reload the history, report it, and check whether the IP
	 * filter needs refreshing.
	 */
	public static final int    MSG_HANDLE_NETWORK_AVAILABLE_IN_THREAD   	= 28;
	/**
	 * Handled on the database thread; reports the stored history and the current queue to the
	 * callbacks.
	 */
	public static final int    MSG_SHOW_HISTRORY_IN_THREAD          		= 29;
	public static final int    MSG_TRY_RESTORY_WIFI_SLEEP_POLICY_IN_THREAD	= 30;
	public static final int    MSG_ENABLE_WIFI_SLEEP_NEVER_IN_THREAD    	= 31;
	public static final int    MSG_DISABLE_WIFI_SLEEP_NEVER_IN_THREAD   	= 32;
	/**
	 * Main-thread variant of the details request; message 51 does the same work on the database
	 * thread.
	 */
	public static final int    MSG_QUEUE_SET_DETAILS_TORRENT        		= 34;
	/**
	 * Sent when torrent metadata arrives; gives the named file a default priority of 1 if no
	 * priorities are set yet.
	 */
	public static final int    MSG_POST_TORRENT_META_DATA_READY     		= 35;
	/**
	 * Handled twice: a MyBackgroundRunnable on a new thread re-sends it to the main handler, which
	 * broadcasts onShutdownBusy; it is one of the two codes that pass while shutdown is ongoing.
	 */
	public static final int    MSG_POST_SHUTDOWN_BUSY               		= 36;
	/**
	 * Shows a toast for a string resource id carried under "StringId".
	 */
	public static final int    MSG_SHOW_TOAST_MSG                   		= 44;
	/**
	 * Carries charger state and battery level; the handler stores them and re-evaluates the
	 * download conditions.
	 */
	public static final int    MSG_BATTERY_LEVEL_CHANGED            		= 45;
	/**
	 * Handled on the database thread; reads every RSS feed and its filter and reports them through
	 * message 47.
	 */
	public static final int    MSG_REPORT_ALL_RSS_SETTINGS_IN_THREAD    	= 46;
	/**
	 * Handled on the database thread; deletes a feed and its filter row.
	 */
	public static final int    MSG_REMOVE_RSS_SETTING_IN_THREAD     		= 48;
	/**
	 * Handled on the database thread; inserts or updates a feed and its filter.
	 */
	public static final int    MSG_REPORT_SAVE_RSS_SETTING_IN_THREAD    	= 49;
	/**
	 * Handled on the database thread by handleSetDetails.
	 */
	public static final int    MSG_SET_DETAILS_TORRENT_IN_THREAD    		= 51;
	/**
	 * Handled on the database thread; closes the adapter so the next database call reopens it.
	 */
	public static final int    MSG_CLOSE_DB_IN_THREAD               		= 52;
	/**
	 * Handled on the database thread by sending message 21 to the main handler, so the exit comes
	 * after every database job queued before it.
	 */
	public static final int    MSG_EXIT_THREAD                      		= 53;
	/**
	 * Posted by onCreate as its last step; loads stored tasks back into the queue.
	 */
	public static final int    MSG_LOAD_DB_IN_THREAD                		= 54;
	public static final int    MSG_LOAD_FORCE_PAUSE_ALL_IN_THREAD   		= 55;
	public static final int    MSG_LOAD_FORCE_RESUME_ALL_IN_THREAD  		= 56;
	/**
	 * Checks, after an item finishes, whether the exit-when-complete preference allows shutting
	 * down now.
	 */
	public static final int    MSG_CHECK_SHUTDOWN_ON_FINISH         		= 57;

	// Message data keys
	public static String MSG_IS_TORRENT_KEY                 = "MSG_IS_TORRENT_KEY";
	/**
	 * Save date string; in message 4 it may be null, and the handler then takes the date from the
	 * queued item.
	 */
	public static String MSG_SAVE_DATE_KEY                  = "MSG_SAVE_DATE_KEY";
	/**
	 * Save path; in message 4 a null value is replaced by the item's saved-to path, and message 22
	 * uses it as the folder to scan.
	 */
	public static String MSG_SAVE_PATH_KEY                  = "MSG_SAVE_PATH_KEY";
	public static String MSG_TORRENT_AVAILABILITY_KEY       = "MSG_TORRENT_AVAILABILITY_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY      = "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_SEEDERS_KEY    = "MSG_TORRENT_CONNECT_SEEDERS_KEY";
	/**
	 * Holds a torrent comment in message 5 but an info hash in message 23, where it becomes the
	 * localLink argument of _QueueDownloadEx.
	 */
	public static String MSG_TORRENT_DESC_KEY               = "MSG_TORRENT_DESC_KEY";
	/**
	 * Downloaded byte count; message 33 also uses it for the bytes received of one file.
	 */
	public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY    = "MSG_TORRENT_DOWNLOADED_SIZE_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY          = "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY     = "MSG_TORRENT_FILE_NAME_LIST_KEY";
	/**
	 * Holds a long array in message 5, but a single int file index in message 35.
	 */
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY     = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_TORRENT_ID_KEY                 = "MSG_TORRENT_ID_KEY";
	/**
	 * Holds a display name in most messages, but a file path in message 8 and the URL in message
	 * 9.
	 */
	public static String MSG_TORRENT_NAME_KEY               = "MSG_TORRENT_NAME_KEY";
	/**
	 * Holds the source link or torrent path in most messages, but the details URL in message 34.
	 */
	public static String MSG_TORRENT_PATH_KEY               = "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_PRIORITY_LIST_KEY      = "MSG_TORRENT_PRIORITY_LIST_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY           = "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_RATIO_KEY              = "MSG_TORRENT_RATIO_KEY";
	/**
	 * Remove-files option handed from _CancelDownload to removeFrom2Db.
	 */
	public static String MSG_TORRENT_REMOVE_FILES_KEY       = "MSG_TORRENT_REMOVE_FILES_KEY";
	/**
	 * Holds a boolean in messages 10 and 23, but in message 24 the whole extra string with file
	 * priorities and the "CanResume" marker.
	 */
	public static String MSG_TORRENT_RESUAMBLEKEY           = "MSG_TORRENT_RESUAMBLEKEY";
	public static String MSG_TORRENT_SELECTED_LIST_KEY      = "MSG_TORRENT_SELECTED_LIST_KEY";
	public static String MSG_TORRENT_STATE_KEY              = "MSG_TORRENT_STATE_KEY";
	/**
	 * Total peer count in message 3, but the file index in message 33.
	 */
	public static String MSG_TORRENT_TOTAL_PEERS_KEY        = "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_TOTAL_SEEDERS_KEY      = "MSG_TORRENT_TOTAL_SEEDERS_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY         = "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_UPLOADED_KEY           = "MSG_TORRENT_UPLOADED_KEY";
	/**
	 * Upload rate; message 3 copies it into mStatusUpRate only for the aggregate report with an
	 * empty id.
	 */
	public static String MSG_TORRENT_UPLOAD_RATE_KEY        = "MSG_TORRENT_UPLOAD_RATE_KEY";
	
	
	/**
	 * Threshold in bytes below which updateStatusBar warns about free space; loadPreferences
	 * replaces it with the preference in megabytes, so "20" gives 20 * 1024 * 1024 = 20,971,520. A
	 * value of 0 or less turns the warning off.
	 */
	private long				mPrefMinFreeSpaceAlert = 20 * 1024 * 1024; // 20M
	
	/**
	 * Time in milliseconds of the last low-space toast; updateStatusBar shows another one only
	 * after 10,000 ms have passed.
	 */
	private long				mLastFreeSpaceNotify;

	

	////////////////////////////////////////////////////////////////////////////////
	// data structures

	// End of ipc data structure

	final RemoteCallbackList<IaDownloaderCbk> mCallbacks = new RemoteCallbackList<IaDownloaderCbk>();
	private boolean         mFullPowerHeld;
	/**
	 * Started in onCreate; nearly every postThread* helper queues work on it, so database jobs run
	 * one at a time in the order they were posted.
	 */
	private HandlerThread   mOperateDbThread = new HandlerThread("operateDb");
	/**
	 * Created from the started thread's looper in onCreate; the postThread* helpers dereference
	 * it, so they must not run before that.
	 */
	private Handler	   mOperateDbThreadHandler;

	/**
	 * Written only by the message 13 handler from checkNetwork(false) and read by
	 * handleDownloadConditionsChanged.
	 */
	private boolean mNetowrkAvailable;

	/**
	 * Starts true so that the first evaluation only pauses when a condition fails;
	 * handleDownloadConditionsChanged flips it and force-pauses or resumes every item.
	 */
	private boolean mIsInDownloadState = true;

	/**
	 * Last pause reason; it is compared before each change so the callbacks are notified only when
	 * the reason differs, and it keeps its value after downloads resume.
	 */
	private String mPauseDownloadReason = "";

	/**
	 * Charger state as last delivered by message 45 or handleBattachedChanged.
	 */
	private boolean mIsChargerPlugged;
	/**
	 * Battery level as last delivered; message 45 keeps the old value when the new level is
	 * negative.
	 */
	private int mCurrentBatteryLevel;
	
	/**
	 * Together with the fields below, filled by onSyncParseTorrentReady while _QueueDownload's
	 * SyncParseTorrent call runs, then read and cleared by _QueueDownload.
	 */
	private String mSyncParseTorrent_torrentId;
	private String mSyncParseTorrent_torrentTitle;
	private String mSyncParseTorrent_torrentDesc;

	private String[] mSyncParseTorrent_fileNameList;
	private long[] mSyncParseTorrent_fileSizeList;

	/**
	 * removeFrom2Db and backupTorrent2DataDir spell this folder name as a literal, so a rename
	 * must change them as well.
	 */
	public static final String DATA_DIR_NAME = "aDownloaderData";
	/**
	 * createDataDirs spells this folder name as a literal.
	 */
	public static final String TEMP_DIR_NAME = "aDownloaderTmp";
	/**
	 * _QueueDownload spells this folder name as a literal when it builds a default torrent save
	 * path.
	 */
	public final static String RSS_AUTO_DOWNLOAD_FOLDER = "Subscriptions";
	
	/**
	 * Set by loadPreferences to the database folder path with a trailing slash.
	 */
	public static String	mTorrentDataPath = "";


	libTorrent mLibTorrentInstance;


	/**
	 * The constructor sets it true, but loadPreferences replaces it with the preference, whose
	 * default is false.
	 */
	private boolean             mPrefNotifyOpen;
	/**
	 * Read by acquireFullPower and loadPreferences to decide whether the dim-screen lock is held
	 * while downloading.
	 */
	private boolean				mPrefKeepScreenOn;

	/**
	 * When set, handleDownloadConditionsChanged allows downloads only while the charger is
	 * plugged, and the battery-level rule is not consulted.
	 */
	private boolean             mDownloadWhenCharging;
	/**
	 * Checked only when the charging-only rule is off.
	 */
	private boolean             mLimitOnBatteryLevel;    //indicate user's desire to only download when battery level is above certain level
	/**
	 * A level strictly below this pauses downloads; at exactly this level they may run.
	 */
	private int                 mLimitBatteryLevel;


	/**
	 * When set, finishing and seeding transitions post message 57, which shuts down once nothing
	 * downloads and no UI is bound.
	 */
	private boolean             mExitWhenComplete;
	/**
	 * Set only when a load imported at least one range; handleIpFilterUpdateTask clears it so a
	 * fresh file is loaded again.
	 */
	private boolean             mIpFilterDataLoaded;
	/**
	 * Guards loadIpFilterData against starting a second load while one runs; the loader clears it
	 * at its end.
	 */
	private boolean             mIpFilterDataLoading;
	/**
	 * Asks the running loader to stop; the loader resets it to false when it ends.
	 */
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
	 * Retry interval in seconds.
	 */
	public static int           mPrefErrorRetryInterval 	= 2;
	/**
	 * Seeding slots; message 3 stops a torrent at once instead of seeding when this many items are
	 * already in state 16.
	 */
	public static int           mPrefMaxSeeding            	= 1;	// only seeding 1 torrent
	/**
	 * Most items in the downloading state at once; loadPreferences replaces the default 3 with the
	 * preference, whose default is 10.
	 */
	public static int           mPrefMaxActiveDownloading    = 3;

	/**
	 * Stored as 1 or 0 from the boolean DHT preference.
	 */
	public static int   		mPrefEnableDht 				= 1;
	/**
	 * Stored in bytes per second as the preference in kilobytes times 1024, so "100" gives
	 * 102,400; 0 comes from the default "0".
	 */
	public static int           mPrefDownloadLimit;
	public static int           mPrefUploadLimit;
	/**
	 * Read from the cache size preference, default "1024".
	 */
	public static int           mPrefCacheSize             	= 1024; // cache size
	/**
	 * Replaced by loadPreferences, whose default string is "500" rather than 200.
	 */
	public static int           mPrefMaxConnections        	= 200;
	/**
	 * Incoming port; a random port from 5000 to 65535 replaces it when the random-port preference
	 * is set.
	 */
	public static int           mPrefTorrentIncoming       	= 6890;

	/**
	 * In seconds; message 3 multiplies it by 1000 for the delay of the seeding timeout, and 0 or
	 * less means no timed end.
	 */
	public static int           mPrefSeedTimeLimit          	= 3600;	// 1 hour
	

	/**
	 * Set by loadPreferences; when the preference is empty the value from
	 * MyUtils.getDefaultSavePath is stored back into it.
	 */
	public static String        mPrefDefaultDownloadPath     = "";

	/**
	 * Stored as 1 or 0 from the RC4 preference.
	 */
	public static int           mPrefEncrytPrefRc4          	= 1;
	public static int			mPrefEncryptIn;
	public static int			mPrefEncryptOut;
	/**
	 * Read from the encryption level preference, default "2".
	 */
	public static int			mPrefEncryptLevel			= 1;

	/**
	 * Stored as 1 or 0 from the encryption preference, default on.
	 */
	public static int           mPrefEnableEncrytion;
	public static boolean       mPrefEnableHttpProxy;

	public static boolean       mPrefEnableTorrentProxy;
	
	/**
	 * Read from the proxy type preference, default "1".
	 */
	public static int			mPrefProxyType				= 1;
	public static String        mPrefProxyHost;
	public static int           mPrefProxyPort;
	public static String        mPrefProxyUser;
	public static String        mPrefProxyPass;
	public static boolean       mPrefProxyPeerConnections;

	/**
	 * Stored as 1 or 0 from the logging preference, default on.
	 */
	public static int 			mPrefEnableLogging;
	public static boolean       mPrefLogToFile             	= true;
	public static final String	LOGGING_FILE_NAME			= "aDownloaderLogging.txt";

	/**
	 * Stored as 1 or 0; when 1, loadPreferences and the IP filter update both load the filter
	 * data.
	 */
	public static int           mPrefEanbledIpFilter;
	/**
	 * Left empty for the session in which loadPreferences writes a default into the preference;
	 * the next call reads it back.
	 */
	public static String        mPrefAutoUpdateIpFilterUrl   = "";
	public static boolean       mPrefAutoUpdateIpFilter;

	/**
	 * Destination of the unpacked or renamed filter download and the file read by
	 * loadIpFilterData; when unset it defaults to the download folder plus "bt_level1.dat".
	 */
	public static String        mPrefIpFilterDataFile      	= "";
	/**
	 * Time in milliseconds of the last filter refresh; checkIpFilterUpdate queues a new download
	 * once a week has passed.
	 */
	public static long          mPrefIpFilterLastUpdateTime;
	
	/////////////////////////////////////////////////////////////////////////////////

	// Media file scanner
	MediaScannerNotifier mMediaScanner ;

	// Torrent database
	MyDbAdapter mdbAdapter;

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// WLAN config

	private final int USE_WIFI_ONLY = 1;
	/**
	 * checkNetwork compares the policy with the literal 1 instead of USE_WIFI_ONLY; any other
	 * value means any connected network.
	 */
	private final int USE_ALL_NETWORKS = 2;
	/**
	 * Overwritten by loadPreferences from a string preference whose default is "2".
	 */
	private int mPrefNetworkPolicy = USE_ALL_NETWORKS;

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
	 * Set while saveAndShutdown runs; several handlers compare with the literal 2 instead of this
	 * name.
	 */
	private final int SHUTDOWN_ONGOING;
	private final int SHUTDOWN_FINISHED;
	/**
	 * Starts at 1 and only moves forward: 2 once saveAndShutdown begins, 3 when message 21
	 * arrives.
	 */
	private int mShutdwonState;
	
	/**
	 * Static so that the static report helpers can refresh it after each progress report;
	 * updateStatusBar compares it with the alert threshold.
	 */
	private static long mCurrentExternalFreeSpace;
	
	/**
	 * Builds the binder stub and the main-thread handler as anonymous inner classes that read
	 * service fields when they run, then sets the shutdown constants. A Handler created with no
	 * looper binds to the constructing thread's looper, and the system constructs services on the
	 * main thread.
	 */
	public DroiDownloaderService() {
		mPrefNotifyOpen = true;
		mPrefKeepScreenOn = false;
		mDownloadWhenCharging = false;
		mLimitOnBatteryLevel = false;
		mLimitBatteryLevel = 10;
		mExitWhenComplete = false;
		mIpFilterDataLoaded = false;
		mIpFilterDataLoading = false;
		mCancelIpFilterDataLoading = false;

		// Stub methods run on binder threads, not the main thread; most forward their work through
		// a post* or postThread* helper, while the priority, tracker, recheck and magnet methods
		// read the queue and call the engine directly.
		myRemoteServiceStub = new IaDownloaderService.Stub() {
			@Override
			public void registerCallback(IaDownloaderCbk cbk) {
				// Counted even when cbk is null, and read by message 57 so the service exits on
				// completion only when no UI is bound.
				mUiBinded++;
				if (cbk != null) {
					mCallbacks.register(cbk);
					// A client that registers during shutdown gets a toast and, through a new
					// thread, onShutdownBusy; otherwise it receives the stored history and the RSS
					// settings.
					if (mShutdwonState != SHUTDOWN_NOT_STARTED) {
						Toast.makeText(mThis,
								getString(R.string.shutdown_in_progress),
								Toast.LENGTH_SHORT).show();
						postThreadCallbackShutdownUI();
					} else {
						postThreadCallbackShowHistory();
						postThreadReportAllRssSettings();
					}
				}
			}

			@Override
			public void unregisterCallback(IaDownloaderCbk cbk) {
				if (cbk != null) {
					// Decrements only for non-null callbacks and never below 0.
					if (mUiBinded > 0) {
						mUiBinded--;
					}
					mCallbacks.unregister(cbk);
				}
			}

			@Override
			public int QueueDownload(String url, String title, String desc)
					throws RemoteException {
				// desc becomes the extraInfo argument, which _QueueDownload treats as the save
				// path; null makes it build a default path.
				return _QueueDownload(url, title, desc);
			}

			@Override
			public int CancelDownload(String torrentId, int cancelMode)
					throws RemoteException {
				VideoItem item = getVideoItemById(torrentId);
				// State 16 or a finished download with cancelMode 0 ends seeding through message
				// 18, which reports the item finished instead of deleting it.
				if (item != null
						&& (item.getVideoState() == 16 || item.downloadFinished())
						&& cancelMode == 0) {
					postTorrentSeedingTimeout(torrentId, 0);
					return 0;
				}
				return _CancelDownload(torrentId, cancelMode);
			}

			@Override
			public void reloadPreferences() throws RemoteException {
				loadPreferences();
			}

			@Override
			public void loadHistory() throws RemoteException {
				// Asks the engine for fresh progress first, so the history report that follows on
				// the database thread is current.
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().forceUpdateProgress();
				}
				postThreadCallbackShowHistory();
			}

			@Override
			public void shutdown() throws RemoteException {
				// saveAndShutdown returns at once when a shutdown is already under way.
				saveAndShutdown();
			}

			@Override
			public int parseTorrent(String torrentFile) throws RemoteException {
				// Parsing is asynchronous; the result arrives later through onParseTorrentReady
				// and message 5, so 0 does not mean success.
				postParseTorrent(torrentFile);
				return 0;
			}

			@Override
			public int queueTorrentDownload(String torrentPath,
					String torrentId, String torrentName, int[] priorityList,
					String torrentDesc) throws RemoteException {
				// The torrent is still queued while downloads are paused; _QueueDownloadEx then
				// force-pauses it, and the toast only informs the user.
				if (!mIsInDownloadState) {
					Toast.makeText(mThis,
							getString(R.string.download_paused_on_conditions),
							Toast.LENGTH_SHORT).show();
				}
				postThreadBackupTorrent2QueueTorrentDownload(torrentPath,
						torrentId, torrentName, priorityList, torrentDesc);
				return 0;
			}

			@Override
			public int pauseTorrent(String torrentId) throws RemoteException {
				postPauseTorrent(torrentId);
				return 0;
			}

			@Override
			public int resumeTorrent(String torrentId) throws RemoteException {
				// Refused with -1 while conditions keep downloads paused.
				if (!mIsInDownloadState) {
					Toast.makeText(mThis,
							getString(R.string.download_paused_on_conditions),
							Toast.LENGTH_SHORT).show();
					return -1;
				}
				postResumeTorrent(torrentId);
				return 0;
			}

			@Override
			public int setDetailsTorrent(String torrentId, String detailsUrl)
					throws RemoteException {
				// The engine call runs on the binder thread and its result is returned, while
				// handleSetDetails also runs later on the database thread.
				boolean isSet = libTorrent.getInstance() != null ? libTorrent
						.getInstance().setDetailsTorrent(torrentId) : false;
				postThreadSetDetailsTorrent(torrentId, detailsUrl);
				return isSet ? 1 : 0;
			}

			@Override
			public int updateFilePriority(String torrentId, int fileIndex,
					int priority) throws RemoteException {
				if (!mIsInDownloadState) {
					Toast.makeText(mThis,
							getString(R.string.download_paused_on_conditions),
							Toast.LENGTH_SHORT).show();
					return -1;
				}
				// Updates the in-memory priorities first, so the next database write stores them,
				// and then tells the engine if it exists.
				DownloadItem item = getDownloadItemById(torrentId);
				if (item != null) {
					item.getVideoItem().updateTorrentFilesPriority(fileIndex,
							priority);
					if (libTorrent.getInstance() != null) {
						libTorrent.getInstance().updateFilePriority(torrentId,
								fileIndex, priority);
					}
				}
				return 0;
			}

			@Override
			public int updateFilePriorityEx(String torrentId, int[] priorities)
					throws RemoteException {
				if (!mIsInDownloadState) {
					Toast.makeText(mThis,
							getString(R.string.download_paused_on_conditions),
							Toast.LENGTH_SHORT).show();
					return -1;
				}
				DownloadItem item = getDownloadItemById(torrentId);
				if (item != null) {
					item.getVideoItem().updateTorrentFilesPriorityEx(priorities);
					if (libTorrent.getInstance() != null) {
						libTorrent.getInstance().updateFilePriorityEx(torrentId,
								priorities);
					}
				}
				return 0;
			}

			@Override
			public int updateTrackers(String torrentId, String[] trackerUrls,
					int[] trackerTiers, int option1, int option2)
					throws RemoteException {
				if (!mIsInDownloadState) {
					Toast.makeText(mThis,
							getString(R.string.download_paused_on_conditions),
							Toast.LENGTH_SHORT).show();
					return -1;
				}
				// Returns the engine's result, or 0 when no engine exists.
				return libTorrent.getInstance() != null ? libTorrent
						.getInstance().updateTrackers(torrentId, trackerUrls,
								trackerTiers, option1, option2) : 0;
			}

			@Override
			public int reportAllRssSettings() throws RemoteException {
				postThreadReportAllRssSettings();
				return 0;
			}

			@Override
			public int saveRssFeedSetting(RssFeedSettings settings)
					throws RemoteException {
				postThreadSaveRssSetting(settings);
				return 0;
			}

			@Override
			public int removeRssSetting(String feedUrl) throws RemoteException {
				postThreadRemoveRssSetting(feedUrl);
				return 0;
			}

			@Override
			public int forceTorrentRecheck(String torrentId)
					throws RemoteException {
				if (!mIsInDownloadState) {
					Toast.makeText(mThis,
							getString(R.string.download_paused_on_conditions),
							Toast.LENGTH_SHORT).show();
					return -1;
				}
				// Only items present in the queue are rechecked.
				if (getDownloadItemById(torrentId) != null
						&& libTorrent.getInstance() != null) {
					libTorrent.getInstance().ForceRecheck(torrentId);
				}
				return 0;
			}

			@Override
			public int shareTorrentMagnetLink(String torrentId)
					throws RemoteException {
				if (!mIsInDownloadState) {
					Toast.makeText(mThis,
							getString(R.string.download_paused_on_conditions),
							Toast.LENGTH_SHORT).show();
					return -1;
				}
				if (getDownloadItemById(torrentId) != null
						&& libTorrent.getInstance() != null) {
					libTorrent.getInstance().GenerateMagnetLink(torrentId);
				}
				return 0;
			}

			@Override
			public int IsTorrentFile(String filePath) throws RemoteException {
				// Returns 0 when no engine exists.
				return libTorrent.getInstance() != null ? libTorrent
						.getInstance().IsTorrentFile(filePath) : 0;
			}

			@Override
			public int reAnnounceTorrent(String torrentId)
					throws RemoteException {
				if (!mIsInDownloadState) {
					Toast.makeText(mThis,
							getString(R.string.download_paused_on_conditions),
							Toast.LENGTH_SHORT).show();
					return -1;
				}
				if (getDownloadItemById(torrentId) != null
						&& libTorrent.getInstance() != null) {
					libTorrent.getInstance().ReAnnounce(torrentId);
				}
				return 0;
			}

			@Override
			public int preparePlayNow(String torrentId, String filePath)
					throws RemoteException {
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().PreparePlayNow(torrentId, filePath);
				}
				return 0;
			}

			@Override
			public int stopPlayNow() throws RemoteException {
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().StopPlayNow();
				}
				return 0;
			}

			@Override
			public int enablePreviewMode(String torrentId, int fileIndex)
					throws RemoteException {
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().EnablePreviewMode(torrentId,
							fileIndex);
				}
				return 0;
			}

			@Override
			public int disablePreviewMode(String torrentId)
					throws RemoteException {
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().DisablePreviewMode(torrentId);
				}
				return 0;
			}

			@Override
			public int ReportTorrentInfo(String torrentId, int option1,
					int option2) throws RemoteException {
				return 0;
			}
		};

		// mUiBinded counts registered UIs, mServiceStartId is -1 until onStart records a start id,
		// and mLastReportHttpStatusTime 0 lets the first HTTP report update the status at once.
		mUiBinded = 0;
		mServiceStartId = -1;
		mLastReportHttpStatusTime = 0L;

		mMainHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Messages that arrive before onCreate sets mThis go to the base Handler, which
				// ignores them.
				if (mThis == null) {
					super.handleMessage(msg);
					return;
				}

				if (mShutdwonState == SHUTDOWN_ONGOING) {
					// only the shutdown related messages pass while shutting down
					if (msg.what != 36 && msg.what != 21) {
						super.handleMessage(msg);
						return;
					}
				}

				switch (msg.what) {
				// Download error from reportDownloadError. handleDownloadVideoError does not
				// remove the item, so the lookup after it still finds it.
				case 2: {
					Bundle data2 = msg.getData();
					String torrentId2 = data2.getString(MSG_TORRENT_ID_KEY);
					String torrentTitle2 = data2.getString(MSG_TORRENT_NAME_KEY);
					handleDownloadVideoError(torrentId2);
					VideoItem item2 = getVideoItemById(torrentId2);
					// isBT is false only for a queued item with an HTTP URL, so onDownloadError's
					// last argument is true just for HTTP items.
					boolean isBT = false;
					if (item2 != null && MyUtils.isHttpURL(item2.getURL()))
						isBT = false;
					else
						isBT = true;
					try {
						int i;
						// Each broadcast is paired with finishBroadcast; on RemoteException from a
						// dead client the broadcast is closed, and beginBroadcast throws
						// IllegalStateException if another broadcast on this list is still open.
						// The same pattern repeats in every case below.
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onDownloadError(
									torrentId2, torrentTitle2, !isBT);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// Progress report from reportDownloadProgress; an empty id carries the engine's
				// aggregate rates, any other id one item's status.
				case 3: {
					Bundle data = msg.getData();
					String torrentId = data.getString(MSG_TORRENT_ID_KEY);
					String torrentName = data.getString(MSG_TORRENT_NAME_KEY);
					int state = data.getInt(MSG_TORRENT_STATE_KEY, 0);
					long totalSize = data.getLong(MSG_TORRENT_TOTAL_SIZE_KEY, 0L);
					long uploaded = data.getLong(MSG_TORRENT_UPLOADED_KEY, 0L);
					float progress = data.getFloat(MSG_TORRENT_PROGRESS_KEY);
					int downRate = data.getInt(MSG_TORRENT_DOWN_RATE_KEY, 0);
					int upRate = data.getInt(MSG_TORRENT_UPLOAD_RATE_KEY, 0);
					int totalPeers = data.getInt(MSG_TORRENT_TOTAL_PEERS_KEY, 0);
					int connectPeers = data.getInt(MSG_TORRENT_CONNECT_PEERS_KEY,
							0);
					float ratio = data.getFloat(MSG_TORRENT_RATIO_KEY, 0.0f);
					int totalSeeders = data.getInt(MSG_TORRENT_TOTAL_SEEDERS_KEY,
							0);
					int connectSeeders = data.getInt(
							MSG_TORRENT_CONNECT_SEEDERS_KEY, 0);
					float distributedCopies = data.getFloat(
							MSG_TORRENT_AVAILABILITY_KEY, 0.0f);
					int isPreviewMode = data.getInt("isPreviewMode", 0);

					VideoItem itemToUpdate = null;
					// For the aggregate report the HTTP rates are added to the engine rate: an
					// engine rate of 200,000 with HTTP items at 50,000 and 30,000 gives 280,000.
					// itemToUpdate stays null, so the per-item broadcast below is skipped.
					if (torrentId.length() == 0) { // IMPORTANT: this is the update
													// for
													// http
						mStatusDownRate = downRate + getAllHttpDownloadRate();
						mStatusUpRate = upRate;
						downRate = mStatusDownRate;
						try {
							int i;
							int N = mCallbacks.beginBroadcast();
							for (i = 0; i < N; i++) {
								mCallbacks.getBroadcastItem(i).onDownloadProcess(
										"", "", "", "", 0, 0, 0, 0, mStatusDownRate,
										mStatusUpRate, -1, -1, 0.0f, -1, -1, 0.0f,
										0);
								mCallbacks.getBroadcastItem(i)
										.onUpdateDownloadProcessFinished();
							}
							mCallbacks.finishBroadcast();
						} catch (RemoteException e) {
							mCallbacks.finishBroadcast();
						} catch (IllegalStateException ie) {
							ie.printStackTrace();
						}
					} else {
						itemToUpdate = getVideoItemById(torrentId);
					}
					if (itemToUpdate != null) {
						if (torrentName != null && torrentName.length() > 0) {
							itemToUpdate.setTitle(torrentName);
						}

						// download was not complete before update.this won't
						// consider the deleting case.
						long prevDownloadedSize = itemToUpdate.getDownloadedSize();
						// Downloaded bytes come from the fraction: a total of 1,000,000 at
						// progress 0.25 gives 250,000.
						itemToUpdate.setDownloadedSize((long) (totalSize * (double) progress));
						itemToUpdate.setVideoSize(totalSize);


						long currDownloadedSize = itemToUpdate.getDownloadedSize();

						// An engine state of 8 for an item still in state 0 is passed on as 0, and
						// state 4 is merged into 5 so both take the finishing branch below.
						if (state == 8 && itemToUpdate.getVideoState() == 0) {
							state = 0;
						}
						if (state == 4)
							state = 5;
					
						// Runs once per item, on the first report of state 5 while the item is not
						// yet in state 16.
						if (5 == state && itemToUpdate.getVideoState() != 16) {

							// With all seeding slots in use, message 18 is sent with no delay and
							// the torrent is reported finished instead of seeding.
							if (getTotalSeedingItems() >= mPrefMaxSeeding) {
								postTorrentSeedingTimeout(torrentId, 0);
							} else {
								itemToUpdate.setState(16);
								postThreadUpdateDownloaded2Db(itemToUpdate);
								// The seeding timeout starts now: a limit of 3600 seconds sends
								// message 18 after 3,600,000 ms.
								if (mPrefSeedTimeLimit > 0) {
									postTorrentSeedingTimeout(torrentId,
											mPrefSeedTimeLimit * 1000);
								}
							}

							// Notifies only on a transition within this report: with a total of
							// 1000, a previous size of 900 and progress 1.0, the current size is
							// 1000 and the notification is shown; an item that was already
							// complete or started from 0 gets none.
							if (prevDownloadedSize > 0 && totalSize > 0
									&& prevDownloadedSize < totalSize
									&& currDownloadedSize == totalSize) {
								// SHOW ITEM COMPLETE NOTIFY.
								NotifyDownloadFinished(itemToUpdate);
							}
							// Lets message 57 check whether the service can exit now that this
							// item seeds or ends.
							if (mExitWhenComplete) {
								postCheckShutdownOnComplete();
							}
						}
					}
					if (itemToUpdate != null) {
						try {
							int i;
							int N = mCallbacks.beginBroadcast();
							for (i = 0; i < N; i++) {
								mCallbacks.getBroadcastItem(i).onDownloadProcess(
										torrentId, itemToUpdate.getURL(),
										torrentName,
										itemToUpdate.getVideoFileSavedTo(), state,
										totalSize, uploaded, progress, downRate,
										upRate, totalPeers, connectPeers, ratio,
										totalSeeders, connectSeeders,
										distributedCopies, isPreviewMode);
							}
							mCallbacks.finishBroadcast();
						} catch (RemoteException e) {
							mCallbacks.finishBroadcast();
						} catch (IllegalStateException ie) {
							ie.printStackTrace();
						}
					}
				}
					break;
				// Finished report from reportDownloadFinished, for example from
				// ForceFinishedSeedingTorrent with null save path and date.
				case 4: {
					Bundle data1 = msg.getData();
					String torrentId1 = data1
							.getString(MSG_TORRENT_ID_KEY);
					String torrentPath1 = data1
							.getString(MSG_TORRENT_PATH_KEY);
					String torrentName1 = data1
							.getString(MSG_TORRENT_NAME_KEY);
					long fileSize1 = data1.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);
					String filePath1 = data1.getString(MSG_SAVE_PATH_KEY);
					String saveDateTime1 = data1.getString(MSG_SAVE_DATE_KEY);
					boolean isDownloadBT = data1
							.getBoolean(MSG_IS_TORRENT_KEY);
					// Looked up before handleDownloadVideoFinished removes the item from
					// mDownloadQueue, so the fallbacks below still see its save date and path.
					VideoItem itemFinished = getVideoItemById(torrentId1);
					if (saveDateTime1 == null && itemFinished != null)
						saveDateTime1 = itemFinished.getSaveDateString();
					// Marks the item finished, saves it, removes it from the queue and may start
					// the next waiting item, all before the callbacks hear of it.
					handleDownloadVideoFinished(torrentId1);
					if (filePath1 == null && itemFinished != null)
						filePath1 = itemFinished.getVideoFileSavedTo();

					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onDownloadFinished(
									torrentId1, torrentPath1, torrentName1,
									fileSize1, filePath1, saveDateTime1,
									!isDownloadBT);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// Forwards the result of an asynchronous parse unchanged.
				case 5: {
					Bundle data12 = msg.getData();
					String torrentPath12 = data12
							.getString(MSG_TORRENT_PATH_KEY);
					String torrentId12 = data12.getString(MSG_TORRENT_ID_KEY);
					String torrentTitle12 = data12
							.getString(MSG_TORRENT_NAME_KEY);
					String torrentDesc12 = data12
							.getString(MSG_TORRENT_DESC_KEY);
					String[] fileNameList12 = data12
							.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
					long[] fileSizeList12 = data12
							.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onParseTorrentReady(
									torrentPath12, torrentId12, torrentTitle12,
									torrentDesc12, fileNameList12, fileSizeList12);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// Starts an asynchronous parse; a negative return means no later result, so a
				// reply with empty id, title and description is sent now. postParseTorrent stores
				// only the path, so both lists are null in that reply.
				case 6: {
					final String torrentFilePath11 = msg.getData().getString(
							MSG_TORRENT_PATH_KEY);
					if (libTorrent.getInstance() != null) {
						int retv = libTorrent.getInstance().AsyncParseTorrent(
								torrentFilePath11);
						if (retv < 0) {
							String[] invalidFileNameList = msg.getData()
									.getStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY);
							long[] invalidFileSizeList = msg.getData()
									.getLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY);
							try {
								int i;
								int N = mCallbacks.beginBroadcast();
								for (i = 0; i < N; i++) {
									mCallbacks.getBroadcastItem(i)
											.onParseTorrentReady(torrentFilePath11, "",
													"", "", invalidFileNameList,
													invalidFileSizeList);
								}
								mCallbacks.finishBroadcast();
							} catch (RemoteException e) {
								mCallbacks.finishBroadcast();
							} catch (IllegalStateException ie) {
								ie.printStackTrace();
							}
						}
					}
				}
					break;
				// Starts the engine's progress loop; callers elsewhere decide when.
				case 7:
					if (libTorrent.getInstance() != null) {
						libTorrent.startUpdateThread();
					}
					break;
				// HTTP progress from reportHttpDownloadProgress; the item's sizes and speed are
				// updated before anything is reported.
				case 8: {
					Bundle data3 = msg.getData();
					String torrentId3 = data3.getString(MSG_TORRENT_ID_KEY);
					long torrentTotalSize3 = data3.getLong(
							MSG_TORRENT_TOTAL_SIZE_KEY, 0L);
					long torrentDownloadedSize3 = data3.getLong(
							MSG_TORRENT_DOWNLOADED_SIZE_KEY, 0L);
					int torrentDownRate3 = data3.getInt(MSG_TORRENT_DOWN_RATE_KEY,
							0);
					// State defaults to 3 when the sender left it out.
					int torrentState3 = data3.getInt(MSG_TORRENT_STATE_KEY, 3);
					// Float division: 512 of 2048 bytes gives 0.25; a total of 0 yields a
					// non-finite value rather than an exception.
					float progress3 = (float) torrentDownloadedSize3
							/ torrentTotalSize3;

					VideoItem item3 = getVideoItemById(torrentId3);
					if (item3 == null)
						break;
					item3.setDownloadedSize(torrentDownloadedSize3);
					item3.setVideoSize(torrentTotalSize3);
					item3.setDownloadSpeed(torrentDownRate3);
					// When the engine's own progress loop is not running, HTTP reports drive the
					// status bar and the aggregate callback, at most once per 2000 ms; reports at
					// 0, 1500 and 2100 ms update it at 0 and 2100 only.
					if ((libTorrent.getInstance() == null || !libTorrent
							.getInstance().updateProgressRunning())
							&& System.currentTimeMillis()
									- mLastReportHttpStatusTime > 2000) {
						mLastReportHttpStatusTime = System.currentTimeMillis();
						mStatusDownRate = getAllHttpDownloadRate();
						mStatusUpRate = 0;
						updateStatusBar(false);
						try {
							int i;
							int N = mCallbacks.beginBroadcast();
							for (i = 0; i < N; i++) {
								mCallbacks
										.getBroadcastItem(i)
										.onDownloadProcess("", "", "",
												item3.getVideoFileSavedTo(), 0, 0,
												0, 0, mStatusDownRate, 0, -1, -1,
												0.0f, -1, -1, 0.0f, 0);
								mCallbacks.getBroadcastItem(i)
										.onUpdateDownloadProcessFinished();
							}
							mCallbacks.finishBroadcast();
						} catch (RemoteException e) {
							mCallbacks.finishBroadcast();
						} catch (IllegalStateException ie) {
							ie.printStackTrace();
						}
					}
					// The database write and per-item broadcast happen only for items flagged for
					// a progress write, or for the state 12 report.
					if (!item3.needUpdateProgress2Db()
							&& torrentState3 != 12) {
						break;
					}

					// State 12 writes this item at once; every flagged item is then written by
					// updateDownloadedProgress2Db.
					if (torrentState3 == 12)
						updateDownloaded2Db(item3);
					updateDownloadedProgress2Db();
					// state 12 is reported as 8, every other state as 3
					int reportState3 = 8;
					if (torrentState3 != 12) {
						reportState3 = 3;
					}
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onDownloadProcess(
									torrentId3, item3.getURL(),
									item3.getDisplayTitle(),
									item3.getVideoFileSavedTo(), reportState3,
									torrentTotalSize3, 0, progress3,
									torrentDownRate3, 0, -1, -1, 0.0f, -1, -1,
									0.0f, 0);
							// When the engine's loop is running, message 14 sends
							// onUpdateDownloadProcessFinished instead, so it is not sent twice.
							if (libTorrent.getInstance() == null
									|| !libTorrent.getInstance()
											.updateProgressRunning()) {
								mCallbacks.getBroadcastItem(i)
										.onUpdateDownloadProcessFinished();
							}
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// HTTP error from reportHttpDownloadError; its name key holds the URL, which is
				// passed on as the title.
				case 9: {
					Bundle data9 = msg.getData();
					String torrentId9 = data9.getString(MSG_TORRENT_ID_KEY);
					String torrentTitle9 = data9.getString(MSG_TORRENT_NAME_KEY);
					VideoItem item9 = getVideoItemById(torrentId9);
					if (item9 == null)
						break;
					// The download thread has set state 10 before this report, so it is saved on
					// every report.
					item9.setState(10);
					// The bundle captures state 10 now, so the row written on the database thread
					// holds 10 even if handleDownloadVideoError next sets 12 in memory.
					postThreadUpdateDownloaded2Db(item9);
					handleDownloadVideoError(torrentId9);
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onDownloadError(
									torrentId9, torrentTitle9, true);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// Resume capability from reportHttpResumable.
				case 10: {
					Bundle data10 = msg.getData();
					String torrentId10 = data10.getString(MSG_TORRENT_ID_KEY);
					boolean resumable10 = data10
							.getBoolean(MSG_TORRENT_RESUAMBLEKEY);
					VideoItem item10 = getVideoItemById(torrentId10);
					// Nothing is written when the item is gone or the flag is unchanged.
					if (item10 == null || item10.canResumable() == resumable10)
						break;
					item10.setCanDownloadResume(resumable10);
					postThreadUpdateDownloaded2Db(item10);
				}
					break;
				// Delayed retry sent by handleDownloadVideoError; it picks the first retryable
				// errored item in queue order, which need not be the one that failed.
				case 12: {
					DownloadItem errorItem = getFirstErrorDownloadItem();
					if (errorItem != null) {
						errorItem.getVideoItem().setState(0);
					}
					tryStartQueuedWaitingDownload();
				}
					break;
				// mNetowrkAvailable changes only here, so every network change must arrive through
				// this message.
				case 13:
					if (checkNetwork(false))
						mNetowrkAvailable = true;
					else
						mNetowrkAvailable = false;
					handleDownloadConditionsChanged();
					break;
				// End of an engine progress round: flagged rows are written, clients are told the
				// round ended and the status bar is refreshed.
				case 14:
					updateDownloadedProgress2Db();
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i)
									.onUpdateDownloadProcessFinished();
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
					updateStatusBar(false);
					break;
				case 16: {
					String torrentId6 = msg.getData().getString(
							MSG_TORRENT_ID_KEY);
					_ResumeDownload(torrentId6);
				}
					break;
				case 17: {
					String torrentId7 = msg.getData().getString(
							MSG_TORRENT_ID_KEY);
					_PauseDownload(torrentId7);
				}
					break;
				// Seeding timeout or immediate stop; ForceFinishedSeedingTorrent reports the
				// torrent finished if it is still downloading or paused.
				case 18: {
					String torrentId13 = msg.getData().getString(
							MSG_TORRENT_ID_KEY);
					ForceFinishedSeedingTorrent(torrentId13);
				}
					break;
				case 19:
					tryStartQueuedWaitingDownload();
					break;
				// The name key carries the item name that fills the string's format argument.
				case 20: {
					String torrentName20 = msg.getData().getString(
							MSG_TORRENT_NAME_KEY);
					Toast.makeText(mThis,
							getString(R.string.manual_remove_required,
									torrentName20), Toast.LENGTH_SHORT).show();
				}
					break;
				// Removes the status notification, stops the service for the recorded start id,
				// which is -1 if onStart never ran, and ends the process.
				case 21: {
					mShutdwonState = SHUTDOWN_FINISHED;
					stopForegroundCompat(18);
					stopSelf(mServiceStartId);
					System.exit(0);
				}
					break;
				// Scans one saved path; message 22 is sent once per file by
				// preparetoFinishTorrent.
				case 22: {
					String scanFolder = msg.getData().getString(MSG_SAVE_PATH_KEY);
					scanDownloadedMedias(scanFolder);
				}
					break;
				// Queue request from postQueueTorrentDownload; the values pass in this order to
				// handleQueueTorrentDownload, which places them in _QueueDownloadEx's parameters.
				case 23: {
					Bundle data8 = msg.getData();
					String torrentPath8 = data8
							.getString(MSG_TORRENT_PATH_KEY);
					String torrentId8 = data8
							.getString(MSG_TORRENT_ID_KEY);
					String torrentName8 = data8
							.getString(MSG_TORRENT_NAME_KEY);
					int[] priorityList8 = data8
							.getIntArray(MSG_TORRENT_PRIORITY_LIST_KEY);
					String torrentDesc8 = data8
							.getString(MSG_TORRENT_DESC_KEY);
					long torrentSize8 = data8
							.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);
					long torrentDownloadedSize8 = data8
							.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);
					int torrentState8 = data8.getInt(MSG_TORRENT_STATE_KEY);
					boolean resumable8 = data8
							.getBoolean(MSG_TORRENT_RESUAMBLEKEY);
					String savePath8 = data8.getString("savePath");

					handleQueueTorrentDownload(torrentPath8, torrentId8,
							torrentName8, priorityList8, torrentDesc8,
							torrentSize8, torrentDownloadedSize8, torrentState8,
							resumable8, savePath8);
				}
					break;
				// Per-file progress: the file index travels under the total-peers key and the
				// priority under the connect-peers key, as reportTorrentFilesProgress stores them.
				case 33: {
					Bundle data20 = msg.getData();
					String torrentId20 = data20.getString(MSG_TORRENT_ID_KEY);
					String torrentName20 = data20.getString(MSG_TORRENT_NAME_KEY);
					int totalFiles20 = data20.getInt(MSG_TORRENT_TOTAL_PEERS_KEY);
					long totalSize20 = data20.getLong(MSG_TORRENT_TOTAL_SIZE_KEY,
							0L);
					long downloaded20 = data20
							.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);
					int files20 = data20
							.getInt(MSG_TORRENT_CONNECT_PEERS_KEY, 0);
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onTorrentFilesProcess(
									torrentId20, torrentName20, totalFiles20,
									totalSize20, downloaded20, files20);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// The details URL travels under the path key.
				case 34: {
					Bundle data15 = msg.getData();
					String torrentId15 = data15.getString(MSG_TORRENT_ID_KEY);
					String detailsUrl15 = data15
							.getString(MSG_TORRENT_PATH_KEY);
					mThis.handleSetDetails(torrentId15, detailsUrl15);
				}
					break;
				// Metadata ready from postTorrentMetaDataReady; the file index travels under the
				// file-size-list key.
				case 35: {
					Bundle data35 = msg.getData();
					String torrentId35 = data35.getString(MSG_TORRENT_ID_KEY);
					int fileNumber35 = data35.getInt(MSG_TORRENT_FILE_SIZE_LIST_KEY);
					data35.getString("fileName");
					DownloadItem item35 = getDownloadItemById(torrentId35);
					// Only when no priorities exist yet and the index is positive: an index of 3
					// sets priority 1 at position 2.
					if (item35 != null
							&& item35.getVideoItem().getTorrentFilePriorities() == null
							&& fileNumber35 > 0) {
						item35.getVideoItem().updateTorrentFilesPriority(
								fileNumber35 - 1, 1);
					}
				}
					break;
				// Reached through callbackShutownUI, and one of the two codes allowed while
				// shutdown is ongoing.
				case 36:
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onShutdownBusy();
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
					break;
				// Single peer status; the string keys must match those written by
				// reportTorrentPeersStatus.
				case 37: {
					Bundle data19 = msg.getData();
					String torrentId19 = data19.getString("torrentId");
					int peerIndex19 = data19.getInt("peerIndex");
					String peerIp19 = data19.getString("peerIP");
					String country = data19.getString("country");
					int dlrate19 = data19.getInt("dlrate");
					int upRate19 = data19.getInt("uprate");
					String client19 = data19.getString("client");
					int type19 = data19.getInt("type");
					int status19 = data19.getInt("status");
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onTorrentPeersStatus(
									torrentId19, peerIndex19, peerIp19, country,
									dlrate19, upRate19, client19, type19,
									status19);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// Torrent info; the torrent id is read from the "torrentPath" key because
				// reportTorrentInfo stores its first argument there.
				case 38: {
					Bundle data26 = msg.getData();
					String torrentId26 = data26.getString("torrentPath");
					String adaptorTorrentId26 = data26.getString("itemId");
					String torrentTitle26 = data26.getString("itemTitle");
					long totalSize26 = data26.getLong("totalSize");
					int pieceSize26 = data26.getInt("pieceLength");
					int numPieces26 = data26.getInt("numPieces");
					String creator26 = data26.getString("creator");
					String creationDate26 = data26.getString("createDate");
					String comment26 = data26.getString("itemDesc");
					String[] fileNameList26 = data26
							.getStringArray("fileNameList");
					long[] fileSizeList26 = data26.getLongArray("fileSizeList");
					String[] trackerURLList26 = data26
							.getStringArray("trackerUrlList");
					int[] trackerTierList26 = data26.getIntArray("trackerTierList");
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onReportTorrentInfo(
									torrentId26, adaptorTorrentId26, torrentTitle26,
									totalSize26, pieceSize26, numPieces26, creator26,
									creationDate26, comment26, fileNameList26,
									fileSizeList26, trackerURLList26,
									trackerTierList26);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// Single tracker status; the tracker URL travels under "details".
				case 39: {
					Bundle data18 = msg.getData();
					String torrentId18 = data18.getString("torrentId");
					String trackerUrl18 = data18.getString("details");
					int trackerIndex18 = data18.getInt("index");
					int type18 = data18.getInt("type");
					int status18 = data18.getInt("status");
					int tier18 = data18.getInt("tier");
					long next18 = data18.getLong("next");
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onTorrentTrackerStatus(
									torrentId18, trackerUrl18, trackerIndex18,
									type18, status18, tier18, next18);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// Peer lists; the upload rates travel under "upgradeList", the key
				// reportTorrentPeersStatusEx writes.
				case 40: {
					Bundle data23 = msg.getData();
					String torrentId23 = data23.getString("torrentId");
					int[] peerIndexList23 = data23.getIntArray("peerIndexList");
					String[] peerIPList23 = data23.getStringArray("peerIPList");
					String[] countryList23 = data23.getStringArray("countryList");
					int[] dlrateList23 = data23.getIntArray("dlrateList");
					int[] uprateList23 = data23.getIntArray("upgradeList");
					long[] downloadedList23 = data23
							.getLongArray("downloadedList");
					long[] uploadedList23 = data23.getLongArray("uploadedList");
					int[] progressList23 = data23.getIntArray("progressList");
					String[] clientList23 = data23.getStringArray("clientList");
					int[] typeList23 = data23.getIntArray("typeList");
					int[] statusList23 = data23.getIntArray("statusList");
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onTorrentPeersStatusEx(
									torrentId23, peerIndexList23, peerIPList23,
									countryList23, dlrateList23, uprateList23,
									downloadedList23, uploadedList23,
									progressList23, clientList23, typeList23,
									statusList23);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}

				}
					break;
				// File lists; the size key is spelled "totlaSizeList" on both the writing and the
				// reading side.
				case 41: {
					Bundle data24 = msg.getData();
					String torrentId24 = data24.getString("torrentId");
					String[] fileNameList24 = data24.getStringArray("fileNameList");
					int[] fileIndexList24 = data24.getIntArray("fileIndexList");
					long[] totlaSizeList24 = data24.getLongArray("totlaSizeList");
					long[] downloadedList24 = data24
							.getLongArray("downloadedList");
					int[] priorityList24 = data24.getIntArray("priorityList");
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i)
									.onTorrentFilesProcessEx(torrentId24, fileNameList24,
											fileIndexList24, totlaSizeList24,
											downloadedList24, priorityList24);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// Tracker lists from reportTorrentTrackerStatusEx.
				case 42: {
					Bundle data22 = msg.getData();
					String torrentId22 = data22.getString("torrentId");
					String[] details22 = data22.getStringArray("detailsList");
					int[] indexList22 = data22.getIntArray("indexList");
					int[] typeList22 = data22.getIntArray("typeList");
					int[] statusList22 = data22.getIntArray("statusList");
					int[] tierList22 = data22.getIntArray("tierList");
					long[] nextList22 = data22.getLongArray("nextList");
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i)
									.onTorrentTrackerStatusEx(torrentId22, details22,
											indexList22, typeList22, statusList22,
											tierList22, nextList22);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// Engine alert from onAlert.
				case 43: {
					Bundle data25 = msg.getData();
					long timestamp25 = data25.getLong("timeStamp");
					int category25 = data25.getInt("category");
					String torrentId25 = data25.getString("torrentId");
					String message25 = data25.getString("message");
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onAlert(timestamp25,
									category25, torrentId25, message25);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// The id is a string resource id, for example the invalid IP filter data message
				// posted by the filter loader.
				case 44: {
					int stringId = msg.getData().getInt("StringId");
					Toast.makeText(mThis,
							getString(stringId), Toast.LENGTH_SHORT).show();
				}
					break;
				/* download on some conditions */
				case 45: {
					// Battery update from postHandleBatteryLevelChange.
					Bundle data5 = msg.getData();
					boolean isPlugged = data5.getBoolean("chargerPlugged");
					int level = data5.getInt("batterylevel");
					mIsChargerPlugged = isPlugged;
					// A negative level keeps the last known level, so a charger-only update does
					// not reset it.
					if (level >= 0) {
						mCurrentBatteryLevel = level;
					}
					handleDownloadConditionsChanged();
				}
					break;
				// feeds is null when reportAllRssFeedSettings found no feed.
				case 47: {
					ArrayList<RssFeedSettings> feeds = msg.getData()
							.getParcelableArrayList("feeds");
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onReportRssFeedSettings(
									feeds);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// Magnet link result from onGenerateMagnetLinkReady.
				case 50: {
					Bundle data0 = msg.getData();
					String torrentId0 = data0.getString("torrentId");
					String torrentTitle0 = data0.getString("torrentName");
					String magnetUrl0 = data0.getString("magnetLink");
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onMagnetLinkReady(
									torrentId0, torrentTitle0, magnetUrl0);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				case 57:
					// shut down once nothing is left to download and no UI is bound
					if (mExitWhenComplete && mUiBinded == 0) {
						boolean shouldShutdown = true;
						// Seeding items never block the shutdown; any other item that is
						// downloading or waiting does, so a queue with one seeding torrent and one
						// waiting item keeps running.
						for (int i = 0; i < mDownloadQueue.size(); i++) {
							DownloadItem downItem = mDownloadQueue.get(i);
							if (!downItem.isSeeding()
									&& (downItem.isDownloading() || downItem
											.isWaiting4Download())) {
								shouldShutdown = false;
								break;
							}
						}
						if (shouldShutdown)
							saveAndShutdown();
					}
					break;
				// Piece map from reportPiecesStatus; the piece length travels under "pieceLen".
				case 58: {
					Bundle data27 = msg.getData();
					String torrentId27 = data27.getString("torrentId");
					int completedPieces27 = data27.getInt("completedPieces");
					int totalPieces27 = data27.getInt("totalPieces");
					int numPiecesPerPart27 = data27
							.getInt("pieceLen");
					byte[] piecesArray27 = data27.getByteArray("piecesArray");

					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onTorrentPiecesStatus(
									torrentId27, completedPieces27, totalPieces27,
									numPiecesPerPart27, piecesArray27);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
						mCallbacks.finishBroadcast();
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				// Codes without a case, such as the database-thread codes, reach the base Handler
				// and are ignored.
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};

		// Blank finals assigned after the handler is built; the handler reads them only when
		// messages run, after the constructor has ended.
		SHUTDOWN_NOT_STARTED = 1;
		SHUTDOWN_ONGOING = 2;
		SHUTDOWN_FINISHED = 3;
		mShutdwonState = 1;
		// Created here but registered only in onCreate.
		mConnectionReceiver = new aReceiver();
	}
	/**
	 * Returns null before onCreate and refers to the latest instance afterwards.
	 */
	static DroiDownloaderService getInstance() { return mThis; }
	
    
	/**
	 * Must run before startForegroundCompat, which does nothing while the adapter is null.
	 */
	public void PrepareCompat() {
		apiPlatformAdapter = ApiFeatures.getInstance().getApiPlatformAdapter();
	}

    /**
     * Does nothing until both the notification manager and the platform adapter exist.
     */
    void startForegroundCompat(int id, Notification notification) {
    	if (mNotificationMgr != null && apiPlatformAdapter != null) {
    		apiPlatformAdapter.startForeground(this, mNotificationMgr, id, notification);
    	}
    }
    
    /**
     * The notification is cancelled even when no adapter is available.
     */
    void stopForegroundCompat(int id) {
    	if (mNotificationMgr != null && apiPlatformAdapter != null) {
    		apiPlatformAdapter.stopForeground(this, mNotificationMgr, id);
    	}
    	
    	if (mNotificationMgr != null)
    		mNotificationMgr.cancel(id);
    }
    
    /**
     * True only when external storage reports the mounted state.
     */
    public static boolean isSdPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Each lock is acquired only if not held, so repeated calls keep one hold each and one
     * releaseFullPower call frees them.
     */
    private void acquireFullPower()
    {
    	if (mWakeLock != null && !mWakeLock.isHeld()) {
    		mWakeLock.acquire();
    	}
    	
    	if (mPrefKeepScreenOn) {
	    	if (mWakeLockScreen != null && !mWakeLockScreen.isHeld()) {
	    		mWakeLockScreen.acquire();
	    	}
    	}
    		
    	if (mWifiLock != null && !mWifiLock.isHeld()) {
    		mWifiLock.acquire();
    	}  	
    }
    
    /**
     * Releases all three locks, including the screen lock acquired outside this class's power
     * helpers.
     */
    private void releaseFullPower() 
    {
    	if (mWakeLock != null && mWakeLock.isHeld()) {
    		mWakeLock.release();
    	}
    	
    	if (mWakeLockScreen != null && mWakeLockScreen.isHeld()) {
    		mWakeLockScreen.release();
    	}
    	
    	if (mWifiLock != null && mWifiLock.isHeld()) {
    		mWifiLock.release();
    	}
    }
    
    /**
     * Order matters: mThis is set before anything that posts messages, the queue and notification
     * manager exist before the notification is built, the database thread starts before the load
     * is posted, and the engine exists before loadPreferences reloads its settings.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Runs before any adapter opens the database in this service.
    	MyDbAdapter.moveInternalDbToExternal(this);
    	
    	mThis = this;
    	
    	// Seeds the free-space figure that updateStatusBar checks before the first progress report
    	// refreshes it.
    	mCurrentExternalFreeSpace = MyUtils.getFreeSpace();
    	
    	mDownloadQueue = new Vector<DownloadItem>();
    	mNotificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	
    	PrepareCompat();
    	
    	initNotification();
    	
    	notifyDownloadingInit();
    	
    	startForegroundCompat(18, mNotification);
    	
    	PowerManager pwMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
    	// ON_AFTER_RELEASE makes releasing the lock restart the screen's user-activity timer.
    	mWakeLock = pwMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
    	mWakeLockScreen = pwMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
    	
    	WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);  	
    	// High-performance mode keeps the Wi-Fi radio from entering power save while the lock is
    	// held.
    	mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
    	
    	this.mConnectMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	mOperateDbThread.start();
    	// Must follow start(), since getLooper() waits for the thread's looper.
    	mOperateDbThreadHandler = new Handler(mOperateDbThread.getLooper());
	
    	libTorrent.createInstance(mThis, true);

    	// The old tables are imported once, before the history is loaded from the new database.
    	importOldDbData();
    	
    	loadPreferences();
    	
    	startMonitoringConnection();
    	
    	// Posted last, so loading stored tasks happens after preferences are known and the
    	// receivers are registered.
    	postThreadLoadDb();
    }
    
    /**
     * Runs on the database thread from messages 28 and 54; it queues a filter download only when
     * auto-update is on and the URL is an HTTP URL.
     */
    private void checkIpFilterUpdate() {
    	
    	if (mPrefAutoUpdateIpFilter == false ||
    		!MyUtils.isHttpURL(mPrefAutoUpdateIpFilterUrl))
    		return;
    	
    	// basically we check the last update time. If it is 7 days
    	// from last update time, we send out an update request job
    	Date oneWeek = new Date(mPrefIpFilterLastUpdateTime + 7 * 24 * 3600 * 1000);
    	// The interval 7 * 24 * 3600 * 1000 = 604,800,000 ms fits in an int; with a stored time of
    	// 0 the update is due at once.
    	Date now = new Date();

    	if (oneWeek.before(now))
    	{
    		// The time is saved before the download is queued, so the next check a week later is
    		// counted from this attempt.
    		mPrefIpFilterLastUpdateTime = now.getTime();
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.putLong("pref_ip_filtering_last_update", mPrefIpFilterLastUpdateTime);
    		edit.commit();

    		String downloadItemName = UPDATE_IP_FILTER_TASK_NAME;
    		String savePath = mPrefDefaultDownloadPath;
    		if (!savePath.endsWith("/"))
    			savePath += "/";
    		
    		savePath += MyUtils.cleanFileName(downloadItemName, "");

   			// The fixed title and this save path are what handleIpFilterUpdateTask matches and
   			// reads when the download finishes.
   			_QueueDownload(mPrefAutoUpdateIpFilterUrl, downloadItemName, savePath);
    	}
    }
    
    // When the download of the IP filter data file is done, we have to:
    // 1) Unzip the downloaded file into the IP filter data file.
    // 2) Remove this task item from the download db
    private boolean handleIpFilterUpdateTask(VideoItem videoItem) {
    	
    	// check if it is for updating the IP filter data
    	if (mPrefAutoUpdateIpFilter == false || 
    		!MyUtils.isHttpURL(mPrefAutoUpdateIpFilterUrl) ||
    		!videoItem.getHashId().equals(MyUtils.toMd5(mPrefAutoUpdateIpFilterUrl)) ||
    		!videoItem.getDisplayTitle().equals(UPDATE_IP_FILTER_TASK_NAME))
    		return false;
    		
    	// Runs on its own thread so unpacking and reloading do not block the main handler.
    	class ProcessIpDataFileRunnable implements Runnable {
    		String mDownloadTaskId = null;
    		String mOrigSaveFullPath = null;
    		
    		public ProcessIpDataFileRunnable(String taskId, String origSavePath) {
    			mDownloadTaskId = taskId;
    			mOrigSaveFullPath = origSavePath;
    		}
    		
    		@Override
    		public void run() {
    			// some one may still be loading the IP data, 
    			// so ask it to cancel and wait a while for it to stop
    			if (mIpFilterDataLoading) {
    				mCancelIpFilterDataLoading = true;
    				int numTry = 0;
    				// Waits at most 100 polls of 10 ms, about one second, for a running load to
    				// stop.
    				while (mIpFilterDataLoading && numTry++ < 100) {
	    				try {
	    					Thread.sleep(10); 
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
    				}
    			}
    			
				// Unpacks the download into the filter data file.
				boolean success = MyUtils.unGzipFile(mOrigSaveFullPath, mPrefIpFilterDataFile);

				// if uncompressing fails, may be it's not a gzip file. we just re-name it
				if (success == false) {
					File srcIpDataFile = new File(mPrefIpFilterDataFile);
					File origDownloadingFile = new File(mOrigSaveFullPath);
					if (srcIpDataFile.exists())
						srcIpDataFile.delete();

					// Falls back to moving the downloaded file over the data file, which was
					// deleted first.
					if (origDownloadingFile.renameTo(srcIpDataFile))
						success = true;
				}

				if (success) {
					// update the update time
					mPrefIpFilterLastUpdateTime = new Date().getTime();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DroiDownloaderService.this.getBaseContext());
					SharedPreferences.Editor edit = prefs.edit();
					edit.putLong("pref_ip_filtering_last_update", mPrefIpFilterLastUpdateTime);
					edit.commit();
					
					// The remove-files option is 0, so only the row is removed.
					postThreadRemoveFromDb(mDownloadTaskId, 0); // remove the task from db
					// Cleared so loadIpFilterData reads the new file instead of returning early.
					mIpFilterDataLoaded = false;
					if (mPrefEanbledIpFilter == 1) {
						loadIpFilterData();
					}
				}
    		}
    	}
    	
    	// The task's hash id identifies the row to remove and its saved-to path is the file to
    	// unpack.
    	ProcessIpDataFileRunnable runner = new ProcessIpDataFileRunnable(videoItem.getHashId(), videoItem.getVideoFileSavedTo());
    	new Thread(runner).start();	
    	
    	// True tells NotifyDownloadFinished that this was the filter task, so the normal finished
    	// toast is skipped.
    	return true;
    }
    
    /**
     * With notify true each failure also shows a toast; message 13 calls it with false.
     */
    private boolean checkNetwork(boolean notify) {
        boolean bRet = true;
        
        if (mConnectMgr == null ){
        	if (notify)
        		Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        	return false;
        }
        
        NetworkInfo nwInfo = mConnectMgr.getActiveNetworkInfo();
        
        if (nwInfo == null) {
        	if (notify)
        		Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        	return false;
        }

        int nType = nwInfo.getType();
        int nSubType = nwInfo.getSubtype();
        
        // Wi-Fi-only needs an active Wi-Fi network that is connected; any other policy needs only
        // a connected active network.
        if (mPrefNetworkPolicy == 1) { // wifi only
        	if (nType != ConnectivityManager.TYPE_WIFI) {
            	if (notify)
            		Toast.makeText(mThis, getString(R.string.wifi_not_connected), Toast.LENGTH_SHORT).show();
            		
        		bRet = false;
        	}
        	else if (false == nwInfo.isConnected()) {
            	if (notify)
            		Toast.makeText(mThis, getString(R.string.wifi_not_connected), Toast.LENGTH_SHORT).show();
            		
        		bRet = false;
        	}
        }
        else {
        	if ( false == nwInfo.isConnected()) {
        		bRet = false;
        		if (notify)
        			Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        	}
        }
        
        return bRet;
    }
  
    
    /**
     * Checks network first, then the charging-only rule, then the battery level; when
     * charging-only is on and the charger is plugged the level is not checked. With charging-only
     * off and a limit of 10, level 8 pauses downloads and level 10 allows them.
     */
    public void handleDownloadConditionsChanged() {
    	boolean bInDownloadStateNew = false;
    	boolean bNeedNotify = false;
    	
    	// 1. check network
    	if (mNetowrkAvailable) {
    		if (mDownloadWhenCharging) {
    	        if (mIsChargerPlugged == false) {
    	        	if (!mPauseDownloadReason.equals(getString(R.string.charging_restricted))) {
    	        		mPauseDownloadReason = getString(R.string.charging_restricted);
    	        		bNeedNotify = true;
    	        	}
    	        }
    	        else {
    	        	bInDownloadStateNew = true;
    	        }
    	    }
    	    else if (mLimitOnBatteryLevel && mCurrentBatteryLevel < mLimitBatteryLevel) {
    	    	if (!mPauseDownloadReason.equals(getString(R.string.battery_restricted))) {
    	    		mPauseDownloadReason = getString(R.string.battery_restricted);
    	    		bNeedNotify = true;
    	    	}
    	    }
    	    else {
    	    	bInDownloadStateNew = true;
    	    }
    	}
    	else {
    		if (!mPauseDownloadReason.equals(getString(R.string.network_restricted))) {
    			mPauseDownloadReason = getString(R.string.network_restricted);
    			bNeedNotify = true;
    		}
    	}
	   
    	if (bInDownloadStateNew) {
    		// The flag is set before resuming because the resume path refreshes the status bar,
    		// which reads it.
    		if (!mIsInDownloadState) {
    			mIsInDownloadState = true;
    			forceResumeAllDownloads();
    			bNeedNotify = true;
    		}
    	}
        else {
        	// Items are force-paused before the flag clears.
        	if (mIsInDownloadState) {
        		forcePauseAllDownloads();
        		mIsInDownloadState = false;
        		bNeedNotify = true;
        	}
        }
        
        // Clients hear 0 while downloading and 1 while paused, together with the current reason.
        if (bNeedNotify) {
        	updateStatusBar(false);
		    try {
		    	int num = mCallbacks.beginBroadcast();
		    	for (int idx = 0; idx < num; idx++) {
		    		IaDownloaderCbk cbk = mCallbacks.getBroadcastItem(idx);
		    		cbk.onDownloadPausedOnConditions(mIsInDownloadState ? 0 : 1, mPauseDownloadReason);
		    	}
		    	mCallbacks.finishBroadcast();
		    } catch (RemoteException e) {
		    	mCallbacks.finishBroadcast();
		    } catch (IllegalStateException ise)  {
		    	ise.printStackTrace();
		    }
        }
    }
    
    /**
     * Stores the values without re-evaluating the conditions; message 45 is the path that also
     * calls handleDownloadConditionsChanged.
     */
    public void handleBattachedChanged(boolean isCharging, int batLevel) {
    	mIsChargerPlugged = isCharging;
    	mCurrentBatteryLevel = batLevel;
    }
    
    /**
     * The pending intent and builder are made once; on API 26 and above the channel is created on
     * every call, and creating a channel with an existing id does not duplicate it.
     */
    void initNotification() {
    	if (mNotifyPendingItent == null) {
	    	final Intent droiDownloaderIntent = new Intent(this, DroiDownloader.class);
	    	mNotifyPendingItent = PendingIntent.getActivity(this, 0, droiDownloaderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	}
    	
    	if (mNotificationBuilder == null) {
    		mNotificationBuilder = new Notification.Builder(this);
    	}
    	
    	// notification channel is introduced in Android (O,26)
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
    		String channelName = getString(R.string.app_name);
    		mNotifictionChannel = new NotificationChannel("com.TorvoVio.DroiDownloader", channelName, NotificationManager.IMPORTANCE_LOW);
    		mNotifictionChannel.setDescription("");
    		mNotifictionChannel.enableLights(true);
    		mNotifictionChannel.setLightColor(Color.RED);
    		mNotificationMgr.createNotificationChannel(mNotifictionChannel);
    	}
    }
    
    /**
     * Called from onCreate right after the queue is created, so the count in the text is 0 there.
     */
    private void notifyDownloadingInit() {
    	CharSequence appName = getString(R.string.app_name);

    	CharSequence notifyContent = "Active Downloading: " + getActiveDownloading();
    	mNotificationBuilder.setSmallIcon(R.drawable.app_icon);
    	mNotificationBuilder.setContentTitle(appName);
    	mNotificationBuilder.setContentText(notifyContent);
    	mNotificationBuilder.setWhen(System.currentTimeMillis());
    	mNotificationBuilder.setDefaults(8);
    	mNotificationBuilder.setAutoCancel(false);
    	mNotificationBuilder.setOngoing(true);
    	mNotificationBuilder.setOnlyAlertOnce(true);
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
    		mNotificationBuilder.setChannelId("com.TorvoVio.DroiDownloader");
    	}
    	mNotificationBuilder.setContentIntent(mNotifyPendingItent);
    	mNotification = mNotificationBuilder.build();
    	
    	mNotificationMgr.notify(18, mNotification);
    }
    
    /**
     * Downloading shows the task count and both rates; paused shows the pause reason; an ongoing
     * shutdown replaces both with the shutdown text.
     */
    public void updateStatusBar(boolean force)
    {
    	// skip unless the shutdown state is 1 or the update is forced
		if (mShutdwonState != 1 && !force)
			return;
    	
    	if (mNotification == null || mNotificationMgr == null)
    		return;
            
    	CharSequence appName = getString(R.string.app_name);
    	CharSequence notifyContent ;
    	
        if (mIsInDownloadState && mShutdwonState != 2)
        {
			notifyContent = getString(R.string.status_bar_info,
					mStatusTaskNum, MyUtils.fileSizeToString(mStatusDownRate), MyUtils.fileSizeToString(mStatusUpRate));
        }
        else
        {
        	if (!mIsInDownloadState)
        		notifyContent = getString(R.string.download_paused) + "-" + mPauseDownloadReason;
        	else
        		notifyContent = "";
        		
        	if (mShutdwonState == 2)
        		notifyContent = getString(R.string.shutdown_in_progress);
        }
    	
    	mNotificationBuilder.setContentText(notifyContent);
    	
    	mNotification = mNotificationBuilder.build();
    	
    	mNotificationMgr.notify(18, mNotification);
    	
    	// With the default 20 MB threshold and 15 MB free, a toast appears, at most once every
    	// 10,000 ms.
    	if (mPrefMinFreeSpaceAlert > 0 && mCurrentExternalFreeSpace < mPrefMinFreeSpaceAlert) {
    		if (System.currentTimeMillis() - mLastFreeSpaceNotify > 10000) {
    			mLastFreeSpaceNotify = System.currentTimeMillis();
    			Toast.makeText(mThis, getString(R.string.free_space_is_getting_low) + 
    					" : " + MyUtils.fileSizeToString(mCurrentExternalFreeSpace), Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    
    
    /**
     * The filter update task is consumed first; other items show a toast and an open-file
     * notification only when the notify-open preference is set.
     */
    private void NotifyDownloadFinished(final VideoItem videoItem) {
    	if (handleIpFilterUpdateTask(videoItem))
    		return;
    	
    	if (mPrefNotifyOpen) {
    		String toastMsg = getString(R.string.download_finished);
    		Toast.makeText(mThis, toastMsg, Toast.LENGTH_SHORT).show();
    		
    		notifyOpenVideoFile(videoItem.getDisplayTitle(), videoItem.getVideoFileSavedTo());
    	}
    }
    
    private void notifyOpenVideoFile(String vidoiName, String fileName)
    {
    	if (fileName == null || fileName.length() == 0)
    		return;
    	
    	Intent intent = new Intent();
    	intent.setAction("android.intent.action.VIEW"); 

    	File fileToOpen = new File(fileName);
    	
    	String type = "*/*";
    	int indexPos = fileName.lastIndexOf(".");
    	if (indexPos > 0 && indexPos < fileName.length() - 1) {
    		String ext = fileName.substring(indexPos + 1);
    		type = MyUtils.getMimeTypeForExt(ext);
    	}

    	// From API 24, a file URI handed to another app throws FileUriExposedException, so a
    	// FileProvider content URI with a read grant is used instead.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		Uri contentUri = FileProvider.getUriForFile(this, "com.TorvoVio.DroiDownloader.provider", fileToOpen);
    		intent.setDataAndType(contentUri, type);
    		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	} else {
    		intent.setDataAndType(Uri.fromFile(fileToOpen), type);
    	}
    	
    	// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier intent, so only the latest
    	// finished notification opens its file.
    	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    	
    	if (vidoiName == null)
    		vidoiName = fileName;
    	
    	// Names over 16 characters become 13 characters plus "...": "A Very Long Title Name"
    	// becomes "A Very Long T...".
    	if (vidoiName.length() > 16)
    		vidoiName = vidoiName.substring(0, 13) + "...";
    	
    	CharSequence appName = getString(R.string.app_name);
    	Notification.Builder builder = new Notification.Builder(this);
    	builder.setSmallIcon(R.drawable.app_icon);
    	builder.setContentTitle(appName);
    	builder.setContentText(vidoiName + getString(R.string.downloaded_click_watch));
    	builder.setWhen(System.currentTimeMillis());
    	builder.setDefaults(Notification.DEFAULT_ALL);
    	builder.setAutoCancel(true);
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
    		builder.setChannelId("com.TorvoVio.DroiDownloader");
    	}
    	builder.setContentIntent(pendingIntent);
    	
    	Notification notifcation = builder.build();
    	mNotificationMgr.notify(19, notifcation); 	
    }
    
    /**
     * Synchronized because both the main and database threads call it; it returns true when
     * already open, and a failed open leaves the adapter null so the next call tries again.
     */
    private synchronized boolean openDownloadDb() {
		boolean success = true;
    	if (mdbAdapter == null) {
			mdbAdapter = new MyDbAdapter(getApplicationContext());
			
			success = mdbAdapter.open();
	    	if (!success)
	    		mdbAdapter = null;
    	}
		return success;
    }
    
    /**
     * The next openDownloadDb call opens a fresh adapter.
     */
    private synchronized void closeDownloadDb() {
    	if (mdbAdapter != null)
    		mdbAdapter.close();
    	
    	mdbAdapter = null;
    }
    
    /**
     * Runs on the database thread for message 15, and looks the item up there, so an item removed
     * meanwhile returns false.
     */
    private boolean insertDownloaded2Db(String videoHashId) {
    	VideoItem videoItem = getVideoItemById(videoHashId);
    	if (videoItem == null)
    		return false;
    	
    	boolean success = openDownloadDb();
    	if (!success)
    		return false;
    	
    	// The format has month, day and time but no year.
    	SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
    	String saveDateString = sdf.format(new Date());
    	
    	// extraInfo holds each file priority followed by ";", then optionally "CanResume".
    	// Priorities {1, 0, 7} on a resumable item give "1;0;7;CanResume".
    	String extraInfo = "";
    	int[] filePriorities = videoItem.getTorrentFilePriorities();
    	if (filePriorities != null) {
    		for (int i = 0; i < filePriorities.length; i++) {
    			extraInfo += filePriorities[i];
    			extraInfo += ";";
    		}
    	}
    	
    	if (videoItem.canResumable())
    		extraInfo += "CanResume";
    	
    	long res = mdbAdapter.createDownloadedItem(
    			videoItem.getHashId(),
    			videoItem.getDisplayTitle(),
    			videoItem.getDisplayTitle(),
    			videoItem.getVideoSize(),
    			videoItem.getDownloadedSize(),
    			videoItem.getURL(),
    			videoItem.getVideoFileSavedTo(),
    			saveDateString,
    			videoItem.isTorrent() ? 1 : 0,
    			videoItem.getVideoState(),
    			extraInfo);
    	
    	// When createDownloadedItem returns a negative id, the row is written through
    	// updateDownloaded2Db instead.
    	if (res < 0)
    		return updateDownloaded2Db(videoItem);
    	
    	return true;
    }
    
    /**
     * Called on the main thread by the progress handlers; it stamps the save date with the current
     * time before writing.
     */
    private boolean updateDownloaded2Db(VideoItem videoItem) {
    	if (videoItem == null)
    		return false; 

    	boolean success = openDownloadDb();
    	if (!success)
    		return false;
    	
    	videoItem.setSaveDate(new java.util.Date());
    	
    	String extraInfo = "";
    	int[] filePriorities = videoItem.getTorrentFilePriorities();
    	if (filePriorities != null) {
    		for (int i = 0; i < filePriorities.length; i++) {
    			extraInfo += filePriorities[i];
    			extraInfo += ";";
    		}
    	}
    	
    	if (videoItem.canResumable())
    		extraInfo += "CanResume";


		return mdbAdapter.updateDownloadedItem(
				videoItem.getHashId(),
				videoItem.getDisplayTitle(),
				videoItem.getDisplayTitle(),
				videoItem.getVideoSize(),
				videoItem.getDownloadedSize(),
				videoItem.getURL(),
				videoItem.getVideoFileSavedTo(),
				videoItem.getSaveDateString(),
				videoItem.isTorrent() ? 1 : 0,
				videoItem.getVideoState(),
				extraInfo);
    }
    
    /**
     * Writes values captured in a bundle by postThreadUpdateDownloaded2Db, so the row reflects the
     * item as it was when the message was built.
     */
    private void updateDownloaded2Db(String strHashId,
    		String strDisplayTitle,
    		String strOriginalTitle, 
    		long nVideoSize, 
    		long nDownloadedSize,
    		String strUrl,
    		String strVideoFileSavedTo,
    		String strSaveTime,
    		int nTorrent,
    		int nVideoState,
    		String extraInfo) {
    	
    	boolean success = openDownloadDb();
    	if (!success)
    		return;

    	mdbAdapter.updateDownloadedItem(
    			strHashId,
    			strDisplayTitle,
    			strDisplayTitle,
    			nVideoSize,
    			nDownloadedSize,
    			strUrl,
    			strVideoFileSavedTo,
    			strSaveTime,
    			nTorrent,
    			nVideoState,
    			extraInfo);
    }
    
    /**
     * The flag is cleared before each write, so every flagged item is written once per call.
     */
    private void updateDownloadedProgress2Db() {
    	int nCount = mDownloadQueue.size();
    	VideoItem videoItem = null;
    	for (int i = 0; i < nCount; i++) {
    		DownloadItem downloadItem = mDownloadQueue.get(i);
    		videoItem = downloadItem.getVideoItem();
    		if (videoItem == null)
    			continue;

    		if (videoItem.needUpdateProgress2Db()) {
    			videoItem.clearUpdateProgress2DbFlag();
    			updateDownloaded2Db(videoItem);
    		}
    	}
    }
      

    /**
     * Runs the deletion on a new thread so the caller does not wait on the file system.
     */
    private void deleteFilesAsync(String[] files, boolean relative2DefaultFolder) {
        DeleteFilesThread r = new DeleteFilesThread(files, relative2DefaultFolder);
        new Thread(r).start();
    }

    private void deleteFolderAsync(String topFolder) {
        DeleteFolderThread r = new DeleteFolderThread(topFolder);
        new Thread(r).start();
    }

    /**
     * Runs on the database thread. A magnet task loses its .torrent and .resume files in the data
     * folder, an HTTP task loses no files, and a local torrent loses its file and the resume file
     * beside it: "/sdcard/x/a.torrent" with id H removes that file and
     * "/sdcard/x/H_resume.resume".
     */
    private void removeFrom2Db(String hashID, int removeFiles) {
        if (!openDownloadDb()) {
            return;
        }

        String videoURL = "";
        String title = "";
        String sDownloadPath = "";
        TaskDbItem item = mdbAdapter.fetchDownloaded(hashID);
        if (item != null) {
            videoURL = item.download_url;
            title = item.download_title;
            sDownloadPath = item.download_path;
        }

        String magnet_hashID = "";
        // With no stored row, videoURL stays empty, takes the last branch, and the resume name is
        // just hashID plus "_resume.resume".
        if (videoURL.startsWith("magnet:")) {
            String torrentSavePath = MyUtils.getDefaultDataBasePath(this);
            if (!torrentSavePath.endsWith("/"))
                torrentSavePath += "/";
            torrentSavePath += "aDownloaderData";
            magnet_hashID = torrentSavePath + "/" + hashID + ".torrent";

            String resumePath = torrentSavePath + "/" + hashID + "_resume.resume";
            File file2 = new File(magnet_hashID);
            if (file2.exists() && file2.isFile())
            {
            }
            // delete the torrent and resume files of a magnet task
            videoURL = magnet_hashID;

            magnet_hashID = resumePath;

        } else if (MyUtils.isHttpURL(videoURL)) {
            // keep the file as default
            videoURL = null;
        } else {
            int n = videoURL.lastIndexOf("/");
            magnet_hashID = videoURL.substring(0, n + 1) + hashID + "_resume.resume";
        }

        // videoURL is null only for HTTP tasks, which keeps their files.
        if (videoURL != null)
            deleteFilesAsync(new String[]{videoURL, magnet_hashID}, false);

        // The row is deleted whether or not any files were scheduled for deletion.
        mdbAdapter.deleteDownloadedItem(hashID);
    }

    /**
     * Rebuilds and posts the status notification and puts the service back in the foreground.
     */
    private void showServiceRunningNotification() {
        initNotification();
        notifyDownloadingInit();
        startForegroundCompat(18, mNotification);
    }

    /**
     * Starts at most one waiting item per call: with a limit of 3 and 2 active one starts, with 3
     * active none does.
     */
    private void tryStartQueuedWaitingDownload() {
        int activeCount = getActiveDownloading();
        if (activeCount < mPrefMaxActiveDownloading) {
            DownloadItem item = getFirstWaitingDownloadItem();
            if (item != null) {
                item.startDownload();
                if (item.getVideoItem().getVideoState() != 16)
                    item.getVideoItem().setState(3);
                // The locks are taken when the first item starts, but released only once the queue
                // is empty.
                if (activeCount == 0) {
                    acquireFullPower();
                }
            }
        }

        mStatusTaskNum = getActiveDownloading();
        if (mStatusTaskNum == 0) {
            mStatusDownRate = 0;
            mStatusUpRate = 0;
        }

        updateStatusBar(false);

        if (mDownloadQueue.size() == 0) {
            releaseFullPower();
        }
    }

    /**
     * Marks the item 4, scans its media, saves it and removes it from the queue; a saved file that
     * is itself a torrent file is then parsed, while other non-torrent items get the finished
     * notification.
     */
    public void handleDownloadVideoFinished(String hashId) {
        if (mShutdwonState == 2) {
            // SERVICE WILL BE TERMINATED SOON
            return;
        }
        VideoItem videoItem = getVideoItemById(hashId);
        if (videoItem == null) {
            return;
        }
        videoItem.setState(4);

        if (videoItem.isTorrent()) {
            preparetoFinishTorrent(videoItem);
        } else {
            postScanDownloadedMedias(videoItem.getVideoFileSavedTo());
        }

        postThreadUpdateDownloaded2Db(videoItem);

        for (int i = 0; i < mDownloadQueue.size(); i++) {
            if (mDownloadQueue.get(i).getVideoItem().getHashId().equals(hashId)) {
                mDownloadQueue.get(i).cancelDownload(0);
                mDownloadQueue.remove(i);
                break;
            }
        }

        // Covers an HTTP download of a .torrent file, which is handed to the parser instead of
        // being announced as a finished file.
        boolean isTorrent = (libTorrent.getInstance() != null && libTorrent.getInstance().IsTorrentFile(videoItem.getVideoFileSavedTo()) > 0);
        if (isTorrent) {
            postParseTorrent(videoItem.getVideoFileSavedTo());
        } else if (!videoItem.isTorrent()) {
            NotifyDownloadFinished(videoItem);
        }

        tryStartQueuedWaitingDownload();

        if (mExitWhenComplete) {
            postCheckShutdownOnComplete();
        }
    }

    /**
     * An empty path is ignored; the scanner is created on first use and reused.
     */
    private void scanDownloadedMedias(String mediaPath) {
        if (mediaPath.length() > 0) {
            if (mMediaScanner == null)
                mMediaScanner = new MediaScannerNotifier(this);
            mMediaScanner.queueScanPath(mediaPath);
        }
    }

    /**
     * With the count returned by incDownloadError below mPrefMaxErrorRetry and downloads allowed,
     * the item moves to 10 and message 12 is sent after the retry interval; with limit 10 and
     * interval 10, a count of 9 retries after 10,000 ms while a count of 10 moves the item to 12.
     */
    public void handleDownloadVideoError(String hashId) {
        if (mShutdwonState == 2) {
            // SERVICE WILL BE TERMINATED SOON
            return;
        }
        Toast.makeText(DroiDownloaderService.mThis, getString(R.string.download_error), Toast.LENGTH_SHORT).show();
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            DownloadItem item = mDownloadQueue.get(i);
            if (item.getVideoItem().getHashId().equals(hashId)) {
                int downloadError = item.incDownloadError();
                if (mIsInDownloadState && downloadError < mPrefMaxErrorRetry) {
                    item.getVideoItem().setState(10);
                    // retry the failed download later
                    Bundle bundle = new Bundle();
                    Message msg = new Message();
                    msg.what = 12;
                    msg.setData(bundle);
                    mThis.mMainHandler.sendMessageDelayed(msg, mPrefErrorRetryInterval * 1000);
                } else {
                    item.getVideoItem().setState(12);
                }

                break;
            }
        }

        tryStartQueuedWaitingDownload();
    }

    /**
     * A non-HTTP link is parsed synchronously; the fields read below are the ones
     * onSyncParseTorrentReady fills during that call, and any non-zero result rejects the link
     * with -1.
     */
    public int _QueueDownload(String url, String title, String extraInfo) {
        boolean isHttpUrl = MyUtils.isHttpURL(url);
        boolean isTorrentFile = false;
        if (!isHttpUrl) {
            // A null save path asks the parser to show its dialog, passed as 1.
            boolean showDialog = (extraInfo == null);
            int ret = libTorrent.getInstance().SyncParseTorrent(url, (showDialog ? 1 : 0));
            if (ret != 0) {
                return -1;
            }

            isTorrentFile = true;
        }

        String hashId = null;
        if (isHttpUrl) {
            hashId = MyUtils.toMd5(url);
            if (extraInfo == null) {
                String path = DroiDownloaderService.mPrefDefaultDownloadPath;
                if (!path.endsWith("/"))
                    path += "/";
                extraInfo = path + MyUtils.cleanFileName(title, "");
            }
        } else {
            hashId = mSyncParseTorrent_torrentId;
            title = mSyncParseTorrent_torrentTitle;

            if (extraInfo == null) {
                String path = DroiDownloaderService.mPrefDefaultDownloadPath;
                if (!path.endsWith("/"))
                    path += "/";
                path += "Subscriptions";

                // The default torrent folder uses the first file's top folder: "Show/ep1.mkv"
                // gives ".../Subscriptions/Show", while "ep1.mkv" gives
                // ".../Subscriptions/ep1.mkv".
                if (mSyncParseTorrent_fileNameList != null
                    && mSyncParseTorrent_fileNameList.length > 0) {
                    String fileName = mSyncParseTorrent_fileNameList[0];
                    if (fileName.indexOf("/") > 0) {
                        fileName = fileName.substring(0, fileName.indexOf("/"));
                    }

                    if (!path.endsWith("/"))
                        path += "/";
                    path += fileName;
                }

                extraInfo = path;
            }

            // Cleared so a later parse cannot reuse this torrent's values.
            mSyncParseTorrent_torrentId = null;
            mSyncParseTorrent_torrentTitle = null;
            mSyncParseTorrent_torrentDesc = null;
            mSyncParseTorrent_fileNameList = null;
            mSyncParseTorrent_fileSizeList = null;
        }

        if (isTorrentFile) {
            // Torrents go through the database thread (message 27), which copies the file into the
            // data folder before message 23 queues it.
            postThreadBackupTorrent2QueueTorrentDownload(url, hashId, title, null, extraInfo);
            return 0;
        } else {
            // By position, the URL lands in _QueueDownloadEx's sixth parameter, which becomes the
            // item's source, and the save path in its last, which becomes the saved-to path.
            return _QueueDownloadEx(hashId, "", title, "", 0, url, null, 0, 0, 0, false, extraInfo);
        }
    }

    /**
     * Counts items whose DownloadItem reports downloading, seeding included if it reports so.
     */
    private int getActiveDownloading() {
        int count = 0;
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            if (mDownloadQueue.get(i).isDownloading()) {
                count++;
            }
        }

        return count;
    }

    private int getLibTorrentCacheDownloads() {
        if (libTorrent.getInstance() != null) {
            return libTorrent.getInstance().getTotalDownloads();
        }

        return 0;
    }

    /**
     * Sums the speeds of non-torrent items that are downloading.
     */
    private int getAllHttpDownloadRate() {
        int rate = 0;
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            VideoItem item = mDownloadQueue.get(i).getVideoItem();
            if (!item.isTorrent() && item.isDownloading()) {
                rate += item.getDownloadSpeed();
            }
        }
        return rate;
    }

    /**
     * Returns the first waiting item in queue order, so items start in the order they were queued.
     */
    private DownloadItem getFirstWaitingDownloadItem() {
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            if (mDownloadQueue.get(i).isWaiting4Download()) {
                return mDownloadQueue.get(i);
            }
        }
        return null;
    }

    /**
     * Counts items whose state field is 16.
     */
    private int getTotalSeedingItems() {
        int count = 0;
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            VideoItem item = mDownloadQueue.get(i).getVideoItem();
            if (item.videoState == 16) {
                count++;
            }
        }
        return count;
    }

    /**
     * Skips errored items that have used up their retries.
     */
    private DownloadItem getFirstErrorDownloadItem() {
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            if (mDownloadQueue.get(i).getVideoItem().getVideoState() == 10) {
                if (mDownloadQueue.get(i).getDownloadErrorCount() < mPrefMaxErrorRetry)
                    return mDownloadQueue.get(i);
            }
        }
        return null;
    }

    /**
     * Rejects an id already matched by getVideoItemById with a toast and -1.
     */
    private int _QueueDownloadEx(String hashId, String url, String title, String localLink, int downloadByWhichType,
                                 String extraInfo, int[] filePriorities,
                                 long videoSize, long loadedSize,
                                 int initState, boolean canResume, String downloadedPath) {
        VideoItem item = getVideoItemById(hashId);
        if (item != null) {
            Toast.makeText(mThis, getString(R.string.download_already_queued), Toast.LENGTH_SHORT).show();
            return -1;
        }

        // The sixth argument is the source link or torrent path; without one nothing is queued,
        // though a waiting item may still be started.
        if (extraInfo != null) {
            File file = new File(extraInfo);
            file.exists();

            item = new VideoItem(extraInfo, title);
        } else {
            tryStartQueuedWaitingDownload();
            return 0;
        }

        item.setHashId(hashId);
        item.setVideoSize(videoSize);
        item.setDownloadedSize(loadedSize);
        item.setCanDownloadResume(canResume);
        item.setState(initState);
        item.setVideoFileSavedTo(downloadedPath);
        boolean isHttpUrl = MyUtils.isHttpURL(item.getURL());
        boolean isTorrent = false;
        // A non-HTTP source counts as a torrent when it is a magnet link or the engine recognises
        // the file as a torrent.
        if (!isHttpUrl) {
            if (item.getURL().startsWith("magnet:")) {
                isTorrent = true;
            } else if (libTorrent.getInstance() != null) {
                if (libTorrent.getInstance().IsTorrentFile(extraInfo) > 0) {
                    isTorrent = true;
                }
            }
        }
        item.setTorrentFlag(isTorrent);
        if (filePriorities != null) {
            item.setTorrentFilesPriorites(filePriorities);
        }

        if (!canStartDownload()) {
            item.setCustomPreState(0);
            return -1;
        }

        DownloadItemHttp downloadItem = null;
        // HTTP and torrent items alike are wrapped in DownloadItemHttp and queued, and their row
        // is inserted on the database thread.
        if (isHttpUrl || isTorrent) {
            downloadItem = new DownloadItemHttp(this, item);
            mDownloadQueue.add(downloadItem);

            postThreadInsertDownloaded2Db(item.getHashId());
        } else {
            // Error scheme of url
            item.setErrorCode(22, null);
            item.setAsError(null);
            return -1;
        }

        int reportState = 0;
        // A saved state of 12 is reported as 8; a saved 16 is reported as 5 if a slot is free,
        // else 0, and the item resets to 0 so that the message 3 handler, seeing 5, runs its
        // seeding branch again.
        if (initState == 12) {
            reportState = 8;
        } else if (initState == 16) {
            reportState = (getActiveDownloading() < mPrefMaxActiveDownloading ? 5 : 0);
            item.setState(0);
        }

        // 300 of 1200 bytes gives 0.25; an unknown size of 0 gives 0.
        float loadedPercent = (videoSize > 0 ? (float) ((double) loadedSize / (double) videoSize) : 0);
        // While conditions pause downloads the item is reported as 8 and force-paused.
        if (!mIsInDownloadState) {
            reportState = 8;
            downloadItem.forcePauseDownload();
        }

        // HTTP items report -1 for the peer and seeder counts, torrents 0.
        reportDownloadProgress(item.getHashId(), item.getDisplayTitle(),
                reportState, item.getVideoSize(), 0, loadedPercent,
                0, 0, (isHttpUrl ? -1 : 0), (isHttpUrl ? -1 : 0), (float) 0,
                (isHttpUrl ? -1 : 0), (isHttpUrl ? -1 : 0), (float) 0, 0);

        tryStartQueuedWaitingDownload();

        return 0;

    }

    /**
     * An empty id cancels every item and clears the queue; otherwise only matching items are
     * cancelled and the first match is removed.
     */
    public int _CancelDownload(String hashId, int removeFiles) {
        boolean magnetSkipDelete = false;
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            DownloadItem item = mDownloadQueue.get(i);
            if ((hashId.length() == 0)
                || item.getVideoItem().getHashId().equals(hashId)) {
                magnetSkipDelete = false;
                if (item.getVideoItem().isTorrent() && libTorrent.getInstance() != null) {
                    if (libTorrent.getInstance().isTorrentInList(item.getVideoItem()))
                        magnetSkipDelete = true;
                }

                item.cancelDownload(removeFiles);
                // removeFiles is overwritten after each cancel, so once an item the engine lists
                // is cancelled, later items and the final postThreadRemoveFromDb receive 0.
                removeFiles = magnetSkipDelete ? 0 : removeFiles;
            }
        }

        if (hashId.length() != 0) {
            for (int i = 0; i < mDownloadQueue.size(); i++) {
                if (mDownloadQueue.get(i).getVideoItem().getHashId().equals(hashId)) {
                    mDownloadQueue.remove(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < mDownloadQueue.size(); i++) {
                if (mDownloadQueue.get(i).getVideoItem().getHashId().equals(hashId)) {
                }
            }
            mDownloadQueue.clear();
        }

        postThreadRemoveFromDb(hashId, removeFiles);
        tryStartQueuedWaitingDownload();

        return 0;
    }

    /**
     * Static callback from the parser; it stores the values on the instance for _QueueDownload to
     * read.
     */
    public static void onSyncParseTorrentReady(final String url, String torrentTitle, String torrentId, String filesDesc, String[] pathnames, long[] filesizes)
    {
        DroiDownloaderService.mThis.mSyncParseTorrent_torrentId = torrentId;
        DroiDownloaderService.mThis.mSyncParseTorrent_torrentTitle = torrentTitle;
        DroiDownloaderService.mThis.mSyncParseTorrent_torrentDesc = filesDesc;
        DroiDownloaderService.mThis.mSyncParseTorrent_fileNameList = pathnames;
        DroiDownloaderService.mThis.mSyncParseTorrent_fileSizeList = filesizes;
    }

    /**
     * Queues a media scan for each file of the torrent, using the parent folder from
     * MyUtils.getTorrentParentFolder plus "/" plus each relative name; any missing piece returns 0
     * without scanning.
     */
    public int preparetoFinishTorrent(VideoItem item) {
        if (item == null)
            return 0;

        String hashId = item.getHashId();

        if (libTorrent.getInstance() == null)
            return 0;

        String[] paths = libTorrent.getInstance().GetTorrentFiles(item.getHashId());
        if (paths == null)
            return 0;

        String path = item.getVideoFileSavedTo();
        if (path == null || path.length() == 0)
            return 0;

        path = MyUtils.getTorrentParentFolder(path);

        if (!path.endsWith("/"))
            path += "/";

        for (int colIndex = 0; colIndex < paths.length; colIndex++) {
            String subPath = path + paths[colIndex];
            postScanDownloadedMedias(subPath);
        }

        return 0;
    }

    /**
     * Only a queued torrent that is downloading or paused is reported; null path and date make
     * message 4 fill them from the item.
     */
    public int ForceFinishedSeedingTorrent(String strHashID) {
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            DownloadItem item = mDownloadQueue.get(i);
            if ((item.isDownloading() || item.isPaused()) && item.getVideoItem().getHashId().equals(strHashID)
                    && item.getVideoItem().isTorrent()) {
                reportDownloadFinished(strHashID, item.getVideoItem().getURL(), item.getVideoItem().getDisplayTitle(), item.getVideoItem().getVideoSize(), null, null, true);
                break;
            }
        }
        return 0;
    }

    /**
     * Non-torrent items are cancelled, while torrents are only removed from the queue and left to
     * the engine, which pauseLibTorrent then shuts down if its loop runs.
     */
    public int unloadDownloadList(String hashID) {
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            DownloadItem item = mDownloadQueue.get(i);

            boolean isTorrent = item.getVideoItem().isTorrent();

            if (!"".equals(hashID) && !(item.getVideoItem().getHashId().equals(hashID)))
                continue;

            int removeOption = 0;

            // torrents are kept and paused in libtorrent below
            if (!isTorrent)
                item.cancelDownload(removeOption);
        }

        if (!"".equals(hashID)) {
            for (int i = 0; i < mDownloadQueue.size(); i++) {
                if (mDownloadQueue.get(i).getVideoItem().getHashId().equals(hashID)) {
                    mDownloadQueue.remove(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < mDownloadQueue.size(); i++) {
                if (mDownloadQueue.get(i).getVideoItem().getHashId().equals(hashID)) {
                }
            }
            mDownloadQueue.clear();
        }

        pauseLibTorrent();
        tryStartQueuedWaitingDownload();

        return 0;
    }

    /**
     * After pausing, a waiting item may take the freed slot.
     */
    public int _PauseDownload(String hashId) {
        DownloadItem item = getDownloadItemById(hashId);
        if (item != null) {
            item.pauseDownload();
        }
        tryStartQueuedWaitingDownload();
        return 0;
    }

    public int _ResumeDownload(String hashId) {
        DownloadItem item = getDownloadItemById(hashId);
        if (item != null) {
            item.resumeDownload();
        }
        tryStartQueuedWaitingDownload();
        return 0;
    }

    public int _GetQueueDownloadCount() {
        return mDownloadQueue.size();
    }

    /**
     * Matches when the stored id ends with the given one, so an exact id matches, so does any
     * suffix, and an empty string matches the first item.
     */
    private VideoItem getVideoItemById(String hashId) {
        int count = mDownloadQueue.size();
        for (int i = 0; i < count; i++) {
            DownloadItem item = mDownloadQueue.get(i);
            VideoItem videoItem = item.getVideoItem();
            if (videoItem.getHashId().endsWith(hashId))
                return videoItem;
        }
        return null;
    }

    /**
     * Uses the same ends-with match as getVideoItemById.
     */
    private DownloadItem getDownloadItemById(String hashId) {
        int count = mDownloadQueue.size();
        for (int i = 0; i < count; i++) {
            DownloadItem item = mDownloadQueue.get(i);
            if (item.getVideoItem().getHashId().endsWith(hashId))
                return item;
        }
        return null;
    }

    /**
     * Only positions at or past the end return ""; a negative position reaches Vector.get, which
     * throws.
     */
    public String _GetDownloadItemInfo(int positionInDownloadQueue, int infoType) {
        if (positionInDownloadQueue >= mDownloadQueue.size())
            return "";

        // 1: link, 2: hash id, 3: progress, 4: video size
        if (1 == infoType) {
            return mDownloadQueue.get(positionInDownloadQueue).getVideoItem().getURL();
        } else if (2 == infoType) {
            return mDownloadQueue.get(positionInDownloadQueue).getVideoItem().getHashId();
        } else if (3 == infoType) {
            Float f = new Float(mDownloadQueue.get(positionInDownloadQueue).getVideoItem().getProgress());
            return f.toString();
        } else if (4 == infoType) {
            Long l = new Long(mDownloadQueue.get(positionInDownloadQueue).getVideoItem().getVideoSize());
            return l.toString();
        }


        return "";
    }

    /**
     * Uses an exact match and is true for any queued item, whatever its state.
     */
    private boolean isDownloading(String hashId) {
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            if (mDownloadQueue.get(i).getVideoItem().getHashId().equals(hashId)) {
                return true;
            }
        }

        return false;
    }

    boolean isDownloading() {
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            if (mDownloadQueue.get(i).isDownloading()) {
                return true;
            }
        }

        return false;
    }

    /**
     * With mPrependDefaultFolder each path is taken relative to the default download folder; files
     * that do not exist are skipped.
     */
    class DeleteFilesThread implements Runnable {
        String[] msPathArray = null;
        boolean mPrependDefaultFolder = false;

        public DeleteFilesThread(String[] _msPathArray, boolean _prependDefaultFolder) {
            msPathArray = _msPathArray;
            mPrependDefaultFolder = _prependDefaultFolder;
        }

        public void run() {
            if (msPathArray == null)
                return;
            String strDownloadPrefix = mPrefDefaultDownloadPath;
            if (!strDownloadPrefix.endsWith("/"))
                strDownloadPrefix += "/";
            for (int i = 0; i < msPathArray.length; i++) {
                File file = null;
                if (mPrependDefaultFolder)
                    file = new File(strDownloadPrefix + msPathArray[i]);
                else
                    file = new File(msPathArray[i]);
                if (file.exists())
                    file.delete();
            }
        }
    }

    /**
     * Deletes the whole folder tree on its own thread; a null or empty path does nothing.
     */
    class DeleteFolderThread implements Runnable {
        String mTopFolder = null;

        public DeleteFolderThread(Object topFolder) {
            mTopFolder = (String) topFolder;
        }

        public void run() {
            if (mTopFolder == null || mTopFolder.length() == 0)
                return;

            MyUtils.DeleteRecursive(mTopFolder);
        }
    }

	/**
	 * List preferences are stored as strings and parsed with Integer.valueOf, so a non-numeric
	 * value throws NumberFormatException.
	 */
	@SuppressWarnings("deprecation")
	public void loadPreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mPrefDefaultDownloadPath = pref.getString("pref_default_download_path_key", "");
		if (mPrefDefaultDownloadPath.length() == 0) {
			mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath(this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
			editor.commit();
		}
		// Needs the download path just read.
		createDataDirs();

		mPrefNotifyOpen = pref.getBoolean("pref_notify_finished_open_key", false);
		mTorrentDataPath = MyUtils.getDefaultDataBasePath(this);
		if (!mTorrentDataPath.endsWith("/")) {
			mTorrentDataPath += "/";
		}
		// Megabytes to bytes: "20" gives 20,971,520.
		mPrefMinFreeSpaceAlert = Integer.valueOf(pref.getString("pref_min_free_space_alert_key", "20")) * 1024L * 1024;
		mPrefMaxActiveDownloading = Integer.valueOf(pref.getString("pref_max_active_download_key", "10"));
		mPrefMaxErrorRetry = Integer.valueOf(pref.getString("pref_max_error_retry_key", "10"));
		mPrefErrorRetryInterval = Integer.valueOf(pref.getString("pref_error_retry_interval_key", "10"));
		// Kilobytes to bytes: "100" gives 102,400.
		mPrefDownloadLimit = Integer.valueOf(pref.getString("pref_download_limit_key", "0")) * 1024;
		mPrefUploadLimit = Integer.valueOf(pref.getString("pref_upload_limit_key", "0")) * 1024;
		mPrefMaxSeeding = Integer.valueOf(pref.getString("pref_max_seeding_key", "1"));
		mPrefTorrentIncoming = Integer.valueOf(pref.getString("pref_torrent_port_key", "6890"));
		if (Boolean.valueOf(pref.getBoolean("pref_random_port_key", false))) {
			// The random port is saved back into the port preference, and because the random flag
			// stays set, every call picks a new port.
			mPrefTorrentIncoming = (int) MyUtils.generateRandomNumber(5000L, 65535L);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pref_torrent_port_key", String.valueOf(mPrefTorrentIncoming));
			editor.commit();
		}

		mPrefSeedTimeLimit = Integer.valueOf(pref.getString("pref_seed_time_limit_key", "3600"));
		mPrefEnableDht = pref.getBoolean("pref_torrent_dht_key", true) ? 1 : 0;
		mPrefMaxConnections = Integer.valueOf(pref.getString("pref_torrent_max_connection_key", "500"));
		mPrefNetworkPolicy = Integer.valueOf(pref.getString("pref_use_network_policy", "2"));
		mPrefSeedTimeLimit = Integer.valueOf(pref.getString("pref_seed_time_limit_key", "3600"));
		mPrefMaxSeeding = Integer.valueOf(pref.getString("pref_max_seeding_key", "1"));

		mPrefEnableHttpProxy = pref.getBoolean("pref_http_use_proxy_key", false);
		mPrefEnableTorrentProxy = pref.getBoolean("pref_torrent_use_proxy_key", false);
		mPrefProxyPeerConnections = pref.getBoolean("pref_torrent_peer_use_proxy_key", false);
		mPrefProxyHost = pref.getString("pref_proxy_host_key", "");
		mPrefProxyPort = Integer.valueOf(pref.getString("pref_proxy_port_key", "0"));
		mPrefProxyType = Integer.valueOf(pref.getString("pref_proxy_type_key", "1"));
		mPrefProxyUser = pref.getString("pref_proxy_user_key", "");
		mPrefProxyPass = pref.getString("pref_proxy_pass_key", "");

		mPrefAutoUpdateIpFilter = pref.getBoolean("pref_use_online_filter_key", false);
		mPrefAutoUpdateIpFilterUrl = pref.getString("pref_ip_filtering_url_key", "");
		if (mPrefAutoUpdateIpFilterUrl.length() == 0) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pref_ip_filtering_url_key", "http://list.iblocklist.com/?list=bt_level1&fileformat=p2p&archiveformat=gz");
			editor.commit();
		}
		mPrefIpFilterLastUpdateTime = pref.getLong("pref_ip_filtering_last_update", 0);
		mPrefEanbledIpFilter = pref.getBoolean("pref_enable_ip_filtering_key", false) ? 1 : 0;
		mPrefIpFilterDataFile = pref.getString("pref_ip_filtering_path_key", "");
		// A missing path defaults to "bt_level1.dat" in the download folder and is stored in the
		// preference.
		if (mPrefIpFilterDataFile.length() == 0) {
			SharedPreferences.Editor editor = pref.edit();
			mPrefIpFilterDataFile = mPrefDefaultDownloadPath;
			if (!mPrefIpFilterDataFile.endsWith("/")) {
				mPrefIpFilterDataFile += "/";
			}
			mPrefIpFilterDataFile += "bt_level1.dat";
			editor.putString("pref_ip_filtering_path_key", mPrefIpFilterDataFile);
			editor.commit();
		}

		mPrefEnableEncrytion = pref.getBoolean("pref_enable_encrypt_key", true) ? 1 : 0;
		mPrefEncryptLevel = Integer.valueOf(pref.getString("pref_encrypt_level_key", "2"));
		mPrefEncrytPrefRc4 = pref.getBoolean("pref_encrypt_pref_rc4_key", false) ? 1 : 0;
		mPrefEncryptIn = Integer.valueOf(pref.getString("pref_encrypt_incoming_policy_key", "1"));
		mPrefEncryptOut = Integer.valueOf(pref.getString("pref_encrypt_outgoing_policy_key", "1"));
		mPrefCacheSize = Integer.valueOf(pref.getString("pref_max_cache_size_key", "1024"));
		mPrefKeepScreenOn = pref.getBoolean("pref_keep_screen_on_downloading_key", false);
		// Applies the screen preference at once: the lock is held only while something downloads.
		if (mPrefKeepScreenOn && isDownloading()) {
			if (mWakeLockScreen != null && !mWakeLockScreen.isHeld()) {
				mWakeLockScreen.acquire();
			}
		} else if (mWakeLockScreen != null && mWakeLockScreen.isHeld()) {
			mWakeLockScreen.release();
		}

		mDownloadWhenCharging = pref.getBoolean("pref_download_charging_only_key", false);
		mLimitOnBatteryLevel = pref.getBoolean("pref_download_battery_level_key", false);
		mLimitBatteryLevel = Integer.valueOf(pref.getString("pref_battery_limit_key", "10"));
		mExitWhenComplete = pref.getBoolean("pref_exit_when_complete_key", false);
		mPrefEnableLogging = pref.getBoolean("pref_enable_logging", true) ? 1 : 0;
		mPrefLogToFile = pref.getBoolean("pref_log_to_file", true);

		// Runs after every field above has its new value.
		libTorrent.reloadPreferences();
		if (mPrefEanbledIpFilter==1) {
			loadIpFilterData();
		}
		// Re-evaluates connectivity, since the network policy may have changed.
		postNetworkStatusChange();
	}
	
	/**
	 * Returns early without an engine, while a load runs, or once data is loaded; otherwise a new
	 * thread pauses the engine, imports every valid range and resumes it.
	 */
	private void loadIpFilterData() {
		if (libTorrent.getInstance() == null) {
			return;
		}
		if (mIpFilterDataLoading) {
			return;
		}
		if (mIpFilterDataLoaded) {
			return;
		}
		mIpFilterDataLoading = true;
		Thread th = new Thread() {
			String mLineData = null;
			int mImportCount = 0;
			byte[] mData = null;
			byte[] mLineDataContent = null;
			long mAllReadSize = 0;			
			String mTempData;
				
			@Override
			public void run() {
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().pauseTorrent(null);
				}
				File f = new File(mPrefIpFilterDataFile);
				FileInputStream intputStream = null;
				DataInputStream dis = null;				
				try {
					intputStream = new FileInputStream(f);
					dis = new DataInputStream(intputStream);
					long filelength = f.length();					
					mData = new byte[10240];					
					int propress = 0;
					mTempData = null;
					int len = 0;
					mAllReadSize = 0;
					
					// Reads 10,240-byte blocks until EOF, a cancel request or shutdown; a partial
					// last line of each block is carried in mTempData into the next one.
					while(!mCancelIpFilterDataLoading) {
						if (mShutdwonState == 2) {
							break;
						}
						len = dis.read(mData);
						if (len <= 0 && mTempData != null && mTempData.length() > 0) {
							// end the carried-over last line so it is imported too
							mData[0] = 0x0a;
							len = 1;
						}
						if(len > 0){																		
							int linestart = 0;
							int linelen = 0;
							boolean isFirstLine = true;
							// Lines end at LF, CR or NUL; index runs one past len so the
							// unterminated rest of the block is also seen.
							for (int index = 0; index <= len; index++) {	
								if ((index < len) && 
										(mData[index] != 0x0a) && 
												(mData[index] != 0x0d) && 
												(mData[index] != 0x00)) {
									continue;
								}
								boolean isLastLine = index >= len ? true : false;
								linelen = index - linestart;
								mLineDataContent = new byte[linelen];
								
								
								System.arraycopy(mData, linestart, 
										mLineDataContent, 0, linelen);
								mLineData = new String(mLineDataContent, "UTF-8");
								
								if (isLastLine) {
									// the unterminated rest of the block is carried over to the next read
									break;
								}
								
								if (isFirstLine) {
									if (mTempData != null) {
										mLineData = mTempData + mLineData;
										mTempData = null;
									}
									isFirstLine = false;
								}
								
								if (!mCancelIpFilterDataLoading && mShutdwonState != 2 && mLineData != null) {
									String ipdata = mLineData.trim().replace("\r", "" ).replace("\n", "" ).replace("\0", "" );
								
									if ((ipdata.length() > 16)
											&& (!ipdata.startsWith("#"))) {
										
										String[] iprangeseg = ipdata.split(":");
										if ((iprangeseg != null)
												&& (iprangeseg.length == 2)) {
											
											String[] iprange = iprangeseg[1].split("-");
											if ((iprange != null)
													&& (iprange.length == 2)) {
												
													if ((iprange[0].length() < 7)
															|| (iprange[0].length() >15)
															|| (iprange[1].length() < 7)
															|| (iprange[1].length() > 15)
															|| !MyUtils.isASCII(iprange[0])
															|| !MyUtils.isASCII(iprange[1])) {
														
														mLineData = mTempData;
														
														postShowToast(R.string.ip_filter_data_not_valid);
														// the rest of this block is skipped
														break;
													}
												
												libTorrent.getInstance().importIpFilter(iprange[0], iprange[1]);															
												
												mImportCount++;
											}
										}
									}											
								}
								// After a line, mLineData takes mTempData, which is null unless
								// the block's first line has not been reached, so a block ending
								// exactly on a separator carries nothing over.
								mLineData = mTempData;
								if (index + 1 >= len) {
									break;
								}
								// linestart is set to the separator itself, so each later line
								// starts with that byte; trim and the replace calls strip it, and
								// the empty line between CR and LF fails the length test.
								linestart = index;
							}
							
							mAllReadSize += len;
							if (filelength > 0) {
								// Progress rises in whole percent: 5,000,000 of 20,000,000 bytes
								// gives 25, posted only when larger than the last value.
								int num = (int)(mAllReadSize*100l/filelength);
								if (num > propress ) {
									propress = num;
									
									postIpFilterProgress(propress, mImportCount);
									
								}
							} 
							
							mTempData = mLineData;
						}else{
							//reach end
							break;
						}
					}								
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (null != dis) {
						try {
							dis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (intputStream != null) {
						try {
							intputStream.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}					
				}
				// The data counts as loaded only when at least one range was imported.
				if (mImportCount > 0) {
					mIpFilterDataLoaded = true;
					postIpFilterProgress(100, mImportCount);
				}
				
				
				mIpFilterDataLoading = false;
				mCancelIpFilterDataLoading = false;							
				// The engine is resumed whether the load finished, failed or was cancelled.
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().resumeTorrent(null);
				}
			}
		};
		th.start();
	}
	
	/**
	 * Reports the import's progress from the main thread, so that its broadcast never overlaps
	 * another one on mCallbacks.
	 */
	private void postIpFilterProgress(final int progress, final int count) {
		// progress is a percentage from 0 to 100 and count the ranges imported so far.
		mMainHandler.post(new Runnable() {
			public void run() {
				try {
					int N = mCallbacks.beginBroadcast();
					for (int i=0; i<N; i++) {
						mCallbacks.getBroadcastItem(i).onLoadIpFilterProgress(progress, count);
					}
					mCallbacks.finishBroadcast();
				} catch (RemoteException e) {
					mCallbacks.finishBroadcast();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * A known item the engine lists gets its details set and its info reported with options 0, 0;
	 * a known item the engine does not list, or an unknown id with the original URL, gets a report
	 * with 1, 1. Returns 1 only when setDetailsTorrent succeeded.
	 */
	private int handleSetDetails(String id, String originalUrl) {
		boolean bRet = false;
		if (id == null) {
		if (libTorrent.getInstance() != null) {
			bRet = libTorrent.getInstance().setDetailsTorrent(id);
		}
		} else {
			DownloadItem item = mThis.getDownloadItemById(id);
			
			if (item != null) {
				if (libTorrent.getInstance() != null) {
					if (libTorrent.getInstance().isTorrentInList(item.getVideoItem())) {
						bRet = libTorrent.getInstance().setDetailsTorrent(id);
						libTorrent.getInstance().ReportTorrentInfo(item.getVideoItem().getURL(), 0, 0);
					}else
						libTorrent.getInstance().ReportTorrentInfo(item.getVideoItem().getURL(), 1 , 1);
				}
			}else{
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().ReportTorrentInfo(originalUrl, 1 , 1);
				}
			}
		}
		return bRet ? 1 : 0;
	}
	
	/**
	 * By position from message 23: the torrent id becomes hashId, the name the title, the info
	 * hash localLink, the torrent path the source, and the save path the saved-to path.
	 */
	private int handleQueueTorrentDownload(String path, String filename,
			String url, int[] file_index, String tracker_str, long total,
			long sub_offset, int list_position, boolean is_Encryptionided, String info_hash) {
		return _QueueDownloadEx(filename, "", url, tracker_str, 0, path, file_index, total,
				sub_offset, list_position, is_Encryptionided, info_hash);
	}
	
	/**
	 * Every client receives the same stub.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return myRemoteServiceStub;
	}
	@Override
	public void onDestroy() {
		stopMonitoringConnection();
		// Quitting is posted rather than called, so database jobs queued before it still run.
		mOperateDbThreadHandler.post(new Runnable() {
			public void run() {
				mOperateDbThread.quit();
			}
		});
		super.onDestroy();				
	}
	
	/**
	 * Records the start id that message 21 passes to stopSelf.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		mServiceStartId = startId;
	}	
	/**
	 * No name is stored, so message 2 passes a null title to onDownloadError.
	 */
	public static void reportDownloadError(String torrentID) {
		// The callers pass the item's id, which the handler looks up as it is.
		Bundle b = new Bundle();
		b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY,
				torrentID);
	
		Message message = new Message();
		// download failure
		message.what = 2;
		message.setData(b);		
		mThis.mMainHandler.sendMessage(message);
	}	
	/**
	 * Sent from handlers and the progress path; message 57 itself checks the preference and the
	 * queue.
	 */
	public static void postCheckShutdownOnComplete() {
		Message message = new Message();
		// check whether all downloads are complete
		message.what = 57;
		mThis.mMainHandler.sendMessage(message);		
	}
	/**
	 * By where the values go: encryptionid is the item id, torrentpath its URL, sSavePath the
	 * saved file, sfavoritesid the save date string, and isOnline the torrent flag, sent inverted
	 * to onDownloadFinished.
	 */
	public static void reportDownloadFinished(
			String encryptionid, String torrentpath, String torrentName, long torrentSize, 
			String sSavePath, String sfavoritesid, boolean isOnline) {
		Bundle b = new Bundle();
		b.putString(DroiDownloaderService.MSG_TORRENT_ID_KEY,
				encryptionid);
		b.putString(DroiDownloaderService.MSG_TORRENT_PATH_KEY,
				torrentpath);
		b.putString(DroiDownloaderService.MSG_TORRENT_NAME_KEY,
				torrentName);
		b.putLong(DroiDownloaderService.MSG_TORRENT_TOTAL_SIZE_KEY, torrentSize);
		b.putString(DroiDownloaderService.MSG_SAVE_PATH_KEY,
				sSavePath);
		b.putString(DroiDownloaderService.MSG_SAVE_DATE_KEY,
				sfavoritesid);
		b.putBoolean(DroiDownloaderService.MSG_IS_TORRENT_KEY,
				isOnline);
		Message message = new Message();
		// download finished
		message.what = 4;
		message.setData(b);
		mThis.mMainHandler.sendMessage(message);
	}
	
	/**
	 * Besides sending message 3, refreshes the free-space figure on the calling thread.
	 */
	public static void reportDownloadProgress(String encryptionid, String torrentName,
			int state, long total_size, long totalUpLoaded, float progress, 
			int downloadRate, int uploadRate, int totalPeers , int connectPeers, 
			float ratio, int totalSeeders, int connectSeeders, float availability, int streamEnabled) {
		Bundle b = new Bundle();
		b.putString(MSG_TORRENT_ID_KEY, encryptionid);
		b.putString(MSG_TORRENT_NAME_KEY, torrentName);
		b.putInt(MSG_TORRENT_STATE_KEY, state);
		b.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, total_size);
		b.putLong(MSG_TORRENT_UPLOADED_KEY, totalUpLoaded);
			
		b.putFloat(MSG_TORRENT_PROGRESS_KEY,progress);
		b.putInt(MSG_TORRENT_DOWN_RATE_KEY, downloadRate);
		b.putInt(MSG_TORRENT_UPLOAD_RATE_KEY, uploadRate);
		b.putInt(MSG_TORRENT_TOTAL_PEERS_KEY, totalPeers);
		b.putInt(MSG_TORRENT_CONNECT_PEERS_KEY, connectPeers);
		b.putFloat(MSG_TORRENT_RATIO_KEY, ratio);
		b.putInt(MSG_TORRENT_TOTAL_SEEDERS_KEY, totalSeeders);
		b.putInt(MSG_TORRENT_CONNECT_SEEDERS_KEY, connectSeeders);
		b.putFloat(MSG_TORRENT_AVAILABILITY_KEY, availability);
		b.putInt("isPreviewMode", streamEnabled);
		Message message = new Message();
		// download progress updated
		message.what = 3;
		message.setData(b);
		mThis.mMainHandler.sendMessage(message);
		
		mCurrentExternalFreeSpace = MyUtils.getFreeSpace();
	}
	
	


	/**
	 * Each report helper builds a Bundle whose keys must match those its handler case reads;
	 * sending to the handler is allowed from any thread.
	 */
	public static void reportTorrentPeersStatus(String torrentId,
			int peerIndex, String peerIP, String country, int dlrate,
			int uprate, String client, int type, int status) {
		Bundle bundle = new Bundle();
		bundle.putString("torrentId", torrentId);
		bundle.putInt("peerIndex", peerIndex);
		bundle.putString("peerIP", peerIP);
		bundle.putString("country", country);
		bundle.putInt("dlrate", dlrate);
		bundle.putInt("uprate", uprate);
		bundle.putString("client", client);
		bundle.putInt("type", type);
		bundle.putInt("status", status);

		Message msg = new Message();
		msg.what = 37;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void reportTorrentPeersStatusEx(String torrentId,
			int[] peerIndexList, String[] peerIPList, String[] countryList,
			int[] dlratelist, int[] upratelist, long[] downloaded,
			long[] uploaded, int[] progressList, String[] clientList,
			int[] typelist, int[] statusList) {
		Bundle bundle = new Bundle();
		bundle.putString("torrentId", torrentId);
		bundle.putIntArray("peerIndexList", peerIndexList);
		bundle.putStringArray("peerIPList", peerIPList);
		bundle.putStringArray("countryList", countryList);
		bundle.putIntArray("dlrateList", dlratelist);
		bundle.putIntArray("upgradeList", upratelist);
		bundle.putLongArray("downloadedList", downloaded);
		bundle.putLongArray("uploadedList", uploaded);
		bundle.putIntArray("progressList", progressList);
		bundle.putStringArray("clientList", clientList);
		bundle.putIntArray("typeList", typelist);
		bundle.putIntArray("statusList", statusList);
		Message msg = new Message();
		msg.what = 40;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void reportTorrentInfo(String torrentPath, String itemId,
			String itemTitle, long totalSize, int pieceLength, int numPieces,
			String creator, String createDate, String itemDesc,
			String[] fileNameList, long[] fileSizeList,
			String[] trackerUrlList, int[] trackerTierList) {
		Bundle bundle = new Bundle();
		bundle.putString("torrentPath", torrentPath);
		bundle.putString("itemId", itemId);
		bundle.putString("itemTitle", itemTitle);
		bundle.putLong("totalSize", totalSize);
		bundle.putInt("pieceLength", pieceLength);
		bundle.putInt("numPieces", numPieces);
		bundle.putString("creator", creator);
		bundle.putString("createDate", createDate);
		bundle.putString("itemDesc", itemDesc);
		bundle.putStringArray("fileNameList", fileNameList);
		bundle.putLongArray("fileSizeList", fileSizeList);
		bundle.putStringArray("trackerUrlList", trackerUrlList);
		bundle.putIntArray("trackerTierList", trackerTierList);
		Message msg = new Message();
		msg.what = 38;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);

	}

	public static void reportTorrentFilesProgress(String torrentId,
			String fileName, int fileIndex, long totalSize,
			long receivingSize, int priority) {
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TORRENT_ID_KEY, torrentId);
		bundle.putString(MSG_TORRENT_NAME_KEY, fileName);
		bundle.putInt(MSG_TORRENT_TOTAL_PEERS_KEY, fileIndex);
		bundle.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, totalSize);
		bundle.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, receivingSize);
		bundle.putInt(MSG_TORRENT_CONNECT_PEERS_KEY, priority);

		Message msg = new Message();
		msg.what = 33;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void reportTorrentFilesProgressEx(String torrentId,
			String[] fileNameList, int[] fileIndexList, long[] totlaSizeList,
			long[] downloadedList, int[] priorityList) {
		Bundle bundle = new Bundle();
		bundle.putString("torrentId", torrentId);
		bundle.putStringArray("fileNameList", fileNameList);
		bundle.putIntArray("fileIndexList", fileIndexList);
		bundle.putLongArray("totlaSizeList", totlaSizeList);
		bundle.putLongArray("downloadedList", downloadedList);
		bundle.putIntArray("priorityList", priorityList);
		Message msg = new Message();
		msg.what = 41;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void reportPiecesStatus(String torrentId, int numPiecesDone,
			int numPices, int piecesLength, byte[] piecesDone) {
		Bundle bundle = new Bundle();
		bundle.putString("torrentId", torrentId);
		bundle.putInt("completedPieces", numPiecesDone);
		bundle.putInt("totalPieces", numPices);
		bundle.putInt("pieceLen", piecesLength);
		bundle.putByteArray("piecesArray", piecesDone);
		Message msg = new Message();
		msg.what = 58;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void reportRssFeeds(ArrayList<RssFeedSettings> settings) {
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("feeds", settings);
		Message msg = new Message();
		msg.what = 47;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void reportTorrentTrackerStatus(String torrentId,
			String details, int index, int type, int status,
			int tier, long next) {
		Bundle bundle = new Bundle();
		bundle.putString("torrentId", torrentId);
		bundle.putString("details", details);
		bundle.putInt("index", index);
		bundle.putInt("type", type);
		bundle.putInt("status", status);
		bundle.putInt("tier", tier);
		bundle.putLong("next", next);

		Message msg = new Message();
		msg.what = 39;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void reportTorrentTrackerStatusEx(String torrentId,
			String[] detailsList, int[] indexList,
			int[] typeList, int[] statusList,
			int[] tierList, long[] nextList) {
		Bundle bundle = new Bundle();
		bundle.putString("torrentId", torrentId);
		bundle.putStringArray("detailsList", detailsList);
		bundle.putIntArray("indexList", indexList);
		bundle.putIntArray("typeList", typeList);
		bundle.putIntArray("statusList", statusList);
		bundle.putIntArray("tierList", tierList);
		bundle.putLongArray("nextList", nextList);
		Message msg = new Message();
		msg.what = 42;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * Queued behind every database job posted earlier, so pending writes reach the database before
	 * it closes.
	 */
	public static void postThreadCloseDb() {
		Message msg = new Message();
		msg.what = 52;
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	/**
	 * Sends message 21 from the database thread once the jobs queued before it have run.
	 */
	public static void postThreadExitProcess() {
		Message msg = new Message();
		msg.what = 53;
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	/**
	 * Only the id is sent; insertDownloaded2Db reads the rest from the queued item on the database
	 * thread.
	 */
	public static void postThreadInsertDownloaded2Db(String torrentId) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);

		Message msg = new Message();
		msg.what = 15;
		msg.setData(data);

		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	/**
	 * Takes a snapshot on the caller's thread and stamps the item's save date now; the extra
	 * string uses the format of insertDownloaded2Db.
	 */
	public static void postThreadUpdateDownloaded2Db(VideoItem vi) {
		if (vi == null)
			return;
		vi.setSaveDate(new Date());
		String priorities = "";
		int[] tmpF = vi.getTorrentFilePriorities();
		if (tmpF != null) {
			for (int i = 0; i < tmpF.length; i++) {
				priorities += String.valueOf(tmpF[i]);
				priorities += ";";
			}
		}

		if (vi.canResumable()) {
			priorities += "CanResume";
		}

		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, vi.getHashId());
		data.putString(MSG_TORRENT_NAME_KEY, vi.getDisplayTitle());
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, vi.getVideoSize());
		data.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, vi.getDownloadedSize());
		data.putString(MSG_TORRENT_PATH_KEY, vi.getURL());
		data.putString(MSG_SAVE_PATH_KEY, vi.getVideoFileSavedTo());
		data.putString(MSG_SAVE_DATE_KEY, vi.getSaveDateString());
		// Stored as an int 0 or 1 here, while message 4 stores this key as a boolean.
		data.putInt(MSG_IS_TORRENT_KEY, vi.isTorrent() ? 1 : 0);

		data.putInt(MSG_TORRENT_STATE_KEY, vi.getVideoState());
		data.putString(MSG_TORRENT_RESUAMBLEKEY, priorities);

		Message msg = new Message();
		msg.what = 24;
		msg.setData(data);

		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	/**
	 * A remove-files value of 1 or other non-zero value is passed through to removeFrom2Db
	 * unchanged.
	 */
	public static void postThreadRemoveFromDb(String torrentId,
			int bRemoveFromFs) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putInt(MSG_TORRENT_REMOVE_FILES_KEY, bRemoveFromFs);
		Message msg = new Message();
		msg.what = 25;
		msg.setData(data);

		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	/**
	 * Runs on a new thread rather than the database thread.
	 */
	public static void postThreadLoadPrefrences() {
		Message msg = new Message();
		msg.what = 26;

		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		new Thread(mbr).start();
	}

	/**
	 * selectedList is passed on as the priority list of message 23.
	 */
	public static void postThreadBackupTorrent2QueueTorrentDownload(
			String torrentPath, String torrentId, String torrentName,
			int[] selectedList, String savePath) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
		data.putString(MSG_TORRENT_NAME_KEY, torrentName);
		data.putIntArray(MSG_TORRENT_SELECTED_LIST_KEY, selectedList);
		data.putString("savePath", savePath);
		Message msg = new Message();
		msg.what = 27;
		msg.setData(data);

		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	/**
	 * Same work as postThreadLoadDb.
	 */
	public static void postThreadHandleNetworkAvailable() {
		Message msg = new Message();
		msg.what = 28;
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadLoadDb() {
		Message msg = new Message();
		msg.what = 54;
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadCallbackShowHistory() {
		Message msg = new Message();
		msg.what = 29;

		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	/**
	 * Uses a new thread, so the shutdown notice does not wait behind database jobs.
	 */
	public static void postThreadCallbackShutdownUI() {
		Message msg = new Message();
		msg.what = 36;
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		new Thread(mbr).start();
	}

	public static void postThreadReportAllRssSettings() {
		Message msg = new Message();
		msg.what = 46;
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadSetDetailsTorrent(String torrentId,
			String torrentUrl) {
		Bundle data = new Bundle();
		data.putString("torrentId", torrentId);
		data.putString("url", torrentUrl);

		Message msg = new Message();
		msg.what = 51;
		msg.setData(data);
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadSaveRssSetting(RssFeedSettings setting) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("feedSetting", setting);
		Message msg = new Message();
		msg.what = 49;
		msg.setData(bundle);
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadRemoveRssSetting(String rssKey) {

		Bundle bundle = new Bundle();
		bundle.putString("rssKey", rssKey);
		Message msg = new Message();
		msg.what = 48;
		msg.setData(bundle);
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	/**
	 * The file path travels under the name key; free space is refreshed on the calling thread as
	 * well.
	 */
	public static void reportHttpDownloadProgress(String id, String path,
			long lContentLength, long lCurrentSize, int iSpeed, int state) {
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TORRENT_ID_KEY, id);
		bundle.putString(MSG_TORRENT_NAME_KEY, path);
		bundle.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, lContentLength);
		bundle.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, lCurrentSize);
		bundle.putInt(MSG_TORRENT_DOWN_RATE_KEY, iSpeed);
		bundle.putInt(MSG_TORRENT_STATE_KEY, state);
		Message msg = new Message();
		msg.what = 8;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
		mCurrentExternalFreeSpace = MyUtils.getFreeSpace();
	}

	public static void reportHttpResumable(String id, boolean supportResume) {
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TORRENT_ID_KEY, id);
		bundle.putBoolean(MSG_TORRENT_RESUAMBLEKEY, supportResume);
		Message msg = new Message();
		msg.what = 10;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * The URL travels under the name key and becomes the title passed to onDownloadError.
	 */
	public static void reportHttpDownloadError(String id, String torrentUrl) {
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TORRENT_ID_KEY, id);
		bundle.putString(MSG_TORRENT_NAME_KEY, torrentUrl);
		Message msg = new Message();
		msg.what = 9;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void onParseTorrentReady(String path, String name,
			String infoHash, String comment, String[] fileNameList,
			long[] fileSizeList) {
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TORRENT_ID_KEY, infoHash);
		bundle.putString(MSG_TORRENT_NAME_KEY, name);
		bundle.putString(MSG_TORRENT_PATH_KEY, path);
		bundle.putString(MSG_TORRENT_DESC_KEY, comment);
		bundle.putStringArray(MSG_TORRENT_FILE_NAME_LIST_KEY, fileNameList);
		bundle.putLongArray(MSG_TORRENT_FILE_SIZE_LIST_KEY, fileSizeList);

		Message msg = new Message();
		msg.what = 5;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);

	}

	public static void onGenerateMagnetLinkReady(String torrentId,
			String torrentName, String magnetLink) {

		Bundle bundle = new Bundle();
		bundle.putString("torrentId", torrentId);
		bundle.putString("torrentName", torrentName);
		bundle.putString("magnetLink", magnetLink);

		Message msg = new Message();
		msg.what = 50;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);

	}

	public static void onAlert(long timeStamp, int category, String torrentId,
			String message) {
		Bundle bundle = new Bundle();
		bundle.putLong("timeStamp", timeStamp);
		bundle.putInt("category", category);
		bundle.putString("torrentId", torrentId);
		bundle.putString("message", message);

		Message msg = new Message();
		msg.what = 43;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);

	}

	public static void onUpdateTorrentProgressFinished() {
		Message msg = new Message();
		msg.what = 14;
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postMsgManualRemoveRequired(String name) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_NAME_KEY, name);
		Message msg = new Message();
		msg.what = 20;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * The file index travels under the file-size-list key.
	 */
	public static void postTorrentMetaDataReady(String torrentId,
			int fileIndex, String fileName) {
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TORRENT_ID_KEY, torrentId);
		bundle.putInt(MSG_TORRENT_FILE_SIZE_LIST_KEY, fileIndex);
		bundle.putString("fileName", fileName);
		Message msg = new Message();
		msg.what = 35;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * Routed through the main handler, where message 22 creates the scanner on first use.
	 */
	public static void postScanDownloadedMedias(String savePath) {
		Bundle data = new Bundle();
		data.putString(MSG_SAVE_PATH_KEY, savePath);
		Message msg = new Message();
		msg.what = 22;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postResumeTorrent(String torrentId) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);

		Message msg = new Message();
		msg.what = 16;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postPauseTorrent(String torrentId) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);

		Message msg = new Message();
		msg.what = 17;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * The info hash travels under the description key.
	 */
	public static void postQueueTorrentDownload(String torrentPath,
			String torrentId, String torrentName, int[] iPiecesDownload,
			String infoHash, long vSize, long dSize, int state,
			boolean canResume, String savePath) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
		data.putString(MSG_TORRENT_NAME_KEY, torrentName);
		data.putIntArray(MSG_TORRENT_PRIORITY_LIST_KEY, iPiecesDownload);
		data.putString(MSG_TORRENT_DESC_KEY, infoHash);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, vSize);
		data.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, dSize);
		data.putInt(MSG_TORRENT_STATE_KEY, state);
		data.putBoolean(MSG_TORRENT_RESUAMBLEKEY, canResume);
		data.putString("savePath", savePath);

		Message msg = new Message();
		msg.what = 23;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postSetDetailsTorrent(String torrentId, String torrentUrl) {
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TORRENT_ID_KEY, torrentId);
		bundle.putString(MSG_TORRENT_PATH_KEY, torrentUrl);
		Message msg = new Message();
		msg.what = 34;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * A delay of 0 stops seeding at the next message; 3600 seconds becomes 3,600,000 ms.
	 */
	public static void postTorrentSeedingTimeout(String torrentId,
			int delayMillis) {
		// Delivered to the main handler after the given delay
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);

		Message msg = new Message();
		msg.what = 18;
		msg.setData(data);
		mThis.mMainHandler.sendMessageDelayed(msg, delayMillis);
	}

	public static void postExitProcess() {
		Message msg = new Message();
		msg.what = 21;
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postParseTorrent(String torrentPath) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_PATH_KEY, torrentPath);

		Message msg = new Message();
		msg.what = 6;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postStartUpdateThread() {
		Message msg = new Message();
		msg.what = 7;
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * Message 13 re-reads connectivity and applies the download conditions.
	 */
	public static void postNetworkStatusChange() {
		Message msg = new Message();
		msg.what = 13;
		mThis.mMainHandler.sendMessage(msg);
	}

	/**
	 * A negative battery level leaves the stored level unchanged.
	 */
	public static void postHandleBatteryLevelChange(boolean bPlugged,
			int batteryLevel) {
		Message msg = new Message();
		msg.what = 45;
		Bundle data = new Bundle();
		data.putBoolean("chargerPlugged", bPlugged);
		data.putInt("batterylevel", batteryLevel);
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
    
    /**
     * Runs on the database thread or, for codes 26 and 36, on a new thread; codes without a case
     * do nothing.
     */
    private static class MyBackgroundRunnable implements Runnable
    {
    	Message mMsg = null;
    	public MyBackgroundRunnable(Message msg)
    	{
    		mMsg = msg;
    	}
    	
    	@Override
		public void run()
		{
    		if (mThis != null && mThis.mShutdwonState == 2)
    		{
    			int what = mMsg.what;
    		}
    		
        	switch (mMsg.what) 
        	{
        		case 27:
        		{
        			Bundle b = mMsg.getData();
        			String torrentId = b.getString(MSG_TORRENT_ID_KEY);
        			String torrentPath = b.getString(MSG_TORRENT_PATH_KEY);
        			String torrentName = b.getString(MSG_TORRENT_NAME_KEY);
        			int[] selectedList = b.getIntArray(MSG_TORRENT_SELECTED_LIST_KEY);
        			
        			String savePath	   = b.getString("savePath");
        			if (torrentPath != null)
        			{
        				// Magnet links are queued as they are; a torrent file is copied into the
        				// data folder under its id, falling back to the original path.
        				torrentPath = torrentPath.startsWith("magnet:") ? torrentPath : mThis.backupTorrent2DataDir(torrentPath, torrentId);
        				// Sizes, state and resume flag are 0 or false for a fresh torrent.
        				postQueueTorrentDownload(torrentPath, torrentId, torrentName, selectedList, "", 0, 0, 0, false, savePath);
        			}
        		}
        		break;
        		
        		case 15:
        			mThis.insertDownloaded2Db(mMsg.getData().getString(MSG_TORRENT_ID_KEY));
        			break;
        			
        		// Writes the snapshot taken by postThreadUpdateDownloaded2Db.
        		case 24:
        			Bundle b = mMsg.getData();
        			String torrentId = b.getString(MSG_TORRENT_ID_KEY);
        			String torrentName = b.getString(MSG_TORRENT_NAME_KEY);
        			long totalSize = b.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);
        			long downloadSize = b.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);
        			String torrentPath = b.getString(MSG_TORRENT_PATH_KEY);
        			String savePath = b.getString(MSG_SAVE_PATH_KEY);
        			String saveDate = b.getString(MSG_SAVE_DATE_KEY);
        			int isTorrent = b.getInt(MSG_IS_TORRENT_KEY);
        			int torrentState = b.getInt(MSG_TORRENT_STATE_KEY);
        			String resumable = b.getString(MSG_TORRENT_RESUAMBLEKEY);       			
        			mThis.updateDownloaded2Db(torrentId, torrentName, torrentName, totalSize, downloadSize, torrentPath, savePath, saveDate, isTorrent, torrentState, resumable);        			
        			break;
        		
        		case 25:
        			b = mMsg.getData();
        			torrentId = b.getString(MSG_TORRENT_ID_KEY);
        			int removeFiles = b.getInt(MSG_TORRENT_REMOVE_FILES_KEY);
        			mThis.removeFrom2Db(torrentId, removeFiles);
        			break;
        			
        		case 53:
        			postExitProcess();
        			break;
        			
        		case 52:
        			mThis.closeDownloadDb();
        			break;
        			
        		// Both codes reload stored tasks, report history and check the filter update, in
        		// that order.
        		case 28:     
        		case 54:
        			mThis.loadDbHistory();
        			mThis.callbackShowHistory();
        			mThis.checkIpFilterUpdate();
        			break;
        			
        		case 29:
        			mThis.callbackShowHistory();   
        			break; 
        			
        		case 49:
        		{
        			// Inserts or updates the feed carried under "feedSetting".
        			RssFeedSettings feedSetting = mMsg.getData().getParcelable("feedSetting");
        			mThis.saveRssFeedSettingImp(feedSetting);
        		}
        			break;
        			
        		case 48:
        		{
        			String rssKey = mMsg.getData().getString("rssKey");
        			mThis.removeDbRssFeedSetting(rssKey);
        		}
        		   break;
        		   
        		case 46:
        			mThis.reportAllRssFeedSettings();
        			break;        			
        			
        		// Sends message 36 back to the main handler.
        		case 36:
        			mThis.callbackShutownUI();
        			break;
        			
        		case 51:
        		{
        			b = mMsg.getData();
         			String key = b.getString("torrentId");
        			String details = b.getString("url");
        			mThis.handleSetDetails(key, details);
        		}
        			break;
			}
		}
    }
    
    /**
     * The bundle is never attached, so message 19 carries no data.
     */
    public static void postStartNextWaitingTask()
    {
    	Bundle b = new Bundle();    	
    	Message m = new Message();
    	m.what = 19;
    	mThis.mMainHandler.sendMessage(m);
    }
    
    public static void postShowToast(int stringId)
    {
    	Bundle b = new Bundle();
    	b.putInt("StringId", stringId);
    	Message m = new Message();
    	m.what = 44;
    	m.setData(b);
    	mThis.mMainHandler.sendMessage(m);
    }
    
    /**
     * Hands the notice to the main handler, where message 36 broadcasts onShutdownBusy.
     */
    private void callbackShutownUI()
    {
    	Message m = new Message();
    	m.what = 36;
    	mThis.mMainHandler.sendMessage(m);
    }
    
    /**
     * Stored rows in state 4 with no queued item are reported as finished history, with the size
     * falling back to the downloaded size when it is 0 or less; every queued item then gets a
     * progress report.
     */
    private void callbackShowHistory()
    {
    	if (!openDownloadDb())
    		return;

     	ArrayList<TaskDbItem> list = mdbAdapter.fetchDownloaded();
     	
     	if (list != null && list.size() > 0)
     	{
     		for (int i = 0; i < list.size(); ++i)
     		{
     			TaskDbItem item = list.get(i);  
     			String torrentId = item.download_id;
     			String torrentName = item.download_title;
     			String saveName = item.download_desc;
     			long totalSize = item.download_total_size;
     			long downloadSize = item.download_downloaded_size;
     			String saveDate = item.download_time;
     			String torrentPath = item.download_path;
     			String saveBasePath = item.download_url;
     			int isTorrent = item.download_is_torrent;
     			int torrentState = item.download_state;
     			String resumable = item.download_extra;
     			VideoItem video = getVideoItemById(torrentId);
     			if (video == null && torrentState == 4)
     			{
     				reportDownloadFinished(torrentId, saveBasePath, torrentName, totalSize > 0 ? totalSize : downloadSize, torrentPath, saveDate, isTorrent == 1);
     			}
     		}
     	}
     	
    	for (int i = 0; i < mDownloadQueue.size(); ++i)
 		{
 			VideoItem item = mDownloadQueue.get(i).getVideoItem();
 			// Map the downloader state to the reported state.
 			int torrentState = 0;
 			// Queue states 3, 16 and 12 are reported as 3, 5 and 8; every other state is reported
 			// as 0.
 			if (item.getVideoState() == 3)
 			{
 				torrentState = 3;
 			}
 			else if (item.getVideoState() == 16)
 			{
 				torrentState = 5;
 			}
 			else if (item.getVideoState() == 12)
 			{
 				torrentState = 8;
 			}
 			
 			float progress = item.getVideoSize() > 0 ? (float)((double)item.getDownloadedSize() / (double)item.getVideoSize()) : 0;
 			boolean isSelf = MyUtils.isHttpURL(item.getURL());
 			reportDownloadProgress(item.getHashId(), item.getDisplayTitle(), torrentState, item.getVideoSize(), 0, progress, 0, 0, isSelf ? -1 : 0, isSelf ? -1 : 0, 0, isSelf ? -1 : 0, isSelf ? -1 : 0, 0, 0);
 		}
     }
    
    /**
     * Force-pauses every queued item, then stops the engine if its loop runs.
     */
    private void forcePauseAllDownloads()
    {
    	for(int i = 0; i < mDownloadQueue.size(); ++i)
    	{
    		DownloadItem item = mDownloadQueue.get(i);
    		boolean sendMsg = item.getVideoItem().isTorrent();
    		if (item != null)
    		{
    			item.forcePauseDownload();
    		}
    	}   	
    	pauseLibTorrent();
    }
    
    /**
     * Only items that were force-paused are resumed, each followed by an attempt to start a
     * waiting item.
     */
    private void forceResumeAllDownloads()
    {
    	for(int i = 0; i < mDownloadQueue.size(); ++i)
    	{
    		DownloadItem item = mDownloadQueue.get(i);
    		boolean sendMsg = item.getVideoItem().isTorrent();
    		if (item != null && item.isForcePaused())
    		{
    			item.resumeDownload();
    			tryStartQueuedWaitingDownload();
    		}
    	}   	
    }
    
    /**
     * Rows not in state 4 with a non-empty id are queued through message 23 on the main thread;
     * other states than 12, 4 and 16 restart from 0.
     */
    private void loadDbHistory()
    {
    	if (!openDownloadDb())
    		return;
    	ArrayList<TaskDbItem> list = mdbAdapter.fetchDownloaded();
    	if (list != null && list.size() > 0)
    	{
    		for (int i = 0; i < list.size(); ++i)
    		{
    			TaskDbItem item = list.get(i);	
    			String torrentId = item.download_id;
    			String torrentName = item.download_title;
    			String saveName = item.download_desc;
    			long totalSize = item.download_total_size;
    			long downloadSize = item.download_downloaded_size;
    			String saveDate = item.download_time;
    			String torrentPath = item.download_path;
    			String saveBasePath = item.download_url;
    			int isTorrent = item.download_is_torrent;
    			int torrentState = item.download_state;
    			String resumable = item.download_extra;
    			
    			int mediaState = totalSize < 0 ? -1 : (totalSize == 0 ? 0 : 1);
    			Date postDate = new Date();   
    			boolean canResume = false;
    			
    			// A task is a torrent when its link is a magnet link or its flag is set.
    			boolean istor = saveBasePath.startsWith("magnet:") || isTorrent > 0;
				// "1;0;7;CanResume" gives a resumable item and leaves "1;0;7;", which parses as
				// priorities [1, 0, 7].
				if (resumable != null && resumable.contains("CanResume"))
				{
					resumable = resumable.replace("CanResume", "");
					canResume = true;
				}
				
				int[] fileProrities = null;
				if (istor && resumable != null)
				{
					fileProrities = getfilePrioritesFromExtra(resumable);
				}
				
				if (torrentState != 12 && torrentState != 4 && torrentState != 16)
				{
					torrentState = 0;
				}
    			if (torrentId.length() > 0 && torrentState != 4)
        			postQueueTorrentDownload(saveBasePath, torrentId, torrentName, fileProrities, "", totalSize, downloadSize, torrentState, canResume, torrentPath);
    		}
    	}    	
    }

    
	/**
	 * A string shorter than 2 characters gives null; a non-numeric part throws
	 * NumberFormatException.
	 */
	private int[] getfilePrioritesFromExtra(String extra)
	{
		int[] fileProrities = null;
		if (extra != null && extra.length() > 1)								
		{
			// Comma form lists selected file indices. The array runs up to the largest index. For
			// example, "1,3" gives size 4 and [0,1,0,1].
			if (extra.contains(","))
			{
				String tmp[] = extra.split(",");				
				int[] selectedList = null;
    			int fileNum = 0;
				if (tmp.length > 0)
				{
					selectedList = new int[tmp.length];
					for (int k = 0; k < tmp.length; ++k)
					{
						selectedList[k] = new Integer(tmp[k]);
						if (fileNum < selectedList[k])
							fileNum = selectedList[k];
					}
				}
				
				// "0," lists only index 0, so fileNum stays 0 and the result is null.
				if (fileNum > 0)
				{
					fileProrities = new int[fileNum + 1];
					for (int k = 0; k <= fileNum; ++k) 
					{						
						for (int j = 0; j < selectedList.length; ++j) 
						{
							if (selectedList[j] == k)
							{
								fileProrities[k] = 1;
								break;
							}
							else
								fileProrities[k] = 0;
						}
					}
				}
			}
			else if (extra.contains(";"))
			{
				// String.split drops trailing empty parts, so "1;0;7;" gives three entries.
				if (extra.contains(";"))
				{
					String tmp[] = extra.split(";");									
					if (tmp.length > 0)
					{
						fileProrities = new int[tmp.length];
						for (int k = 0; k < tmp.length; ++k)
						{
							fileProrities[k] = new Integer(tmp[k]);
						}
					}		
				}
			}
		}
		return fileProrities;
	}
    
    /**
     * Builds one settings object per stored feed with its filter, or an empty filter and 0 when
     * none is stored; no feeds are reported as null.
     */
    private void reportAllRssFeedSettings()
    {
    	if (!openDownloadDb())
    		return;
    	ArrayList<RssFeedSettings> feeds = new ArrayList<RssFeedSettings>();
    	ArrayList<RssFeedDbItem> list = mdbAdapter.fetchRss();
    	if (list != null && list.size() > 0)
    	{
    		for (int i = 0; i < list.size(); ++i)
    		{
    			RssFeedDbItem item = list.get(i);
    			int feedId = Integer.valueOf(item.rss_setting_id);
    			String title = item.rss_setting_title;
    			String url = item.rss_setting_url;
    			int autoDownload = item.auto_download;
    			String lastNew = item.last_new;
    			String lastTime = item.last_time;
    			int downloaded = item.downloaded;
    			int total = item.total;
    			int newCount = item.newCount;
    			String presaveNews = item.presaveNews;
    			
    			RssFeedFilterItem filterItem = mdbAdapter.fetchRssFilter(item.rss_setting_id);
    			String filter;
    			int isRegex;
    			if (filterItem != null)
    			{
    				filter = filterItem.filter_strings;
    				isRegex = filterItem.is_regular_expression;
    			}
    			else
    			{
    				filter = "";
    				isRegex = 0;
    			}
    			feeds.add(new RssFeedSettings(String.valueOf(feedId), title, url, 0, autoDownload, lastNew, lastTime, downloaded, total, newCount, presaveNews, filter, isRegex));
    		}
    	}
    	
    	if (feeds.size() > 0)
    		reportRssFeeds(feeds);
    	else
    		reportRssFeeds(null);
    }
    
    /**
     * Deletes the feed and its filter by the same key.
     */
    private void removeDbRssFeedSetting(String rssKey)
    {
    	if (!openDownloadDb())
    		return;
    	mdbAdapter.deleteRssSetting(rssKey);
    	mdbAdapter.deleteRssFilterItem(rssKey);
    }
    
    /**
     * An existing key is updated; otherwise a new row is created and its id becomes the key for
     * the filter row.
     */
    private void saveRssFeedSettingImp(RssFeedSettings feedSetting)
    {
    	if (!openDownloadDb())
    		return;
    	String key = feedSetting.getKey();
    	if (mdbAdapter.fetchRss(key) != null)
    	{
    		mdbAdapter.updateRssItem(feedSetting.getKey(), feedSetting.getName(), feedSetting.getUrl(), feedSetting.autoDownload(), 0, feedSetting.needsAuthentication(),
    				feedSetting.getLastNew(), feedSetting.getLastTime(), feedSetting.getDownloaded(), feedSetting.getTotal(), feedSetting.getNewCount(), feedSetting.getPreSaveNews());
    	}
    	else
    	{
    		key = String.valueOf(mdbAdapter.createRssItem(feedSetting.getName(), feedSetting.getUrl(), feedSetting.autoDownload(), 0, feedSetting.needsAuthentication(),
    				feedSetting.getLastNew(), feedSetting.getLastTime(), feedSetting.getDownloaded(), feedSetting.getTotal(), feedSetting.getNewCount(), feedSetting.getPreSaveNews()));
    	}
    	
    	String filter = feedSetting.getFilter();
    	// An empty filter deletes any stored filter row.
    	if (filter != null && filter.length() > 0)
    	{
    		mdbAdapter.updateRssFilterItem(key, filter, feedSetting.isFilterRegex());
    	}
    	else
    	{
    		mdbAdapter.deleteRssFilterItem(key);
    	}
    }
	
    /**
     * Only when the engine's progress loop runs is shutdown(0) called, on a new thread so the
     * caller does not wait.
     */
    private void pauseLibTorrent()
    {
    	if (libTorrent.getInstance() != null && libTorrent.getInstance().updateProgressRunning())
        {
    		(new Thread()
       		{    	 			
				public void run()
				{						
					if (libTorrent.getInstance() != null)
					{
						libTorrent.getInstance().shutdown(0);
					}
				}
       		}).start();		
        }
    }

    /**
     * Shuts down libtorrent, stores the download queue and exits the process on a background thread.
     */
    private void saveAndShutdown()
    {
    	// A second call does nothing once state 2 is set.
    	if (mShutdwonState == 2)
    		return;
    	mShutdwonState = 2;
    	// Forced, since updateStatusBar skips updates once the state is no longer 1.
    	updateStatusBar(true);

        //start libtorrent shutdown thread
    	(new Thread()
   		{    	 			
			public void run()
			{						
				if (libTorrent.getInstance() != null)
				{
					libTorrent.getInstance().shutdown(0);
				}
				
				// Runs after the engine has shut down: running HTTP items are cancelled,
				// force-paused items are stored as 3, and each item's row write is queued.
				for (int i = 0; i < mDownloadQueue.size(); ++i)
		    	{
		    		DownloadItem item = mDownloadQueue.get(i);
		    		if (!item.getVideoItem().isTorrent() && item.isDownloading())
		    		{
		    			item.cancelDownload(0);
		    		}
		    		
		    		if (item.isForcePaused())
		    		{
		    			item.getVideoItem().setState(3);
		    		}
		    		postThreadUpdateDownloaded2Db(item.getVideoItem());
		    	}
	        	mDownloadQueue.clear();
	        	// Queued after the row writes, so they reach the database before it closes; the
	        	// exit follows on the same thread.
	        	postThreadCloseDb();
	        	releaseFullPower();
	        	postThreadExitProcess();
			}
   		}).start();		
    }
    
    /**
     * Makes the temporary folder under the download path when it is missing.
     */
    private void createDataDirs()
    {
    	String path = mPrefDefaultDownloadPath;
    	if(!path.endsWith("/"))
        	path += "/";
        path += "aDownloaderTmp";
        File file = new File(path);
        if (file.exists())
        {
        	file.isDirectory();
        }
        else
        {
        	file.mkdirs();
        }
    }

    /**
     * Copies the torrent to the data folder under the database path as "<id>.torrent", deleting
     * any older copy first; it returns the original path when the folder cannot be made or the
     * copy fails, and the source itself when it is already there.
     */
    private String backupTorrent2DataDir(String source, String torrentId)
    {
    	String mPrefDefaultDataStorage = MyUtils.getDefaultDataBasePath(this);
    	String path = mPrefDefaultDataStorage;
    	if(!path.endsWith("/"))
        	path += "/";
        path += "aDownloaderData";
        
        String path2 = mPrefDefaultDataStorage;
        if (!path2.endsWith("/"))
        	path2 += "/";        
        path2 += "aDownloaderTmp";
        
        //Check directory.
        File localFile = new File(path);
        if (localFile.exists())
        {
        	if (!localFile.isDirectory())
            {
        		return source;
            }
        }
        else
    	{
        	if (!localFile.mkdirs())
        		return source;
    	}

    	if (!path.endsWith("/"))
        	path += "/";
    	path += torrentId;
    	path += ".torrent";
    	if (source.equals(path))
    		return source;
    	File destFile = new File(path);
    	if (destFile.exists())
    	{
    		destFile.delete();
    	}
        File sourceFile = new File(source);        
        if (!path.equals(source) && MyUtils.copyFile(sourceFile, path))
        {
            return path;
        }
        else
        {
        	return source;
        }
    }
    
    private synchronized void startMonitoringConnection()
    {
    	// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it delivers the current
    	// battery status at once.
    	IntentFilter newFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    	IntentFilter newFilter2 = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        IntentFilter powerConnectedFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        IntentFilter powerDisconnectedFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
        
        registerReceiver(mConnectionReceiver, powerConnectedFilter);
        registerReceiver(mConnectionReceiver, powerDisconnectedFilter);
        registerReceiver(mConnectionReceiver, newFilter2);
    	registerReceiver(mConnectionReceiver, newFilter);
    }
    
    private synchronized void stopMonitoringConnection()
    {
    	// One call removes the receiver from all four filters.
    	unregisterReceiver(mConnectionReceiver);
    }
    
    /**
     * The flag is cleared before importing, so the import is attempted only once even if opening
     * fails.
     */
    private void importOldDbData()
    {
    	SharedPreferences ctx = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	boolean needImport = ctx.getBoolean("pref_first_run_import_db", true);
    	if(needImport)
    	{
    		SharedPreferences.Editor editor = ctx.edit();
			editor.putBoolean("pref_first_run_import_db", false);
			editor.commit();
    		
			MyDbAdapter newDbAdapter = new MyDbAdapter(getBaseContext());
    		sqlDbAdapter oldDbAdapter = new sqlDbAdapter(getBaseContext());
    	
    		if (newDbAdapter.open())
    		{
    			if (oldDbAdapter.open())
    			{
	    			// Columns are read by position 0 to 10 and copied without checking.
	    			Cursor dbCursor = oldDbAdapter.fetchDownloaded();
	    	    	if (dbCursor != null)
	    			{
	    		    	if (dbCursor.moveToFirst())
	    		    	{
	    		    		do
	    		    		{
	            	           	//Here we do not check the data.
	    		    			String torrentId = dbCursor.getString(0);
	    		    			String torrentName = dbCursor.getString(1);
	    		    			String saveName = dbCursor.getString(2);
	    		    			long totalSize = dbCursor.getLong(3);
	    		    			long downloadSize = dbCursor.getLong(4);
	    		    			String saveBasePath = dbCursor.getString(5);
	    		    			String torrentPath = dbCursor.getString(6);
	    		    			String saveDate = dbCursor.getString(7);
	
	    		    			int isTorrent = dbCursor.getInt(8);
	    		    			int torrentState = dbCursor.getInt(9);
	    		    			String resumable = dbCursor.getString(10);    		
	    		    			newDbAdapter.createDownloadedItem(torrentId, torrentName, saveName, totalSize, downloadSize, saveBasePath, torrentPath, saveDate, isTorrent, torrentState, resumable);
	    		    		}while(dbCursor.moveToNext());
	    		    	}
	    		    	
	    		    	dbCursor.close();
	    			}
	    	    	
	    	    	//Import RSS feeds.   
	    	    	Cursor cursor = oldDbAdapter.fetchRss();
	    	    	if (cursor != null)
	    	    	{
	    	    		if (cursor.moveToFirst())
	    		    	{
	    	    			do
	    		    		{
	    	    	           	//Here we do not check the data.
	    		    			cursor.getInt(0);
	    		    			newDbAdapter.createRssItem(cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5)
	    		    					, cursor.getString(6), cursor.getString(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getString(11));
	    		    		}while(cursor.moveToNext());
	    		    	}
	    		    	
	    		    	cursor.close();
	    	    	}
	    	    	
	    	    	// The old tables are dropped only when both databases opened.
	    	    	oldDbAdapter.dropDbTables();
	    			oldDbAdapter.close();
    			}
    			newDbAdapter.close();
    		}    
    	}
    }

    /**
     * _QueueDownloadEx checks this before queuing; it returns true here.
     */
    boolean canStartDownload()
    {
    	return true;
    }
    
    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) 
    {
    	return true;
    }
}
