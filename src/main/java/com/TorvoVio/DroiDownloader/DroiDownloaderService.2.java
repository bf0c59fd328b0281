package com.TorvoVio.DroiDownloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;
import com.TorvoVio.DroiDownloader.util.ApiPlatformAdapter;
import java.util.ArrayList;
import java.util.Vector;

public class DroiDownloaderService extends Service {

	/**
	 * Static handle used as the Toast context and checked by the main handler before it processes
	 * messages.
	 */
	private static DroiDownloaderService mThis;
	private Vector<DownloadItem> mDownloadQueue = null;
	private ApiPlatformAdapter apiPlatformAdapter = null;
	
	/* notification */
	private final String NOTIFICATION_CHANNEL_ID = "com.TorvoVio.DroiDownloader";
	private Notification.Builder mNotificationBuilder = null;
	private Notification mNotification = null;
	private PendingIntent mNotifyPendingItent = null;
	private NotificationManager mNotificationMgr = null;
	private NotificationChannel mNotifictionChannel = null;
	private Notification mNotificationFinished = null;

	private PowerManager.WakeLock mWakeLock = null;
	private PowerManager.WakeLock mWakeLockScreen = null;
	private WifiManager.WifiLock mWifiLock = null;


	libTorrent mLibTorrentInstance = null;
	MyDbAdapter mdbAdapter = null;
	MediaScannerNotifier mMediaScanner = null;

	/**
	 * 20 * 1024 * 1024 = 20,971,520 bytes.
	 */
	private long mPrefMinFreeSpaceAlert = 20 * 1024 * 1024; // 20M
	private long mLastFreeSpaceNotify = 0;

	/**
	 * Client callbacks; every broadcast below iterates this list from the main thread.
	 */
	final RemoteCallbackList<IaDownloaderCbk> mCallbacks = new RemoteCallbackList<IaDownloaderCbk>();

	private boolean mFullPowerHeld = false;

	private HandlerThread mOperateDbThread = new HandlerThread("operateDb");
	private Handler mOperateDbThreadHandler = null;

	/* network state changed watch */
	private final int USE_WIFI_ONLY = 1;
	private final int USE_ALL_NETWORKS = 2;
	/**
	 * All networks are allowed until preferences say otherwise.
	 */
	private int mPrefNetworkPolicy = USE_ALL_NETWORKS;
	ConnectivityManager mConnectMgr = null;
	private boolean mNetowrkAvailable = false;

	/* download on some conditions */
	private boolean mIsInDownloadState = true;
	private String mPauseDownloadReason = "";
	private boolean mIsChargerPlugged = false;
	private int mCurrentBatteryLevel = 0;

	private int mStatusTaskNum = 0;
	private int mStatusDownRate = 0;
	private int mStatusUpRate = 0;

	private String mSyncParseTorrent_torrentId = null;
	private String mSyncParseTorrent_torrentTitle = null;
	private String mSyncParseTorrent_torrentDesc = null;
	private String[] mSyncParseTorrent_fileNameList = null;
	private long[] mSyncParseTorrent_fileSizeList = null;

	public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String MSG_SAVE_PATH_KEY = "MSG_SAVE_PATH_KEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";
	public static String MSG_TORRENT_PRIORITY_LIST_KEY = "MSG_TORRENT_PRIORITY_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY = "MSG_TORRENT_DOWNLOADED_SIZE_KEY";
	public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
	public static String MSG_TORRENT_RESUAMBLEKEY = "MSG_TORRENT_RESUAMBLEKEY";
	public static String MSG_TORRENT_UPLOADED_KEY = "MSG_TORRENT_UPLOADED_KEY";
	public static String MSG_TORRENT_PROGRESS_KEY = "MSG_TORRENT_PROGRESS_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_UPLOAD_RATE_KEY = "MSG_TORRENT_UPLOAD_RATE_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY = "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY = "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_TOTAL_SEEDERS_KEY = "MSG_TORRENT_TOTAL_SEEDERS_KEY";
	public static String MSG_TORRENT_CONNECT_SEEDERS_KEY = "MSG_TORRENT_CONNECT_SEEDERS_KEY";
	public static String MSG_TORRENT_AVAILABILITY_KEY = "MSG_TORRENT_AVAILABILITY_KEY";
	public static String MSG_TORRENT_RATIO_KEY = "MSG_TORRENT_RATIO_KEY";
	public static String MSG_SAVE_DATE_KEY = "MSG_SAVE_DATE_KEY";
	public static String MSG_IS_TORRENT_KEY = "MSG_IS_TORRENT_KEY";
	/**
	 * By default at most one torrent seeds at a time; case 3 compares against this count.
	 */
	public static int mPrefMaxSeeding = 1;
	/**
	 * Seeding limit in seconds, 3600 by default; case 3 converts it to milliseconds.
	 */
	public static int mPrefSeedTimeLimit = 60 * 60;

	/**
	 * The constructor sets preference defaults, builds the binder stub and the main handler, and
	 * sets the shutdown state values. Binder methods mostly post work instead of doing it inline.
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

		myRemoteServiceStub = new IaDownloaderService.Stub() {
			@Override
			public void registerCallback(IaDownloaderCbk cbk) {
				// Every registration adds to mUiBinded, and case 57 only exits while it is 0.
				// Unregistering lowers it, never below 0.
				mUiBinded++;
				if (cbk != null) {
					mCallbacks.register(cbk);
					// A client that binds during shutdown is told to close its UI instead of being
					// sent the history and RSS settings.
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
					if (mUiBinded > 0) {
						mUiBinded--;
					}
					mCallbacks.unregister(cbk);
				}
			}

			@Override
			public int QueueDownload(String url, String title, String desc)
					throws RemoteException {
				return _QueueDownload(url, title, desc);
			}

			@Override
			public int CancelDownload(String torrentId, int cancelMode)
					throws RemoteException {
				// With cancelMode 0, an item that is seeding (16) or already finished is not
				// cancelled. It gets a seeding timeout of 0, so the seeding path ends it, and the
				// call reports success.
				VideoItem item = getVideoItemById(torrentId);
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
				// Progress is pushed first so the history the client receives reflects the latest
				// sizes.
				if (libTorrent.getInstance() != null) {
					libTorrent.getInstance().forceUpdateProgress();
				}
				postThreadCallbackShowHistory();
			}

			@Override
			public void shutdown() throws RemoteException {
				saveAndShutdown();
			}

			@Override
			public int parseTorrent(String torrentFile) throws RemoteException {
				postParseTorrent(torrentFile);
				return 0;
			}

			@Override
			public int queueTorrentDownload(String torrentPath,
					String torrentId, String torrentName, int[] priorityList,
					String torrentDesc) throws RemoteException {
				// Queuing still proceeds while downloads are paused by conditions; the user only
				// sees a warning. The other engine calls below return -1 instead.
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
				// The return value only tells whether the engine accepted the details torrent. The
				// stored details URL is posted for update either way.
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
				// The item's own priority list is updated even when the engine is absent, so it
				// can be applied later. An unknown id is silently accepted with 0.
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
				// Without an engine instance the call reports 0 and nothing changes.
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

		mUiBinded = 0;
		// -1 stands until a start id is recorded; case 21 passes this value to stopSelf.
		mServiceStartId = -1;
		// A starting value of 0 lets the first HTTP status report in case 8 pass the 2000 ms
		// throttle at once.
		mLastReportHttpStatusTime = 0L;

		// The no-argument Handler binds to the Looper of the constructing thread, the main thread
		// for a service. Binder calls therefore post here rather than touching state from binder
		// threads.
		mMainHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Until mThis is set, every message goes to the default handler, which does
				// nothing with it.
				if (mThis == null) {
					super.handleMessage(msg);
					return;
				}

				// Case 36 (tell clients the shutdown is busy) and case 21 (final stop and exit)
				// are the ones that still run; everything else is dropped.
				if (mShutdwonState == SHUTDOWN_ONGOING) {
					// only the shutdown related messages pass while shutting down
					if (msg.what != 36 && msg.what != 21) {
						super.handleMessage(msg);
						return;
					}
				}

				switch (msg.what) {
				case 2: {
					Bundle data2 = msg.getData();
					String torrentId2 = data2.getString(MSG_TORRENT_ID_KEY);
					String torrentTitle2 = data2.getString(MSG_TORRENT_NAME_KEY);
					handleDownloadVideoError(torrentId2);
					VideoItem item2 = getVideoItemById(torrentId2);
					boolean isBT = false;
					// An item that is missing or has a non-HTTP URL counts as BitTorrent. The
					// callback flag is the inverse, true only for HTTP.
					if (item2 != null && MyUtils.isHttpURL(item2.getURL()))
						isBT = false;
					else
						isBT = true;
					try {
						int i;
						// beginBroadcast throws IllegalStateException if another broadcast on this
						// list is still open. A RemoteException from one client is ignored.
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onDownloadError(
									torrentId2, torrentTitle2, !isBT);
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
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
					// An empty id marks the engine's combined status tick rather than one torrent.
					// The reported down rate adds all HTTP rates to the engine rate, and clients
					// get empty strings and -1 peer counts.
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
						// The downloaded size is derived from the fraction, e.g. 200,000,000 *
						// 0.25 = 50,000,000 bytes. The cast truncates, so it only equals totalSize
						// when progress is exactly 1.0.
						itemToUpdate.setDownloadedSize((long) (totalSize * progress));
						itemToUpdate.setVideoSize(totalSize);


						long currDownloadedSize = itemToUpdate.getDownloadedSize();

						// The engine's state 8 does not overwrite an item whose stored state is 0,
						// and state 4 is treated the same as 5. The remapped state is also what
						// the clients receive below.
						if (state == 8 && itemToUpdate.getVideoState() == 0) {
							state = 0;
						}
						if (state == 4)
							state = 5;
					
						// A finished torrent (state 5, after the remap above) starts seeding only
						// once. It is not yet 16 here, so it is not counted by
						// getTotalSeedingItems. With the default mPrefMaxSeeding of 1 and another
						// item already seeding, it gets a seeding timeout of 0 instead of state
						// 16.
						if (5 == state && itemToUpdate.getVideoState() != 16) {

							if (getTotalSeedingItems() >= mPrefMaxSeeding) {
								postTorrentSeedingTimeout(torrentId, 0);
							} else {
								itemToUpdate.setState(16);
								postThreadUpdateDownloaded2Db(itemToUpdate);
								if (mPrefSeedTimeLimit > 0) {
									// The seed limit is in seconds and the delay in milliseconds,
									// e.g. the default 3600 s gives 3,600,000 ms. The int product
									// only holds limits up to 2,147,483 seconds. A limit of 0 or
									// less schedules no timeout, so the item seeds until stopped
									// another way.
									postTorrentSeedingTimeout(torrentId,
											mPrefSeedTimeLimit * 1000);
								}
							}

							// The finish notice only fires when this very update moves the size
							// from partial to exactly the total. E.g. 150,000,000 of 200,000,000
							// becoming 200,000,000 fires it. An item that was already complete, or
							// had 0 bytes before, gets no notice.
							if (prevDownloadedSize > 0 && totalSize > 0
									&& prevDownloadedSize < totalSize
									&& currDownloadedSize == totalSize) {
								// SHOW ITEM COMPLETE NOTIFY.
								NotifyDownloadFinished(itemToUpdate);
							}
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
						} catch (IllegalStateException ie) {
							ie.printStackTrace();
						}
					}
				}
					break;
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
					VideoItem itemFinished = getVideoItemById(torrentId1);
					// The fallbacks read itemFinished, which was looked up before
					// handleDownloadVideoFinished ran. Only values missing from the message are
					// taken from the item.
					if (saveDateTime1 == null && itemFinished != null)
						saveDateTime1 = itemFinished.getSaveDateString();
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				case 6: {
					final String torrentFilePath11 = msg.getData().getString(
							MSG_TORRENT_PATH_KEY);
					if (libTorrent.getInstance() != null) {
						int retv = libTorrent.getInstance().AsyncParseTorrent(
								torrentFilePath11);
						// A negative result from AsyncParseTorrent is reported to clients as a
						// parse result with empty id, title and description. The file lists come
						// from the message and may be null.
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
							} catch (IllegalStateException ie) {
								ie.printStackTrace();
							}
						}
					}
				}
					break;
				case 7:
					if (libTorrent.getInstance() != null) {
						// The update thread is started only when an engine instance exists;
						// otherwise the message does nothing.
						libTorrent.startUpdateThread();
					}
					break;
				case 8: {
					Bundle data3 = msg.getData();
					String torrentId3 = data3.getString(MSG_TORRENT_ID_KEY);
					long torrentTotalSize3 = data3.getLong(
							MSG_TORRENT_TOTAL_SIZE_KEY, 0L);
					long torrentDownloadedSize3 = data3.getLong(
							MSG_TORRENT_DOWNLOADED_SIZE_KEY, 0L);
					int torrentDownRate3 = data3.getInt(MSG_TORRENT_DOWN_RATE_KEY,
							0);
					int torrentState3 = data3.getInt(MSG_TORRENT_STATE_KEY, 3);
					// This is float division. A total of 0 yields NaN or Infinity instead of an
					// exception, and that value is passed to clients as the progress. Example:
					// 30,000,000 / 120,000,000 = 0.25.
					float progress3 = (float) torrentDownloadedSize3
							/ torrentTotalSize3;

					VideoItem item3 = getVideoItemById(torrentId3);
					if (item3 == null)
						break;
					item3.setDownloadedSize(torrentDownloadedSize3);
					item3.setVideoSize(torrentTotalSize3);
					item3.setDownloadSpeed(torrentDownRate3);
					// The combined HTTP status is sent at most once per 2000 ms, and only while
					// the engine's update loop is not running. While it runs, the empty-id tick in
					// case 3 carries the combined rate instead.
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
						} catch (IllegalStateException ie) {
							ie.printStackTrace();
						}
					}
					// The database write and the per-item report are skipped unless the item asks
					// for a progress save or the state is 12. This keeps most HTTP ticks from
					// touching the database.
					if (!item3.needUpdateProgress2Db()
							&& torrentState3 != 12) {
						break;
					}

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
							// The end-of-update signal goes out here only when the engine loop is
							// idle. Otherwise the engine's own tick ends the round.
							if (libTorrent.getInstance() == null
									|| !libTorrent.getInstance()
											.updateProgressRunning()) {
								mCallbacks.getBroadcastItem(i)
										.onUpdateDownloadProcessFinished();
							}
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				case 9: {
					Bundle data9 = msg.getData();
					String torrentId9 = data9.getString(MSG_TORRENT_ID_KEY);
					String torrentTitle9 = data9.getString(MSG_TORRENT_NAME_KEY);
					VideoItem item9 = getVideoItemById(torrentId9);
					if (item9 == null)
						break;
					// State 10 is saved only on the first report, so repeated errors do not
					// rewrite the row.
					if (item9.getVideoState() != 10) {
						item9.setState(10);
						postThreadUpdateDownloaded2Db(item9);
					}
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				case 10: {
					Bundle data10 = msg.getData();
					String torrentId10 = data10.getString(MSG_TORRENT_ID_KEY);
					boolean resumable10 = data10
							.getBoolean(MSG_TORRENT_RESUAMBLEKEY);
					VideoItem item10 = getVideoItemById(torrentId10);
					// Nothing is written when the resumable flag is unchanged, so repeated reports
					// cost no database work.
					if (item10 == null || item10.canResumable() == resumable10)
						break;
					item10.setCanDownloadResume(resumable10);
					postThreadUpdateDownloaded2Db(item10);
				}
					break;
				case 12: {
					// Only the first item in error is reset to 0 per message; then the waiting
					// queue gets a chance to start.
					DownloadItem errorItem = getFirstErrorDownloadItem();
					if (errorItem != null) {
						errorItem.getVideoItem().setState(0);
					}
					tryStartQueuedWaitingDownload();
				}
					break;
				case 13:
					// The network flag is recomputed before the download conditions are
					// re-evaluated, since that evaluation reads it.
					if (checkNetwork(false))
						mNetowrkAvailable = true;
					else
						mNetowrkAvailable = false;
					handleDownloadConditionsChanged();
					break;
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
				case 18: {
					String torrentId13 = msg.getData().getString(
							MSG_TORRENT_ID_KEY);
					ForceFinishedSeedingTorrent(torrentId13);
				}
					break;
				case 19:
					tryStartQueuedWaitingDownload();
					break;
				case 20: {
					String torrentName20 = msg.getData().getString(
							MSG_TORRENT_NAME_KEY);
					Toast.makeText(mThis,
							getString(R.string.manual_remove_required,
									torrentName20), Toast.LENGTH_SHORT).show();
				}
					break;
				case 21: {
					mShutdwonState = SHUTDOWN_FINISHED;
					// The service leaves the foreground and stops with its own start id before
					// System.exit(0) ends the process. Anything after exit, including the break,
					// never runs.
					stopForegroundCompat(18);
					stopSelf(mServiceStartId);
					System.exit(0);
				}
					break;
				case 22: {
					String scanFolder = msg.getData().getString(MSG_SAVE_PATH_KEY);
					scanDownloadedMedias(scanFolder);
				}
					break;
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
				case 33: {
					Bundle data20 = msg.getData();
					String torrentId20 = data20.getString(MSG_TORRENT_ID_KEY);
					String torrentName20 = data20.getString(MSG_TORRENT_NAME_KEY);
					// The peer count keys are reused for file counts. The total-peers key holds
					// the total number of files and the connect-peers key holds the files count
					// passed as the last argument.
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				case 34: {
					Bundle data15 = msg.getData();
					String torrentId15 = data15.getString(MSG_TORRENT_ID_KEY);
					String detailsUrl15 = data15
							.getString(MSG_TORRENT_PATH_KEY);
					mThis.handleSetDetails(torrentId15, detailsUrl15);
				}
					break;
				case 35: {
					Bundle data35 = msg.getData();
					String torrentId35 = data35.getString(MSG_TORRENT_ID_KEY);
					// The file-size-list key carries a single 1-based file number here. E.g. 3
					// sets priority 1 on file index 2, but only while the item has no priority
					// list yet; 0 or less changes nothing.
					int fileNumber35 = data35.getInt(MSG_TORRENT_FILE_SIZE_LIST_KEY);
					data35.getString("fileName");
					DownloadItem item35 = getDownloadItemById(torrentId35);
					if (item35 != null
							&& item35.getVideoItem().getTorrentFilePriorities() == null
							&& fileNumber35 > 0) {
						item35.getVideoItem().updateTorrentFilesPriority(
								fileNumber35 - 1, 1);
					}
				}
					break;
				case 36:
					try {
						int i;
						int N = mCallbacks.beginBroadcast();
						for (i = 0; i < N; i++) {
							mCallbacks.getBroadcastItem(i).onShutdownBusy();
						}
						mCallbacks.finishBroadcast();
					} catch (RemoteException e) {
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
					break;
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				case 38: {
					Bundle data26 = msg.getData();
					// The key torrentPath goes into the first callback argument and itemId into
					// the second; senders must fill them that way.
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				case 39: {
					Bundle data18 = msg.getData();
					String torrentId18 = data18.getString("torrentId");
					// The key details carries the tracker URL for this report.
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				case 40: {
					Bundle data23 = msg.getData();
					String torrentId23 = data23.getString("torrentId");
					int[] peerIndexList23 = data23.getIntArray("peerIndexList");
					String[] peerIPList23 = data23.getStringArray("peerIPList");
					String[] countryList23 = data23.getStringArray("countryList");
					int[] dlrateList23 = data23.getIntArray("dlrateList");
					// Upload rates arrive under the key upgradeList, and total sizes in case 41
					// under totlaSizeList. Senders must use these exact keys or the arrays come
					// back null.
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}

				}
					break;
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				case 44: {
					// StringId must be a valid string resource; getString throws
					// Resources.NotFoundException otherwise.
					int stringId = msg.getData().getInt("StringId");
					Toast.makeText(mThis,
							getString(stringId), Toast.LENGTH_SHORT).show();
				}
					break;
				/* download on some conditions */
				case 45: {
					Bundle data5 = msg.getData();
					boolean isPlugged = data5.getBoolean("chargerPlugged");
					int level = data5.getInt("batterylevel");
					mIsChargerPlugged = isPlugged;
					// A negative battery level keeps the last known level; the charger flag is
					// always taken.
					if (level >= 0) {
						mCurrentBatteryLevel = level;
					}
					handleDownloadConditionsChanged();
				}
					break;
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				case 57:
					// shut down once nothing is left to download and no UI is bound
					if (mExitWhenComplete && mUiBinded == 0) {
						boolean shouldShutdown = true;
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
					} catch (IllegalStateException ie) {
						ie.printStackTrace();
					}
				}
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};

		// mShutdwonState starts at 1, the same value as SHUTDOWN_NOT_STARTED. Keep the two in step
		// if the numbering changes.
		SHUTDOWN_NOT_STARTED = 1;
		SHUTDOWN_ONGOING = 2;
		SHUTDOWN_FINISHED = 3;
		mShutdwonState = 1;
		mConnectionReceiver = new aReceiver();
	}

}
