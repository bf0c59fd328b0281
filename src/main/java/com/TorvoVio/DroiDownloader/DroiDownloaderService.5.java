package com.TorvoVio.DroiDownloader;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.preference.PreferenceManager;

public class DroiDownloaderService extends Service {
	public static String mPrefDefaultDownloadPath = "";
	public static String mPrefAutoUpdateIpFilterUrl = "";
	public static boolean mPrefProxyPeerConnections = false;
	public static int mPrefMaxActiveDownloading = 3;
	public static int mPrefMaxErrorRetry = 10;
	public static int mPrefErrorRetryInterval = 2;
	public static int mPrefDownloadLimit = 0;
	public static int mPrefUploadLimit = 0;
	public static int mPrefMaxSeeding = 1;
	public static int mPrefTorrentIncoming = 6890;
	public static int mPrefSeedTimeLimit = 3600;
	public static int mPrefEnableDht = 1;
	public static int mPrefMaxConnections = 200;
	public static boolean mPrefEnableHttpProxy = false;
	public static boolean mPrefEnableTorrentProxy = false;
	public static String mPrefProxyHost = null;
	public static int mPrefProxyPort = 0;
	public static int mPrefProxyType = 1;
	public static String mPrefProxyUser = null;
	public static String mPrefProxyPass = null;
	public static boolean mPrefAutoUpdateIpFilter = false;
	public static long mPrefIpFilterLastUpdateTime = 0;
	public static int mPrefEanbledIpFilter = 0;
	public static String mPrefIpFilterDataFile = "";
	public static int mPrefEnableEncrytion = 0;
	public static int mPrefEncrytPrefRc4 = 1;
	public static int mPrefEncryptLevel = 1;
	public static int mPrefEncryptIn = 0;
	public static int mPrefEncryptOut = 0;
	public static int mPrefCacheSize = 1 * 1024;
	public static int mPrefEnableLogging = 0;
	public static boolean mPrefLogToFile = true;
	public static String mTorrentDataPath = "";

	private long mPrefMinFreeSpaceAlert;
	private int mPrefNetworkPolicy;
	private boolean mPrefNotifyOpen;
	private boolean mPrefKeepScreenOn;
	private PowerManager.WakeLock mWakeLockScreen;
	private boolean mDownloadWhenCharging;
	private boolean mLimitOnBatteryLevel;
	private int mLimitBatteryLevel;
	private boolean mExitWhenComplete;

	@SuppressWarnings("deprecation")
	public void loadPreferences() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mPrefDefaultDownloadPath = pref.getString("pref_default_download_path_key", "");
		// An empty path is replaced by the default and persisted, so later loads read it directly.
		if (mPrefDefaultDownloadPath.length() == 0) {
			mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath(this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
			editor.commit();
		}
		createDataDirs();

		mPrefNotifyOpen = pref.getBoolean("pref_notify_finished_open_key", false);
		mTorrentDataPath = MyUtils.getDefaultDataBasePath(this);
		// The trailing slash lets file names be appended directly.
		if (!mTorrentDataPath.endsWith("/")) {
			mTorrentDataPath += "/";
		}
		// Megabytes to bytes: "20" gives 20 * 1024 * 1024 = 20971520. The 1024L makes this long
		// arithmetic, so large values do not wrap.
		mPrefMinFreeSpaceAlert = Integer.valueOf(pref.getString("pref_min_free_space_alert_key", "20")) * 1024L * 1024;
		mPrefMaxActiveDownloading = Integer.valueOf(pref.getString("pref_max_active_download_key", "10"));
		mPrefMaxErrorRetry = Integer.valueOf(pref.getString("pref_max_error_retry_key", "10"));
		mPrefErrorRetryInterval = Integer.valueOf(pref.getString("pref_error_retry_interval_key", "10"));
		// Multiplied by 1024 in int arithmetic: "100" gives 102400, and "0" stays 0.
		mPrefDownloadLimit = Integer.valueOf(pref.getString("pref_download_limit_key", "0")) * 1024;
		mPrefUploadLimit = Integer.valueOf(pref.getString("pref_upload_limit_key", "0")) * 1024;
		mPrefMaxSeeding = Integer.valueOf(pref.getString("pref_max_seeding_key", "1"));
		mPrefTorrentIncoming = Integer.valueOf(pref.getString("pref_torrent_port_key", "6890"));
		// When enabled, a new port is picked on every load and written back so the stored setting
		// matches it.
		if (Boolean.valueOf(pref.getBoolean("pref_random_port_key", false))) {
			mPrefTorrentIncoming = (int) MyUtils.generateRandomNumber(5000L, 99999L);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pref_torrent_port_key", String.valueOf(mPrefTorrentIncoming));
			editor.commit();
		}

		mPrefSeedTimeLimit = Integer.valueOf(pref.getString("pref_seed_time_limit_key", "3600"));
		// Switches are stored as 1 or 0 in int fields.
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
		// Only the stored value gets the default here. The field keeps the empty string until the
		// next load.
		if (mPrefAutoUpdateIpFilterUrl.length() == 0) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("pref_ip_filtering_url_key", "http://list.iblocklist.com/?list=bt_level1&fileformat=p2p&archiveformat=gz");
			editor.commit();
		}
		mPrefIpFilterLastUpdateTime = pref.getLong("pref_ip_filtering_last_update", 0);
		mPrefEanbledIpFilter = pref.getBoolean("pref_enable_ip_filtering_key", false) ? 1 : 0;
		mPrefIpFilterDataFile = pref.getString("pref_ip_filtering_path_key", "");
		// The filter file path is built from the download path, so that path must already be
		// resolved above. For example, "/sdcard/dl" becomes "/sdcard/dl/bt_level1.dat".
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
		// The screen lock is held only while keep-screen-on is set and isDownloading() is true,
		// and released otherwise. The isHeld checks keep acquire and release paired across
		// repeated loads.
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

		// Runs only after every field above is assigned, so the engine reads this load's values.
		libTorrent.reloadPreferences();
		// Filter data is read only when filtering is enabled.
		if (mPrefEanbledIpFilter==1) {
			loadIpFilterData();
		}
		postNetworkStatusChange();
	}
}
