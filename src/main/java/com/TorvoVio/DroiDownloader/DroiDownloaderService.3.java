package com.TorvoVio.DroiDownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.util.ApiFeatures;
import com.TorvoVio.DroiDownloader.util.ApiPlatformAdapter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Foreground service that owns the download queue, the power and Wi-Fi locks and the status
 * notification (id 18). It pauses or resumes all downloads as network, charging and battery
 * conditions change.
 */
public class DroiDownloaderService extends Service {
	
	/**
	 * Returns null until onCreate has run.
	 */
	static DroiDownloaderService getInstance() { return mThis; }
	
    private ApiPlatformAdapter apiPlatformAdapter;
    
	public void PrepareCompat() {
		apiPlatformAdapter = ApiFeatures.getInstance().getApiPlatformAdapter();
	}

    void startForegroundCompat(int id, Notification notification) {
    	if (mNotificationMgr != null && apiPlatformAdapter != null) {
    		apiPlatformAdapter.startForeground(this, mNotificationMgr, id, notification);
    	}
    }
    
    void stopForegroundCompat(int id) {
    	if (mNotificationMgr != null && apiPlatformAdapter != null) {
    		apiPlatformAdapter.stopForeground(this, mNotificationMgr, id);
    	}
    	
    	// The notification is cancelled even when the adapter is null and stopForeground was
    	// skipped.
    	if (mNotificationMgr != null)
    		mNotificationMgr.cancel(id);
    }
    
    public static boolean isSdPresent() {
        // MEDIA_MOUNTED means mounted read-write, so a read-only card returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    private void acquireFullPower()
    {
    	// The isHeld checks keep each reference-counted lock at a single hold, so one
    	// releaseFullPower call frees it.
    	if (mWakeLock != null && !mWakeLock.isHeld()) {
    		mWakeLock.acquire();
    	}
    	
    	// The screen lock is taken only when the preference is set, but releaseFullPower drops it
    	// whenever it is held.
    	if (mPrefKeepScreenOn) {
	    	if (mWakeLockScreen != null && !mWakeLockScreen.isHeld()) {
	    		mWakeLockScreen.acquire();
	    	}
    	}
    		
    	if (mWifiLock != null && !mWifiLock.isHeld()) {
    		mWifiLock.acquire();
    	}  	
    }
    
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
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	MyDbAdapter.moveInternalDbToExternal(this);
    	
    	// mThis must be set before libTorrent.createInstance and before any Toast, since both use
    	// it.
    	mThis = this;
    	
    	mCurrentExternalFreeSpace = MyUtils.getFreeSpace();
    	
    	mDownloadQueue = new Vector<DownloadItem>();
    	mNotificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	
    	// Without the adapter, startForegroundCompat below silently does nothing.
    	PrepareCompat();
    	
    	initNotification();
    	
    	notifyDownloadingInit();
    	
    	// mNotification must already be built by notifyDownloadingInit. It uses the same id 18, so
    	// later notify(18, ...) calls update the foreground notification in place.
    	startForegroundCompat(18, mNotification);
    	
    	PowerManager pwMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
    	mWakeLock = pwMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
    	mWakeLockScreen = pwMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
    	
    	// Taken from the application context, since a WifiManager obtained from a service or
    	// activity context can leak that context on older Android versions.
    	WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);  	
    	mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
    	
    	this.mConnectMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	// HandlerThread.getLooper() returns null until the thread is started, so start() must come
    	// first. getLooper() then blocks until the looper exists.
    	mOperateDbThread.start();
    	mOperateDbThreadHandler = new Handler(mOperateDbThread.getLooper());
	
    	libTorrent.createInstance(mThis, true);

    	importOldDbData();
    	
    	loadPreferences();
    	
    	startMonitoringConnection();
    	
    	postThreadLoadDb();
    }

    MyDbAdapter mdbAdapter;
  
    private NotificationManager mNotificationMgr;
    private Notification.Builder  mNotificationBuilder;
    private Notification mNotification;
    private NotificationChannel mNotifictionChannel;
    private PendingIntent mNotifyPendingItent;
    
    private Vector<DownloadItem> mDownloadQueue;
    
    // Locks that keep the device and Wi-Fi awake while downloading
    private PowerManager.WakeLock mWakeLock;
    private PowerManager.WakeLock mWakeLockScreen;
    private WifiManager.WifiLock mWifiLock;    

    final RemoteCallbackList<IaDownloaderCbk> mCallbacks;
    
    private boolean mPrefNotifyOpen;
    private boolean mPrefKeepScreenOn;
    private long mPrefMinFreeSpaceAlert;
    private long mLastFreeSpaceNotify;
    private int mShutdwonState;
    
    private int mStatusTaskNum;
    private int mStatusDownRate;
    private int mStatusUpRate;
    
    public static String mPrefAutoUpdateIpFilterUrl = "";
    public static String mPrefDefaultDownloadPath = "";
    
    private int mPrefNetworkPolicy;
    private boolean mDownloadWhenCharging;
    private boolean mLimitOnBatteryLevel;
    private int mLimitBatteryLevel;
    
    public static String mPrefIpFilterDataFile = "";
    public static long mPrefIpFilterLastUpdateTime;
    public static boolean mPrefAutoUpdateIpFilter;
    
    private boolean mIpFilterDataLoading;
    private boolean mCancelIpFilterDataLoading;
    private HandlerThread mOperateDbThread;
    private Handler mOperateDbThreadHandler;
    
    ConnectivityManager mConnectMgr;
    
    private boolean mNetowrkAvailable;
    private boolean mIsInDownloadState;
    private String mPauseDownloadReason;
    
    private boolean mIsChargerPlugged;
    private int mCurrentBatteryLevel;
    
    private static DroiDownloaderService mThis;
    
    private static String TAG = "DroiDownloaderService";
    private static String UPDATE_IP_FILTER_TASK_NAME = "Update IP filtering data";
    private static long mCurrentExternalFreeSpace;
    
    
    private void checkIpFilterUpdate() {
    	
    	if (mPrefAutoUpdateIpFilter == false ||
    		!mPrefAutoUpdateIpFilterUrl.startsWith("http://"))
    		return;
    	
    	// basically we check the last update time. If it is 7 days
    	// from last update time, we send out an update request job
    	Date oneWeek = new Date(mPrefIpFilterLastUpdateTime + 7 * 24 * 3600 * 1000);
    	Date now = new Date();

    	// The week is 7 * 24 * 3600 * 1000 = 604,800,000 ms. That int product stays below
    	// Integer.MAX_VALUE, so it does not overflow before being widened to long.
    	if (oneWeek.before(now))
    	{
    		// The time is stored when the request is queued, not when it finishes, so the next
    		// request waits a full week whatever the download's outcome. A successful extraction
    		// stores it again.
    		mPrefIpFilterLastUpdateTime = now.getTime();
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.putLong("pref_ip_filtering_last_update", mPrefIpFilterLastUpdateTime);
    		edit.commit();

    		String downloadItemName = UPDATE_IP_FILTER_TASK_NAME;
    		String savePath = mPrefDefaultDownloadPath;
    		// The separator is added only when missing: "/sdcard/Download" and "/sdcard/Download/"
    		// both lead to "/sdcard/Download/" followed by the cleaned task name.
    		if (!savePath.endsWith("/"))
    			savePath += "/";
    		
    		savePath += MyUtils.cleanFileName(downloadItemName, "");

   			_QueueDownload(mPrefAutoUpdateIpFilterUrl, downloadItemName, savePath);
    	}
    }
    
    // When the download of the IP filter data file is done, we have to:
    // 1) Unzip the downloaded file into the IP filter data file.
    // 2) Remove this task item from the download db
    private boolean handleIpFilterUpdateTask(VideoItem videoItem) {
    	
    	// check if it is for updating the IP filter data
    	if (mPrefAutoUpdateIpFilter == false || 
    		!mPrefAutoUpdateIpFilterUrl.startsWith("http://") ||
    		!videoItem.getHashId().equals(MyUtils.toMd5(mPrefAutoUpdateIpFilterUrl)) ||
    		!videoItem.getDisplayTitle().equals(UPDATE_IP_FILTER_TASK_NAME))
    		return false;
    		
    	// Only a task whose hash id is the MD5 of the configured URL and whose title is
    	// UPDATE_IP_FILTER_TASK_NAME gets here, which is the item queued by checkIpFilterUpdate.
    	// The work runs on its own thread so the unzip and the wait stay off the caller's thread.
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
    				// Waits at most 100 polls of 10 ms, about one second, for the loader to see
    				// the cancel flag. After that the data file is replaced even if loading has
    				// not stopped.
    				while (mIpFilterDataLoading && numTry++ < 100) {
	    				try {
	    					Thread.sleep(10); 
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
    				}
    			}
    			
				boolean success = MyUtils.unGzipFile(mOrigSaveFullPath, mPrefIpFilterDataFile);

				// if uncompressing fails, may be it's not a gzip file. we just re-name it
				if (success == false) {
					File srcIpDataFile = new File(mPrefIpFilterDataFile);
					File origDownloadingFile = new File(mOrigSaveFullPath);
					if (srcIpDataFile.exists())
						srcIpDataFile.delete();

					// The old data file is deleted first because File.renameTo may fail when the
					// target exists. If the rename also fails, success stays false and the task
					// stays in the database.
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
					
					// The task row is removed only after the data file is in place.
					postThreadRemoveFromDb(mDownloadTaskId, 0); // remove the task from db
				}
    		}
    	}
    	
    	ProcessIpDataFileRunnable runner = new ProcessIpDataFileRunnable(videoItem.getHashId(), videoItem.getVideoFileSavedTo());
    	new Thread(runner).start();	
    	
    	return true;
    }
    
    private boolean checkNetwork(boolean notify) {
        boolean bRet = true;
        
        // With no ConnectivityManager or no active network the check fails, with a toast only if
        // notify is set.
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
        
        if (mPrefNetworkPolicy == 1) { // wifi only
        	// Under policy 1 a non-Wi-Fi connection counts as unavailable, and a Wi-Fi network
        	// must also be connected, not just active.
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
                Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        	}
        }
        
        return bRet;
    }
  
    
    public void handleDownloadConditionsChanged() {
    	boolean bInDownloadStateNew = false;
    	boolean bNeedNotify = false;
    	
    	// 1. check network
    	if (mNetowrkAvailable) {
    		// Requiring a charger takes precedence: when it is set, the battery-level limit is not
    		// checked at all.
    		if (mDownloadWhenCharging) {
    	        if (mIsChargerPlugged == false) {
    	        	// mPauseDownloadReason must be non-null here. Comparing it first means
    	        	// repeated calls with unchanged conditions send no notification.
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
    		if (!mIsInDownloadState) {
    			mIsInDownloadState = true;
    			postThreadResumeAllDownloads();
    			bNeedNotify = true;
    		}
    	}
        else {
        	if (mIsInDownloadState) {
        		postThreadPauseAllDownloads();
        		mIsInDownloadState = false;
        		bNeedNotify = true;
        	}
        }
        
        // Listeners are told only when the pause reason or the download state changed. The first
        // argument is 0 while downloading and 1 while paused.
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
		    } catch (IllegalStateException ise)  {
		    	ise.printStackTrace();
		    }
        }
    }
    
    public void handleBattachedChanged(boolean isCharging, int batLevel) {
    	// Only records the values. handleDownloadConditionsChanged must be called afterwards for
    	// them to affect downloading.
    	mIsChargerPlugged = isCharging;
    	mCurrentBatteryLevel = batLevel;
    }
    
    void initNotification() {
    	// The pending intent and builder are created once and reused, so the ongoing notification
    	// keeps its settings across updates.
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
    		// This channel id must match the one given to setChannelId in notifyDownloadingInit
    		// and notifyOpenVideoFile, or notifications on O and later are not shown.
    		mNotifictionChannel = new NotificationChannel("com.TorvoVio.DroiDownloader", channelName, NotificationManager.IMPORTANCE_LOW);
    		mNotifictionChannel.setDescription("");
    		mNotifictionChannel.enableLights(true);
    		mNotifictionChannel.setLightColor(Color.RED);
    		mNotificationMgr.createNotificationChannel(mNotifictionChannel);
    	}
    }
    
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
    
    public void updateStatusBar(boolean force)
    {
    	// skip unless the shutdown state is 1 or the update is forced
		if (mShutdwonState != 1 && !force)
			return;
    	
    	if (mNotification == null || mNotificationMgr == null)
    		return;
            
    	CharSequence appName = getString(R.string.app_name);
    	CharSequence notifyContent ;
    	
        // Shutdown state 2 overrides every other text. While paused, the text names the pause
        // reason.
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
    	
    	if (mPrefMinFreeSpaceAlert > 0 && mCurrentExternalFreeSpace < mPrefMinFreeSpaceAlert) {
    		// The low free-space toast is shown at most once every 10,000 ms however often the
    		// status bar is updated.
    		if (System.currentTimeMillis() - mLastFreeSpaceNotify > 10000) {
    			mLastFreeSpaceNotify = System.currentTimeMillis();
    			Toast.makeText(mThis, getString(R.string.free_space_is_getting_low) + 
    					" : " + MyUtils.fileSizeToString(mCurrentExternalFreeSpace), Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    
    
    private void NotifyDownloadFinished(final VideoItem videoItem) {
    	// An IP filter update task ends silently, with no toast and no open-file notification.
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

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    		Uri contentUri = FileProvider.getUriForFile(this, "com.TorvoVio.DroiDownloader.provider", fileToOpen);
    		intent.setDataAndType(contentUri, type);
    		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	} else {
    		intent.setDataAndType(Uri.fromFile(fileToOpen), type);
    	}
    	
    	// Request code 0 is reused, so FLAG_CANCEL_CURRENT drops the earlier pending intent and
    	// the new one carries this file's data.
    	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    	
    	if (vidoiName == null)
    		vidoiName = fileName;
    	
    	// Names longer than 16 characters become their first 13 characters plus "...", 16 in all.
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
    	// Id 19 keeps this apart from the ongoing notification 18. Each finished download replaces
    	// the previous one.
    	mNotificationMgr.notify(19, notifcation); 	
    }
    
    private synchronized boolean openDownloadDb() {
		boolean success = true;
    	// Opened lazily. On failure the adapter is reset to null so the next call tries again.
    	// Synchronized with closeDownloadDb so open and close do not interleave on mdbAdapter.
    	if (mdbAdapter == null) {
			mdbAdapter = new MyDbAdapter(getApplicationContext());
			
			success = mdbAdapter.open();
	    	if (!success)
	    		mdbAdapter = null;
    	}
		return success;
    }
    
    private synchronized void closeDownloadDb() {
    	if (mdbAdapter != null)
    		mdbAdapter.close();
    	
    	mdbAdapter = null;
    }
    
    /**
     * Returns false when the id matches no known item or the database cannot be opened.
     */
    private boolean insertDownloaded2Db(String videoHashId) {
    	VideoItem videoItem = getVideoItemById(videoHashId);
    	if (videoItem == null)
    		return false;
    	
    	boolean success = openDownloadDb();
    	if (!success)
    		return false;
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
    	String saveDateString = sdf.format(new Date());
    	
    	// extraInfo holds each file priority followed by ";", then optionally "CanResume".
    	// Priorities {1, 0, 7} on a renameable item give "1;0;7;CanResume".
    	String extraInfo = "";
    	int[] filePriorities = videoItem.getTorrentFilePriorities();
    	if (filePriorities != null) {
    		for (int i = 0; i < filePriorities.length; i++) {
    			extraInfo += filePriorities[i];
    			extraInfo += ";";
    		}
    	}
    	
    	if (videoItem.isRenameable())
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
    	
    	// A negative id means the insert failed, and the item is then written through
    	// updateDownloaded2Db instead.
    	if (res < 0)
    		return updateDownloaded2Db(videoItem);
    	
    	return true;
    }
    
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
    		}
    	}
    }
      
}
