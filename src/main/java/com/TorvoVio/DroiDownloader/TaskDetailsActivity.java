/*
 * Shows the details of one download task on tabbed pages and turns its menu actions into calls on
 * a bound download service. The task comes from saved state or from the DETAILS_TORRENT intent
 * extra, and onCreate builds only the tabs that fit its kind. onResume binds the service. The
 * connection then registers the callback object and names the current task, so the service's
 * reports flow back through the callback. Each report is filtered by task id and routed to tab
 * fragments, which are looked up by tag on first use and cached in fields. The options menu is
 * rebuilt from the task's state whenever its pause, stop or preview flags change.
 */
package com.TorvoVio.DroiDownloader;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.DetailsFragment.GeneralFragment;
import com.TorvoVio.DroiDownloader.DetailsFragment.LogFragment;
import com.TorvoVio.DroiDownloader.DetailsFragment.PeersFragment;
import com.TorvoVio.DroiDownloader.DetailsFragment.PiecesFragment;
import com.TorvoVio.DroiDownloader.DetailsFragment.TorrentFilesFragment;
import com.TorvoVio.DroiDownloader.DetailsFragment.TrackerFragment;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;
import com.TorvoVio.DroiDownloader.uictrls.TabsAdapter;
import com.TorvoVio.DroiDownloader.uictrls.TabsAdapter.OnTabChanged;
import com.TorvoVio.DroiDownloader.util.ApiFeatures;
import com.TorvoVio.DroiDownloader.util.UIUtils;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the files-tab and tracker-editor callbacks so those fragments can push edits; both
 * are forwarded to the bound service and silently dropped while it is unbound.
 */
public class TaskDetailsActivity extends AppCompatActivity implements TorrentFilesFragment.OnUpdateFilePriority ,EditTrackersFragment.OnTrackersChanged
{
	private static String TAG = "TaskDetailsActivity";
	
	/**
	 * These codes match the string values of the "pref_ui_layout_key" preference, which
	 * loadPreferences parses with Integer.valueOf; its default "3" selects automatic detection.
	 */
	private static final int UILAYOUT_COMMON	= 2;	//ui layout for common devices
	private static final int UILAYOUT_TABLET	= 1; 	//ui layout for large screen(tablet) devices
	private static final int UILAYOUT_AUTO		= 3;	//determined by UI automatically

	private boolean mIsTablet = false;			//whether current device is a tablet device or not
	private int mPrefUiLayout = UILAYOUT_AUTO;	//store the ui layout preference

	/**
	 * Public and static so other classes can read it; onCreate also copies it into
	 * DroiDownloader's field of the same name.
	 */
	public static int mFinalUiLayout = UILAYOUT_COMMON;		// stores the final ui layout
	public static boolean mIsLandscape;							// stores whether the ui is landscape
	
	/**
	 * Codes match the values of "pref_ui_theme_key"; any other value leaves onCreate on
	 * Theme_AppCompat.
	 */
	public static final int THEME_DEFAULT = 1;
	public static final int THEME_LIGHT = 2;
	public static final int THEME_DARK_LIGHT = 3;

	/**
	 * Filled by loadPreferences; after it runs, the default path always ends with "/", while the
	 * recent path keeps whatever form it was stored in.
	 */
	public static String mPrefDefaultDownloadPath = "";		//default download path
	public static String mPrefRecentDownloadPath = "";		//recent used download path
	public static int mPrefTheme = THEME_DEFAULT;					//prefered theme
	/**
	 * Set in onCreate and used as the Context for toasts and dialogs, including from the handler,
	 * dialog listeners and the file-selection listener.
	 */
	private static TaskDetailsActivity mThis = null;

	
	ClipboardManager mClipboard = null;
	/**
	 * The single task shown. It stays null when nothing was restored and the intent has no
	 * DETAILS_TORRENT extra; then only the general tab is added and the menu gets no task items.
	 */
	private Torrent mCurrentTorrent = null;

	private ViewPager mViewPager;
	private TabHost mTabHost;
	private TabsAdapter mTabsAdapter;
	/**
	 * Loads a tab's content lazily: when a tab is shown and its fragment's list is still empty, it
	 * either fills the general tab locally for HTTP tasks or asks the service to report the task
	 * again.
	 */
	private OnTabChanged mOnDetailsTabChangedLisener = new OnTabChanged() {
		
		@Override
		public void onTabChanged(String tag) {
			// HTTP tasks have no torrent metadata, so their general page is built straight from
			// the Torrent object with -1 for piece length and count and null for creator, date and
			// comment.
			if (tag != null && tag.equals("general") && mCurrentTorrent != null) {
				if (mGeneralFragment == null) {
					mGeneralFragment = (GeneralFragment)mTabsAdapter.getItemByTag("general");
				}
				if (mGeneralFragment != null && mGeneralFragment.isEmptyList()) {
					if (mCurrentTorrent.isHttp()) {
						mGeneralFragment.setDetailsTorrent(mCurrentTorrent);
						mGeneralFragment.updateTaskInfo(mCurrentTorrent.getUrl(), mCurrentTorrent.getUniqueID(), mCurrentTorrent.getName(), mCurrentTorrent.getTotalSize(), -1, -1, null, null, null);
					} else {
						TaskDetailsActivity.this.setReportingDetailsTorrentId();
					}
				} else if (mGeneralFragment == null && mCurrentTorrent.isHttp()) {
					// The general fragment may not exist yet right after the tab switch; a message
					// 100 ms later lets the handler retry the same fill once the adapter can
					// return it.
					Message msg = new Message();
					msg.what = MSG_POST_SHOW_HTTP_GENERAL_INFO;
					mHandler.sendMessageDelayed(msg, 100);
				}
			} else if (tag != null && tag.equals("files")) {
				// Files, pieces and trackers have no local source, so an empty list only triggers
				// a new setDetailsTorrent call, and the next service reports fill it.
				if (mFilesFragment == null) {
					mFilesFragment = (TorrentFilesFragment)mTabsAdapter.getItemByTag("files");
				}
				if (mFilesFragment != null && mFilesFragment.isEmptyList()) {
					TaskDetailsActivity.this.setReportingDetailsTorrentId();
				}
			} else if (tag != null && tag.equals("pieces")) {
				if (mPiecesFragment == null) {
					mPiecesFragment = (PiecesFragment)mTabsAdapter.getItemByTag("pieces");
				}
				if (mPiecesFragment != null && mPiecesFragment.isEmptyList()) {
					TaskDetailsActivity.this.setReportingDetailsTorrentId();
				}
			} else if (tag != null && tag.equals("trackers")) {
				if (mTrackerFragment == null) {
					mTrackerFragment = (TrackerFragment)mTabsAdapter.getItemByTag("trackers");
				}
				if (mTrackerFragment != null && mTrackerFragment.isEmptyList()) {
					TaskDetailsActivity.this.setReportingDetailsTorrentId();
				}
			}

		}
	};

	private ListView mDetailsTorrentListView = null;
	private TorrentListAdapter mDetailsTorrentListAdpater = null;	
	private PeersFragment mPeersFragment = null;
	private TorrentFilesFragment mFilesFragment = null;
	private TrackerFragment mTrackerFragment = null;
	private GeneralFragment mGeneralFragment = null;
	private LogFragment mLogFragment = null;
	private PiecesFragment mPiecesFragment = null;
	private boolean mDownloadPausedOnConditions = false;

	/**
	 * Receives the service's reports. Most handlers drop reports whose id is null, empty or not
	 * the current task's unique id, because the service may report on other tasks too.
	 */
	private IaDownloaderCbk mIaDwonloaderCbk = new IaDownloaderCbk.Stub() {

		@Override
		public void onDownloadError(String id, String message, boolean finalError) throws RemoteException {
			if (id == null || id.length() == 0 || mCurrentTorrent == null) {
				return;
			}
			if (id.equals(mCurrentTorrent.getUniqueID()) == false) {
				return;
			}
			if (mCurrentTorrent != null) {
				// Counts the retry on the shown task; the error message and the finalError flag
				// are not used here.
				mCurrentTorrent.incErrorRetry();
			}
			
		}

		@Override
		public void onDownloadFinished(String id, String name, String url,
				long totalSize, String savePath, String fileName, boolean finalError)
				throws RemoteException {
			if (id == null || id.length() == 0 || mCurrentTorrent == null) {
				return;
			}
			if (id.equals(mCurrentTorrent.getUniqueID()) == false) {
				return;
			}
			if (mCurrentTorrent != null) {
				// The raw status code goes through mapLibTorrentCode before storing, the same
				// mapping the progress reports use.
				mCurrentTorrent.setStatusCode(TorrentStatus.mapLibTorrentCode(4));
				mCurrentTorrent.updateValuesOnFinished(savePath, fileName);
			}
			// Finishing changes which actions apply, so the menu is rebuilt through
			// onCreateOptionsMenu.
			invalidateOptionsMenu();
			
		}

		@Override
		public void onDownloadProcess(String id, String name, String url,
				String fileName, int status, long totalSize, long progress,
				float percentage, int downloadSpeed, int uploadSpeed, int eta,
				int peers, float ratio, int downlimit, int uplimit, float vane_up, int nFavicon)
				throws RemoteException {
			
			if (id == null || id.length() == 0 || mCurrentTorrent == null) {
				return;
			}
			if (id.equals(mCurrentTorrent.getUniqueID()) == false) {
				return;
			}
			// The active flag is captured before the update so that a change from inactive to
			// active can be detected below.
			boolean oldActive = mCurrentTorrent.isActive();
			if (mGeneralFragment == null) {
				mGeneralFragment = (GeneralFragment)mTabsAdapter.getItemByTag("general");
			}
			// These three flags decide which menu items exist. Comparing them before and after the
			// update limits menu rebuilds to real changes; for example, a pause report flips
			// canPause and causes one rebuild.
			boolean oldPause = mCurrentTorrent.canPause();
			boolean oldStop = mCurrentTorrent.canStop();
			boolean oldPreview = mCurrentTorrent.isPreviewMode();
			// The downloaded amount is derived as totalSize times percentage cast to long;
			// totalSize 1000 and percentage 0.25 give 250. The peers value fills two parameters,
			// and one parameter is passed as 0.
			mCurrentTorrent.updateValues(TorrentStatus.mapLibTorrentCode(status), downloadSpeed, uploadSpeed, 0, peers, peers, eta, (long)(totalSize * percentage), progress, totalSize, percentage, ratio, downlimit, uplimit, nFavicon);
			
			// When a task turns active, its details are requested again so that files, pieces and
			// trackers that were empty while it was idle get filled.
			if (mCurrentTorrent.isActive() && !oldActive) {
				TaskDetailsActivity.this.setReportingDetailsTorrentId();
			}
			//update menu items
			if (oldPause != mCurrentTorrent.canPause() || oldStop != mCurrentTorrent.canStop() || oldPreview != mCurrentTorrent.isPreviewMode()) {
				invalidateOptionsMenu();
			}
			
		}
		

		@Override
		public void onUpdateDownloadProcessFinished() throws RemoteException {
			// Ends early until onCreate has built the list; afterwards it redraws the task row
			// with the values stored by the progress reports.
			if (mDetailsTorrentListAdpater == null || mDetailsTorrentListView == null) {
				return;
			}
			mDetailsTorrentListAdpater.notifyDataSetChanged();
			mDetailsTorrentListView.invalidate();

			if (mPeersFragment == null) {
				mPeersFragment = (PeersFragment)mTabsAdapter.getItemByTag("peers");
			}
			// Peers, files and trackers fragments are told that a batch of reports is complete;
			// any that is not created yet is skipped.
			if (mPeersFragment != null) {
				mPeersFragment.onUpdateDownloadProcessFinished();
			}
			
			if (mFilesFragment == null) {
				mFilesFragment = (TorrentFilesFragment)mTabsAdapter.getItemByTag("files");
			}
			if (mFilesFragment != null) {
				mFilesFragment.onUpdateDownloadProcessFinished();
			}
			
			if (mPiecesFragment == null) {
				mPiecesFragment = (PiecesFragment)mTabsAdapter.getItemByTag("pieces");
			}
			
			if (mTrackerFragment == null) {
				mTrackerFragment = (TrackerFragment)mTabsAdapter.getItemByTag("trackers");
			}
			if (mTrackerFragment != null) {
				mTrackerFragment.onUpdateDownloadProcessFinished();
			}
		}


		@Override
		public void onReportTorrentInfo(String path, String id,
				String title, long totalSize, int pieceLength, int numPieces,
				String creator, String createDate, String comment, String[] fileNames,
				long[] fileSizes, String[] trackerUrls, int[] trackerTiers)
				throws RemoteException {

			// This report is applied without the id check used by the other handlers, to whichever
			// fragments exist.
			if (mGeneralFragment == null) {
				mGeneralFragment = (GeneralFragment)mTabsAdapter.getItemByTag("general");
			}
			if (mGeneralFragment != null) {
				mGeneralFragment.setDetailsTorrent(mCurrentTorrent);
				mGeneralFragment.updateTaskInfo(path, id, title, totalSize, pieceLength, numPieces, creator, createDate, comment);
			}
			
			if (mFilesFragment == null) {
				mFilesFragment = (TorrentFilesFragment)mTabsAdapter.getItemByTag("files");
			}
			if (mFilesFragment != null) {
				mFilesFragment.setDetailsTorrent(mCurrentTorrent);
				// Only file names and sizes come with the metadata, so start pieces, progress and
				// priorities are passed as null.
				mFilesFragment.updateTorrentFileEx(id, fileNames, null, fileSizes, null, null);
			}
			
			if (mTrackerFragment == null) {
				mTrackerFragment = (TrackerFragment)mTabsAdapter.getItemByTag("trackers");
			}
			if (mTrackerFragment != null) {
				mTrackerFragment.setDetailsTorrent(mCurrentTorrent);
				mTrackerFragment.updateTrackerInfo(id, trackerUrls, trackerTiers);
			}
			
			
		}

		@Override
		public void onTorrentFilesProcess(String id, String name, int index, long size, long done, int priority)
				throws RemoteException {
			if (id == null || id.length() == 0 || mCurrentTorrent == null) {
				return;
			}
			if (id.equals(mCurrentTorrent.getUniqueID()) == false) {
				return;
			}
			
			if (mFilesFragment == null) {
				mFilesFragment = (TorrentFilesFragment)mTabsAdapter.getItemByTag("files");
			}
			if (mFilesFragment != null) {
				// A single-file report; the fragment receives the current torrent first so the row
				// belongs to the right task.
				mFilesFragment.setDetailsTorrent(mCurrentTorrent);
				mFilesFragment.updateTorrentFile(id, name, index, size, done, priority);
			}
		}
		
		@Override
		public void onTorrentFilesProcessEx(String id, String[] filePaths, int[] startPieces, long[] fileSizes, long[] progress, int[] priorities)
				throws RemoteException {
			if (id == null || id.length() == 0 || mCurrentTorrent == null) {
				return;
			}
			if (id.equals(mCurrentTorrent.getUniqueID()) == false) {
				return;
			}
			
			// Records whether the files fragment took the data. If it did not, the activity's own
			// adapter is updated, because the file-selection dialog reads from that adapter.
			boolean hasAdded2UI = false;
			if (mFilesFragment == null) {
				mFilesFragment = (TorrentFilesFragment)mTabsAdapter.getItemByTag("files");
			}
			if (mFilesFragment != null) {
				mFilesFragment.setDetailsTorrent(mCurrentTorrent);
				mFilesFragment.updateTorrentFileEx(id, filePaths, startPieces, fileSizes, progress, priorities);
				// From here on, the activity's file adapter is the fragment's adapter, so
				// showSelectFilesFragment and the selection listener see the same rows as the
				// files tab.
				mTorrentFileListAdapter = mFilesFragment.getFileListAdapter();
				hasAdded2UI = true;
			}
			// keep the local file list up to date when the files tab isn't available
			if (!hasAdded2UI && mTorrentFileListAdapter != null) {
				// An empty adapter is filled with one row per path; a filled one is updated in
				// place, row by row, by position.
				int count = mTorrentFileListAdapter.getCount();
				if (count == 0) {
					for (int i = 0; i < filePaths.length; i++) {
						String displayName = filePaths[i];
						// The display name is the text after the last "/" unless the slash is the
						// last character. "/a/b/movie.mkv" has its slash at 4 of 14 and gives
						// "movie.mkv"; "dir/" keeps the whole path.
						int nSepIndex = filePaths[i].lastIndexOf("/");
						if (nSepIndex >= 0 && nSepIndex < (filePaths[i].length() - 1)) {
							displayName = filePaths[i].substring(nSepIndex + 1);
						}
						// The row key is the file's start piece, or its index when startPieces is
						// null. Missing progress counts the file as complete, and missing
						// priorities use code 0.
						TorrentFile torrentFile = new TorrentFile(String.valueOf((startPieces == null) ? i : startPieces[i]), displayName, filePaths[i], filePaths[i]
								, fileSizes[i], (progress == null) ? fileSizes[i] : progress[i], Priority.getPriority((priorities == null) ? 0 : priorities[i]));
						mTorrentFileListAdapter.add(torrentFile);
					}
				} else {
					for (int i = 0; i < filePaths.length; i++) {
						TorrentFile torrentFile = null;
						try {
							// getItem past the end throws; the null that remains then stops the
							// loop, so rows are updated only while the adapter has them.
							torrentFile = mTorrentFileListAdapter.getItem(i);
						} catch (IndexOutOfBoundsException e) {
				
						}
						if (torrentFile == null) {
							break;
						}
						// A row is updated only if its key still matches the key the first fill
						// would have built for that position, so a reordered or different list is
						// not overwritten.
						if (torrentFile.getKey().equals(startPieces == null ? (i+ "") : ("" + startPieces[i]))) {
							torrentFile.updateValues(progress == null ? fileSizes[i] : progress[i], priorities == null ? 0 : priorities[i]);
						}
					}
				}
			}
		}
		
		@Override
		public void onTorrentPiecesStatus(String id, int piecesCount,
				int piecesDone, int pieceSize, byte[] pieces) throws RemoteException {
			if (id == null || id.length() == 0 || mCurrentTorrent == null) {
				return;
			}
			if (id.equals(mCurrentTorrent.getUniqueID()) == false) {
				return;
			}
			
			if (mPiecesFragment == null) {
				mPiecesFragment = (PiecesFragment)mTabsAdapter.getItemByTag("pieces");
			}
			// The fragment receives the piece count, the done count, the piece size and the raw
			// piece byte array unchanged.
			if (mPiecesFragment != null) {
				mPiecesFragment.setDetailsTorrent(mCurrentTorrent);
				mPiecesFragment.UpdatePieces(id, piecesCount, piecesDone, pieceSize, pieces);
			}
			
		}
		
		@Override
		public void onTorrentPeersStatus(String id, int port, String ipAddress,
				String client, int progress, int flags, String countryCode,
				int downSpeed, int upSpeed) throws RemoteException {
			if (id == null || id.length() == 0 || mCurrentTorrent == null) {
				return;
			}
			if (id.equals(mCurrentTorrent.getUniqueID()) == false) {
				return;
			}
			
			if (mPeersFragment == null) {
				mPeersFragment = (PeersFragment)mTabsAdapter.getItemByTag("peers");
			}
			if (mPeersFragment != null) {
				// One peer per report; the Ex variant below passes whole arrays in one call.
				mPeersFragment.updatePeersInfo(id, port, ipAddress, client, progress, flags, countryCode, downSpeed, upSpeed);
			}
		}
		
		@Override
		public void onTorrentPeersStatusEx(String id, int[] ports, String[] ips, String[] countries, int[] flags, int[] progress, long[] upSpeeds,
				long[] downSpeeds, int[] upSpeedKbs, String[] downSpeedKbs, int[] progressPPMs, int[] pieces)
				throws RemoteException {
			if (id == null || id.length() == 0 || mCurrentTorrent == null) {
				return;
			}
			if (id.equals(mCurrentTorrent.getUniqueID()) == false) {
				return;
			}
			
			if (mPeersFragment == null) {
				mPeersFragment = (PeersFragment)mTabsAdapter.getItemByTag("peers");
			}
			if (mPeersFragment != null) {
				mPeersFragment.updatePeersInfoEx(id, ports, ips, countries, flags, progress, upSpeeds, downSpeeds, upSpeedKbs, downSpeedKbs, progressPPMs, pieces);
			}
			
		}
		
		@Override
		public void onTorrentTrackerStatus(String id, String trackerUrl, int index,
				int type, int status, int tier, long nextAnnounce)
				throws RemoteException {
			if (id == null || id.length() == 0 || mCurrentTorrent == null) {
				return;
			}
			if (id.equals(mCurrentTorrent.getUniqueID()) == false) {
				return;
			}
			
			if (mTrackerFragment == null) {
				mTrackerFragment = (TrackerFragment)mTabsAdapter.getItemByTag("trackers");
			}
			if (mTrackerFragment != null) {
				mTrackerFragment.setDetailsTorrent(mCurrentTorrent);
				// Single-tracker update; index, type, status, tier and next announce time go to
				// the fragment as received.
				mTrackerFragment.updateTrackerInfo2(id, trackerUrl, index, type, status, tier, nextAnnounce);
			}
		}
		
		
		@Override
		public void onTorrentTrackerStatusEx(String id, String[] trackerUrls, int[] indexes,
				int[] types, int[] statuses, int[] tiers, long[] nextAnnounces)
				throws RemoteException {
			
			if (id == null || id.length() == 0 || mCurrentTorrent == null) {
				return;
			}
			if (id.equals(mCurrentTorrent.getUniqueID()) == false) {
				return;
			}
			
			if (mTrackerFragment == null) {
				mTrackerFragment = (TrackerFragment)mTabsAdapter.getItemByTag("trackers");
			}
			if (mTrackerFragment != null) {
				mTrackerFragment.setDetailsTorrent(mCurrentTorrent);
				// Array form of the tracker update; all arrays are passed through unchanged to the
				// fragment.
				mTrackerFragment.updateTrackerInfoEx(id, trackerUrls, indexes, types, statuses, tiers, nextAnnounces);
			}
		}
		
		
		@Override
		public void onAlert(long type, int code, String message, String stackTrace)
				throws RemoteException {
			//put alert in log...
			if (DroiDownloader.mEnableLogging) {
				// The logs tab is added only when logging is enabled and the task cannot be
				// redownloaded, so the lookup may return null and the alert is then dropped.
				if (mLogFragment == null) {
					mLogFragment = (LogFragment)mTabsAdapter.getItemByTag("logs");
				}
				if (mLogFragment != null) {
					mLogFragment.AddLog(type, code, message, stackTrace);
				}
			}
			
		}

		// This report, the shutdown, magnet link, RSS and IP-filter reports are not used by this
		// screen and are ignored.
		@Override
		public void onParseTorrentReady(String filePath, String name, String fileHash,
				String comment, String[] files, long[] sizes) throws RemoteException {
			
		}
		
		
		@Override
		public void onShutdownBusy() throws RemoteException {
			
		}
		

		@Override
		public void onMagnetLinkReady(String name, String category,
				String magnetLink) throws RemoteException {
			
		}

		@Override
		public void onDownloadPausedOnConditions(int needPauses, String reason) throws RemoteException {
			// A value of 1 sets the flag; any other value clears it. checkDownloadConditions reads
			// the flag before pause, resume, recheck and reannounce.
			mDownloadPausedOnConditions = (needPauses == 1) ? true : false;
		}
		@Override
		public void onReportRssFeedSettings(List<RssFeedSettings> alSettings) throws RemoteException {
			
		}
		
		@Override
		public void onLoadIpFilterProgress(int progress, int syncKey) throws RemoteException {
		}
		
	};
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every service call
	 * checks it first, except the calls made from the file-selection listener and from
	 * doPreviewMode and doPlayNow.
	 */
	private IaDownloaderService mService = null;		// service object
	DroidDownloaderServiceConnection mServiceConnect = new DroidDownloaderServiceConnection(); // service connection object
	/**
	 * Counts nested setProgressBar(true) calls so the indicator stays until the matching number of
	 * false calls.
	 */
	private int mTipRefCount = 0;				// tip reference count(prevent tip hide issues)
	//Define handler
	private Handler mHandler = new Handler() {
		// Only the failed-download toast and the delayed HTTP general info are handled here; the
		// other message constants have no case.
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG:
				{
					// The "message" extra is appended after a colon when present; an absent or
					// empty one shows the bare string.
					String url = msg.getData().getString("message");
					if (url != null && url.length() > 0) {
						Toast.makeText(mThis, mThis.getString(R.string.cannot_download_torrent) + ":" + url, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mThis, mThis.getString(R.string.cannot_download_torrent), Toast.LENGTH_SHORT).show();
					}
				}
				break;
				case MSG_POST_SHOW_HTTP_GENERAL_INFO: 
				{
					if (mGeneralFragment == null) {
						mGeneralFragment = (GeneralFragment)mTabsAdapter.getItemByTag("general");
					}
					// The same checks as in the tab listener are repeated, because the tab may
					// have been filled, or the task changed, before the delayed message arrived.
					if (mGeneralFragment != null && mGeneralFragment.isEmptyList() && mCurrentTorrent.isHttp()) {
						mGeneralFragment.setDetailsTorrent(mCurrentTorrent);
						mGeneralFragment.updateTaskInfo(mCurrentTorrent.getUrl(), mCurrentTorrent.getUniqueID(), mCurrentTorrent.getName(), mCurrentTorrent.getTotalSize(), -1, -1, null, null, null);
					}
				}
				break;
			}
		}
	};

	///////////////////////////////// life circle functions ////////////////////	
	
	public static TaskDetailsActivity getInstance() {
		// Returns the last created instance, or null before any onCreate.
		return mThis;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preference is stored as a string and parsed with Integer.valueOf, so a non-numeric
		// value throws. The theme is chosen here because setTheme must run before super.onCreate
		// inflates anything.
		mPrefTheme = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_ui_theme_key", "1"));
		int theme = R.style.Theme_AppCompat;
		if (mPrefTheme == THEME_DEFAULT) {
			theme = R.style.Theme_AppCompat;
		} else if (mPrefTheme == THEME_LIGHT) {
			theme = R.style.Theme_AppCompat_Light;
		} else if (mPrefTheme == THEME_DARK_LIGHT) {
			theme = R.style.Theme_AppCompat_Light_DarkActionBar;
		}
		// Called before the theme and window features, since it only changes a shared
		// ViewConfiguration field and not this window.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			forceOverFlowMenu();
		}
		setTheme(theme);
		// Window features must be requested before setContentView, and both are requested here
		// before super.onCreate.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		mThis = this;
		
		//detect whether current device is a tablet device or not
		mIsTablet = UIUtils.isTablet(getResources());
		
		//get api features
		ApiFeatures.getInstance();
		
		// getRotation is available only from API 8, so on older devices mIsLandscape keeps its
		// previous static value.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			int rotation = display.getRotation();

			// Rotation 0 or 180 counts as landscape on tablets, and the result is inverted on
			// other devices. A phone at ROTATION_90 therefore gives true.
			mIsLandscape = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
			if (!mIsTablet) { //for common devices, just reverse the value
				mIsLandscape = !mIsLandscape;
			}
		}

		// Runs before the layout decision, which needs mPrefUiLayout.
		loadPreferences();
		//decide the final ui layout(for common device or not)
		if (savedInstanceState != null) {
			// After recreation the saved layout is reused instead of re-evaluating preferences, so
			// the layout stays as it was before recreation.
			mFinalUiLayout = savedInstanceState.getInt("mFinalUiLayout");
		} else {
			// Tablet layout is chosen when forced by preference or when the preference is auto on
			// a tablet. With pref 3 on a phone, it falls to UILAYOUT_COMMON (2).
			if (mPrefUiLayout == UILAYOUT_TABLET ||
					(mPrefUiLayout == UILAYOUT_AUTO && mIsTablet)) {
				mFinalUiLayout = UILAYOUT_TABLET;
			} else {
				mFinalUiLayout = UILAYOUT_COMMON;
			}
		}
		// Mirrors both values into DroiDownloader's static fields so code reading them there sees
		// this screen's decision.
		DroiDownloader.mFinalUiLayout = mFinalUiLayout;
		DroiDownloader.mIsLandscape = mIsLandscape;

		setContentView(R.layout.fragment_details);
		//init view
		mDetailsTorrentListView = (ListView) findViewById(R.id.details_torrent);

        ArrayList<Torrent> torrentList = new ArrayList<Torrent>();
        // A single-row list reusing the task list adapter to show the current task; multi-select
        // is off and the list is disabled so the row is display-only.
        mDetailsTorrentListAdpater = new TorrentListAdapter(TaskDetailsActivity.this, torrentList, null, null);
        mDetailsTorrentListAdpater.setShowMultiSelect(false);
        mDetailsTorrentListView.setAdapter(this.mDetailsTorrentListAdpater);
		mDetailsTorrentListView.setEnabled(false);
        
        //init tabhost / viewpager
		ArrayList<TorrentFile> torrentFileList = new ArrayList<TorrentFile>();
		// Starts empty and is replaced by the files fragment's adapter once it takes a file
		// report; until then file reports fill this one directly.
		mTorrentFileListAdapter = new TorrentFileListAdapter(this, torrentFileList, null);
		
		mDetailsTorrentListView.setDrawingCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	// Hardware layers exist only from API 11, so older devices keep just the drawing
        	// cache.
        	mDetailsTorrentListView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        // A TabHost found with findViewById needs setup() before any tab is added.
        mTabHost.setup();

        mViewPager = (ViewPager)findViewById(R.id.details_pager);
        // With at most six tabs, a limit of five keeps every page alive from any selected tab, so
        // fragments are not destroyed on swipes and lookups by tag keep finding them.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setDrawingCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	mViewPager.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
        // From here, each tab switch runs the lazy-fill listener defined above.
        mTabsAdapter.setOnTabChanged(this.mOnDetailsTabChangedLisener);
        
        if (savedInstanceState != null) {
        	// Restores the task and the fragment instances under the same keys that
        	// onSaveInstanceState uses; a key that was not saved restores null.
        	mCurrentTorrent = savedInstanceState.getParcelable("mCurrentTorrent");
        	mGeneralFragment = (GeneralFragment)getSupportFragmentManager().getFragment(savedInstanceState, "general_fragment");
        	mFilesFragment = (TorrentFilesFragment)getSupportFragmentManager().getFragment(savedInstanceState, "files_fragment");
        	mPiecesFragment = (PiecesFragment)getSupportFragmentManager().getFragment(savedInstanceState, "pieces_fragment");
        	mPeersFragment = (PeersFragment)getSupportFragmentManager().getFragment(savedInstanceState, "peers_fragment");
        	mTrackerFragment = (TrackerFragment)getSupportFragmentManager().getFragment(savedInstanceState, "trackers_fragment");
        	mLogFragment = (LogFragment)getSupportFragmentManager().getFragment(savedInstanceState, "logs_fragment");
        	// A restored file selector gets its listener and pending action back.
        	mSelectFileAction = savedInstanceState.getInt("mSelectFileAction", -1);
        	// The selector is found by the same tag showSelectFilesFragment shows it under;
        	// without this, a restored dialog would report selections to nobody.
        	Fragment selector = getSupportFragmentManager().findFragmentByTag("TaskDetails_SelectFilesFragment");
        	if (selector != null) {
        		((SelectFilesFragment)selector).setSelectChangeListener(mSelectFilesChangedListener);
        	}
        }
        
        // The intent extra is only used when nothing was restored. A search intent carries no
        // task, so its screen gets the general tab only.
        if (mCurrentTorrent == null && getIntent() != null) {
        	// Only read when no saved task exists, so a recreated activity keeps its saved copy
        	// instead of the possibly stale intent copy.
        	mCurrentTorrent = getIntent().getParcelableExtra("DETAILS_TORRENT");
        }
        // Each tab gets the restored fragment instance, which may be null, alongside its class.
        mTabsAdapter.addTab(mTabHost.newTabSpec("general").setIndicator("General"),
				GeneralFragment.class, null, mGeneralFragment);
        // HTTP tasks get only the general tab; torrent tasks also get files, pieces and trackers.
        if (mCurrentTorrent != null && !mCurrentTorrent.isHttp()) {
	        mTabsAdapter.addTab(mTabHost.newTabSpec("files").setIndicator("Files"),
					TorrentFilesFragment.class, null, mFilesFragment);
	        mTabsAdapter.addTab(mTabHost.newTabSpec("pieces").setIndicator("Pieces"),
					PiecesFragment.class, null, mPiecesFragment);
	        // Peers, and below, logs are added only while the task can't be redownloaded; with
	        // logs also needing logging enabled.
	        if (!mCurrentTorrent.canRedownload()) {
		        mTabsAdapter.addTab(mTabHost.newTabSpec("peers").setIndicator("Peers"),
						PeersFragment.class, null, mPeersFragment);
	        }
	        mTabsAdapter.addTab(mTabHost.newTabSpec("trackers").setIndicator("Tracker"),
					TrackerFragment.class, null, mTrackerFragment);
	        if (DroiDownloader.mEnableLogging && !mCurrentTorrent.canRedownload()) {
	        	mTabsAdapter.addTab(mTabHost.newTabSpec("logs").setIndicator("Logging"),
						LogFragment.class, null, mLogFragment);
	        }
        }
        
		//get clipboard service
		mClipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

		// Phones hide the action bar title to save space; up navigation is enabled on every
		// device.
		if (!mIsTablet) { //for common device, hide acitonbar title
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

       	// Hides the indeterminate progress requested above until something turns it on.
       	setProgressBarIndeterminateVisibility(false);
       	
        //handle intent
		handleIntent(getIntent(), savedInstanceState);
		// Added after the intent is handled; the single task row shows this task from now on.
		if (this.mCurrentTorrent != null) {
			mDetailsTorrentListAdpater.add(mCurrentTorrent);
		}
		
	}
	/**
	 * Sets ViewConfiguration's private static sHasPermanentMenuKey to false by reflection so the
	 * action bar shows an overflow button even on devices with a menu key. Any failure is
	 * swallowed and leaves behaviour unchanged.
	 */
	private void forceOverFlowMenu()
	{
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
			   menuKeyField.setAccessible(true);
			   menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so later getIntent calls see the new one, then handles it
		// with no saved state so a search can run.
		setIntent(intent);
	    handleIntent(intent, null);
	}
	private boolean isLaunchedFromHistory(Intent intent) {
	    // True when the activity was relaunched from the recent-apps list, which replays the old
	    // intent.
	    boolean isLaunchedFromHistory = ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
	    return isLaunchedFromHistory;
	}
	private void handleIntent(Intent intent, Bundle savedInstanceState) {
		if (intent == null) {
			return;
		}
	    // Searches run only for fresh ACTION_SEARCH intents: a replay from history or a recreated
	    // activity would otherwise repeat the search.
	    boolean isLaunchedFromHistory = this.isLaunchedFromHistory(intent);
	    final String intentAction = intent.getAction();
        if (!isLaunchedFromHistory && savedInstanceState == null && intentAction != null && Intent.ACTION_SEARCH.equals(intentAction)) {
           	String query = intent.getStringExtra(SearchManager.QUERY);
           	// Saves the query in the recent-suggestions provider under the given authority; the
           	// authority and mode must match that provider's setup.
           	SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.TorvoVio.DroiDownloader.search.SearchHistoryProvider", 1);
           	suggestions.saveRecentQuery(query, null);
           	// The query goes to SearchActivity under the extra key "SEARCH_KEYWORKD", which the
           	// receiver must read under the same spelling.
           	Intent intentSearch = new Intent();
            intentSearch.putExtra("SEARCH_KEYWORKD", query);
            intentSearch.setClass(this, SearchActivity.class);
            this.startActivity(intentSearch);
        }
	}
	private void loadPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // All numeric preferences are stored as strings and parsed with Integer.valueOf, so a
        // non-numeric value throws NumberFormatException.
        mPrefUiLayout = Integer.valueOf(preferences.getString("pref_ui_layout_key", "3"));
        mPrefDefaultDownloadPath = preferences.getString("pref_default_download_path_key", "");
        // An empty default path is replaced by MyUtils' default and written back with commit, so
        // later reads find it stored.
        if (mPrefDefaultDownloadPath.length() == 0) {
        	mPrefDefaultDownloadPath = MyUtils.getDefaultSavePath(this);
        	SharedPreferences.Editor editor = preferences.edit();
        	editor.putString("pref_default_download_path_key", mPrefDefaultDownloadPath);
        	editor.commit();
        }
        // The slash is added only in memory and after the write-back, so the stored value may lack
        // it.
        if (!mPrefDefaultDownloadPath.endsWith("/")) {
        	mPrefDefaultDownloadPath += "/";
        }
        mPrefRecentDownloadPath = preferences.getString("pref_recent_download_path_key", "");
        // The recent path follows the same fill-and-store rule but gets no trailing slash.
        if (mPrefRecentDownloadPath.length() == 0) {
        	mPrefRecentDownloadPath = MyUtils.getDefaultSavePath(this);
        	SharedPreferences.Editor editor = preferences.edit();
        	editor.putString("pref_recent_download_path_key", mPrefRecentDownloadPath);
        	editor.commit();
        }
		// Reapplies the theme from the same key that onCreate already read.
		mPrefTheme = Integer.valueOf(preferences.getString("pref_ui_theme_key", "1"));
		if (mPrefTheme == THEME_DEFAULT) {
			setTheme(R.style.Theme_AppCompat);
		} else if (mPrefTheme == THEME_LIGHT) {
			setTheme(R.style.Theme_AppCompat_Light);
		} else if (mPrefTheme == THEME_DARK_LIGHT) {
			setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
		}
        // Defaults to category 1 when the preference was never stored.
        mCurrentTaskCategory = preferences.getInt("pref_default_task_category", 1);
        
        mPrefEnableSearchProxy = preferences.getBoolean("pref_search_use_proxy_key", false);
        mPrefProxyHost = preferences.getString("pref_proxy_host_key", "");
        mPrefProxyPort = Integer.valueOf(preferences.getString("pref_proxy_port_key", "0"));
        mPrefProxyType = Integer.valueOf(preferences.getString("pref_proxy_type_key", "1"));
        mPrefProxyUser = preferences.getString("pref_proxy_user_key", "");
        mPrefProxyPass = preferences.getString("pref_proxy_pass_key", "");
        mPrefNeverPromptAppInstall = preferences.getInt("pref_never_prompt_app_install", 0);
        // If the service is already bound, it is asked to reload its own preferences too. During
        // the first onCreate it is still null and this is skipped.
        if (mService != null) {
			try {
				mService.reloadPreferences();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Binding on every resume is harmless once connected, because bind2DownloadService does
		// nothing while mService is set.
		bind2DownloadService();
	}
	@Override
	protected void onPause() {
		// Runs before super.onPause so saving happens while the activity is still in a consistent
		// state.
		savePreferences();
		super.onPause();
	}
	@Override 
	protected void onDestroy() {
		// Clears the detailed task and unregisters the callback before unbinding, so the service
		// stops sending reports to a destroyed activity.
		unbindDownloadService();
		super.onDestroy();
	}
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	   // Back is consumed only when handleBackkey returns true; otherwise normal back handling
	   // finishes the activity.
	   if ((keyCode == KeyEvent.KEYCODE_BACK) && handleBackkey()) {
		   return true;  
	   } 
	   return super.onKeyDown(keyCode, event);
	}  
	private boolean handleBackkey() {
		return false;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the layout decision, the task and the pending file action so onCreate can restore
		// them without rereading preferences or the intent.
		outState.putInt("mFinalUiLayout", mFinalUiLayout);
		outState.putParcelable("mCurrentTorrent", mCurrentTorrent);
		outState.putInt("mSelectFileAction", mSelectFileAction);
        // Only fragments that were created are saved; putFragment keys match the getFragment keys
        // read in onCreate.
        if (mGeneralFragment != null) {
        	getSupportFragmentManager().putFragment(outState, "general_fragment", mGeneralFragment);
        }
        if (mFilesFragment != null) {
        	getSupportFragmentManager().putFragment(outState, "files_fragment", mFilesFragment);
        }
        if (mPiecesFragment != null) {
        	getSupportFragmentManager().putFragment(outState, "pieces_fragment", mPiecesFragment);
        }
        if (mPeersFragment != null) {
	        getSupportFragmentManager().putFragment(outState, "peers_fragment", mPeersFragment);
        }
        if (mTrackerFragment != null) {
	        getSupportFragmentManager().putFragment(outState, "trackers_fragment", mTrackerFragment);
        }
        if (mLogFragment != null) {
	    	getSupportFragmentManager().putFragment(outState, "logs_fragment", mLogFragment);
        }
	}
	///////////////////////////////////end life circle functions////////////////////////////
	
	////////////////////////////Service functions//////////////////////////////////////
	private void registerServiceCbk()
	{
		// Without this registration the callback object receives no reports.
		if (mService != null) {
			try {
				mService.registerCallback(mIaDwonloaderCbk);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Passes the task's unique id and URL to the service's setDetailsTorrent. It is called on
	 * connect, when a tab finds its list empty and when the task turns active, and reports for
	 * that task follow.
	 */
	private void setReportingDetailsTorrentId() {
		if (mService != null && mCurrentTorrent != null) {
			try {
				mService.setDetailsTorrent(mCurrentTorrent.getUniqueID(), mCurrentTorrent.getUrl());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	/** Bind 2 Download Service **/
	public boolean bind2DownloadService() {		
		// The service is started as well as bound, so it keeps running after this activity
		// unbinds. Binding again is skipped while a connection exists.
		if (mService == null) {	
			Intent intent = new Intent();
			// The service is addressed by explicit package and class name.
			intent.setClassName("com.TorvoVio.DroiDownloader", "com.TorvoVio.DroiDownloader.DroiDownloaderService");
			startService(intent);
			bindService(intent, mServiceConnect, Context.BIND_AUTO_CREATE);
		}
		
		return true;
	}
	
	/** Unbind Download Service Method **/
	public boolean unbindDownloadService() {
		try {
			if (mService != null) {
				try {
					// Passing null ids clears the detailed task on the service before the callback
					// is removed.
					mService.setDetailsTorrent(null, null);
					mService.unregisterCallback(mIaDwonloaderCbk);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// unbindService throws IllegalArgumentException when no binding exists; the outer
				// catch absorbs that.
				unbindService(mServiceConnect);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	///////////////////////////////// end service functions////////////////////////////
	protected void setProgressBar(boolean on) {
		// Calls must be paired. Two true calls and one false call leave the indicator on, because
		// it hides only when the count drops to zero or below.
		if (on) {
			mTipRefCount++;
			setSupportProgressBarIndeterminateVisibility(true);
		} else {
			mTipRefCount--;
			if (mTipRefCount <= 0) {
				setSupportProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	//////////////////////////////class definitions////////////////////////////////
    private class DroidDownloaderServiceConnection implements ServiceConnection 
    {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Order matters: the callback is registered before the task is named, so the reports
			// triggered by naming it reach this activity.
			TaskDetailsActivity.this.mService = IaDownloaderService.Stub.asInterface(service);
			registerServiceCbk();
			//set the detailed torrent id 
			setReportingDetailsTorrentId();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called only when the service process dies unexpectedly; setting null makes the other
			// calls skip the service until onResume binds again.
			TaskDetailsActivity.this.mService = null;
		}
    	
    }
    
	/**
	 * Shared message ids; only MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG and
	 * MSG_POST_SHOW_HTTP_GENERAL_INFO have a case in this activity's handler.
	 */
	public static final int REPORT_MSG_DOWNLOAD_ERROR 			= 2;
	public static final int REPORT_MSG_DOWNLOAD_PROGRESS 		= 3;
	public static final int REPORT_MSG_DOWNLOAD_FINISHED 		= 4;
	public static final int REPORT_MSG_PARSE_TORRENT_READY 		= 5;
	public static final int MSG_POST_PARSE_TORRENT_REQ 			= 6;
	public static final int MSG_NETWORK_STATUS_CHANGED 			= 7;
	public static final int MSG_DOWNLOAD_TORRENT_FAIL_TOAST_MSG = 8;
	public static final int MSG_DOWNLOAD_TORRENT_SUCCEED		= 9;
	public static final int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED= 10;
	public static final int MSG_SAVE_SORT_TYPE_IN_THREAD 		= 11;
	public static final int MSG_IP_FILTER_DATA_LOAD_PROGRESS_KEY = 12;
	public static final int MSG_RSS_ITEMS_RETRIEVED 			= 13;
	public static final int MSG_RSS_ITEMS_RETRIEVE_ERROR 		= 14;
	public static final int MSG_AUTO_ADD_TORRENT 				= 15;
	public static final int MSG_POST_SET_DETAILS_TORRENT 		= 16;	
	public static final int MSG_POST_SWITCH_VIEW 				= 17;
	public static final int MSG_POST_VIEW_TASK_DETAILS 			= 18;
	public static final int MSG_POST_SHOW_HTTP_GENERAL_INFO 	= 19;
	

	// menu item ids
    public static final int MENU_PAUSE_RESUME_ID = 10;
    /**
     * Each top-level menu id equals the order value passed with it in onCreateOptionsMenu, such as
     * stop with 11, so items sort by id. The two submenu children use order 0.
     */
    public static final int MENU_STOP_ID = 11;
    public static final int MENU_PREVIEW_ID = 12;
    public static final int MENU_PREVIEW_NOW_ID = 13;
    public static final int MENU_PLAY_NOW_ID = 14;
    public static final int MENU_DELETE_ID = 15;
    public static final int MENU_DELETE_TASK_ID = 16;
    public static final int MENU_DELETE_ALL_ID = 17;
    public static final int MENU_REDOWNLOAD_ID = 18;
    public static final int MENU_RECHECK_ID = 19;
    public static final int MENU_REANOUNCE_ID = 20;

	//Used for search
	private boolean mPrefEnableSearchProxy = false;
	private String mPrefProxyHost = null;
	private int mPrefProxyPort = 0;
	private int mPrefProxyType = 1;
	private String mPrefProxyUser = null;
	private String mPrefProxyPass = null;
	private boolean mNeedSavePreferences = false;
	private int mCurrentTaskCategory = 0;		//Current browsed category
	private boolean mAppRated = false;					//whether the app has been rated
	private int mPrefNeverPromptAppInstall = 0;
	// select files
	private TorrentFileListAdapter mTorrentFileListAdapter = null;	// file list
	/**
	 * Holds which action runs after the user confirms a file selection: -1 none,
	 * ACTION_PREVIEW_MODE or ACTION_PLAY_NOW. It is saved in instance state and reset if the
	 * dialog cannot be shown.
	 */
	private int mSelectFileAction = -1;								// action to run once files are selected
	private final int ACTION_PREVIEW_MODE = 1;
	private final int ACTION_PLAY_NOW = 2;
	/**
	 * Receives the dialog's chosen priorities; it applies them and runs the pending preview or
	 * play action only when exactly one file is selected.
	 */
	SelectFilesFragment.OnSelectFilesChanged mSelectFilesChangedListener = new SelectFilesFragment.OnSelectFilesChanged() {
		
		@Override
		public void onSelectFilesChanged(int fileCount, long selectFilesSize, int[] priorities) {
			// The priorities must line up with the adapter rows one to one; a missing, empty or
			// differently sized list means stale data and is ignored.
			if (mTorrentFileListAdapter == null || mTorrentFileListAdapter.getCount() == 0
					|| priorities == null || mTorrentFileListAdapter.getCount() != priorities.length) {
				return;
			}
			if (mCurrentTorrent == null) {
				return;
			}
			// Preview and playback need an active torrent task, so HTTP or inactive tasks only get
			// a toast.
			if (!mCurrentTorrent.isActive() || mCurrentTorrent.isHttp()) {
				Toast.makeText(mThis, getString(R.string.task_need_active_torrent), Toast.LENGTH_SHORT).show();
				return;
			}
			// A file counts as selected when its priority is above 0. Priorities {0,1,0} give 1
			// and go on; {1,1,0} or all zeros show the toast.
			int selectedCount = 0;
			for (int i = 0; i < priorities.length; i++) {
				if (priorities[i] > 0) { 
					selectedCount++;
				}
			}
			if (selectedCount > 1 || selectedCount == 0) {
				Toast.makeText(mThis, getString(R.string.select_one_file_to_play), Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// Priorities are sent before the action so the service streams the selected file.
				// A failed remote call is logged and the action still runs.
				mService.updateFilePriorityEx(mCurrentTorrent.getUniqueID(), priorities);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// The action stored by showSelectFilesFragment picks what follows; -1 applies
			// priorities only.
			if (mSelectFileAction == ACTION_PREVIEW_MODE) {
				doPreviewMode(mCurrentTorrent);
			} else if (mSelectFileAction == ACTION_PLAY_NOW) {
				doPlayNow(mCurrentTorrent);
			}
		}
	};
	// torrents waiting for the delete confirmation
	private List<Torrent> mToDeleteTorrents = null;
	
	
	////////////define menu item functions//////////////////////////
	public void onPauseResumeTask(List<Torrent> torrents, boolean pause) {
		// Public entry points take lists so they work for one task or many; this screen always
		// passes a one-element list.
		exePauseResumeTorrent(torrents, pause);
	}
	public void onDeleteTask(List<Torrent> torrents) {
		// The second argument is the remove-file flag passed on to CancelDownload: 0 removes the
		// task only, 1 also its files.
		confirm2Delete(torrents, 0);
	}
	public void onRemoveTaskAndFile(List<Torrent> torrents) {
		confirm2Delete(torrents, 1);
	}
	private boolean checkDownloadConditions(boolean warn) {
		// While the service reports a condition-based pause, actions that start network activity
		// are refused, with an optional toast.
		if (mDownloadPausedOnConditions) { 
			if (warn) {
				Toast.makeText(mThis, getString(R.string.download_paused_on_conditions), Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		return true;
	}
	/**
	 * 
	 * @param torrents
	 * @param pause            :whether to pause (true) or resume (false) the tasks
	 */
	private void exePauseResumeTorrent(List<Torrent> torrents, boolean pause)
	{
		// The condition check covers pausing too, so nothing changes for any task while the flag
		// is set.
		if (!checkDownloadConditions(true)) {
			return;
		}
		for (int i = 0; i < torrents.size(); i++) {
			if (mService != null) {
				Torrent torrent = torrents.get(i);
				// Only the Paused status counts as resumable; every other status is treated as
				// running.
				boolean canResume = (torrent.getStatusCode() == TorrentStatus.Paused) ? true : false;
				try {
					// Only two combinations act: resuming a paused task, which becomes Queued
					// locally, and pausing a non-paused one, which becomes Paused. Other pairs do
					// nothing.
					if (canResume && !pause) {
						mService.resumeTorrent(torrent.getUniqueID());
						// The local status is set ahead of the next service report so the menu
						// rebuilt by the caller shows the new state at once.
						torrent.setStatusCode(TorrentStatus.Queued);
					} else if (!canResume && pause) {
						mService.pauseTorrent(torrent.getUniqueID());
						torrent.setStatusCode(TorrentStatus.Paused);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				// The toast is shown once per task in the list when unbound.
				Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
			}
			
		}
	}

	
	private void onPreviewMode(List<Torrent> torrents) {
		if (torrents == null || torrents.size() == 0) {
			return;
		}
		Torrent torrent = torrents.get(0);
		// Turning preview off needs no file choice and runs at once; turning it on first opens the
		// file selector.
		boolean enabled = torrent.isPreviewMode();
		if (enabled) {
			doPreviewMode(torrent);
		} else {
			showSelectFilesFragment(ACTION_PREVIEW_MODE);
		}
	}
	private void doPreviewMode(Torrent torrent) {
		if (torrent == null) {
			return;
		}
		String taskId = torrent.getUniqueID();
		boolean enabled = torrent.isPreviewMode();
		try {
			if (enabled) {
				mService.disablePreviewMode(taskId);
			} else {
				// -1 is passed as the second argument to enablePreviewMode; the file choice has
				// already been sent as priorities.
				mService.enablePreviewMode(taskId, -1);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	private void onPlayNow(List<Torrent> torrents) {
		if (torrents == null || torrents.size() == 0) {
			return;
		}
		// Play always goes through the file selector, which calls doPlayNow after one file is
		// chosen.
		showSelectFilesFragment(ACTION_PLAY_NOW);
	}
	private void doPlayNow(Torrent torrent) {
		if (torrent == null) {
			return;
		}
		String taskId = torrent.getUniqueID();
		int port = -1;
		try {
			// A remote failure leaves the port at -1, so only a non-negative result goes on to
			// start a player.
			port = mService.preparePlayNow("magic", taskId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (port >= 0) {
			// The player URL is built from a fixed loopback address and the task id; the returned
			// port is used only for the sign check.
			String url = "http://127.0.0.1:8125/live_torrent=" + taskId;
			tryStartPlayer(url, torrent.getName());
		}
	}
	private void tryStartPlayer(String url, String title) {
		if (url == null || url.length() <= 0) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("title", title);
		Uri uri = null;
		try {
			// The string goes through URL and URI so a malformed address is caught and the method
			// returns without starting anything.
			uri = Uri.parse(new URL(url).toURI().toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		if (uri == null) {
			return;
		}
		// A fixed video MIME type is sent with the URI so that only video players are offered.
		String type = "video/mkv";
		intent.setDataAndType(uri, type);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			// With no app able to handle the intent, the user is offered an install dialog, or a
			// toast if that was turned off.
			showAppInstallDlg(type);
		} catch (SecurityException e) {
			// SecurityException is shown to the user as a toast with the exception text.
			Toast.makeText(mThis, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}
	private void showAppInstallDlg(String type) {
		// Value 1, set by the neutral button below and loaded by loadPreferences, turns the dialog
		// into a toast.
		if (mPrefNeverPromptAppInstall == 1) {
			Toast.makeText(mThis, getString(R.string.need_app_to_open_type, type), Toast.LENGTH_SHORT).show();
			return;
		}
        AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
		builder.setTitle(getString(R.string.app_install));
		builder.setMessage(getString(R.string.need_app_to_open_type, type));
		builder.setPositiveButton(getString(R.string.find_app), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String pName = "com.TorvoVio.OnlinePlayer";
				String url = "http://market.android.com/details?id=" + pName; 
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
				startActivity(intent); 
			}
		});
		builder.setNeutralButton(getString(R.string.never_show_again), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mThis);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("pref_never_prompt_app_install", 1);
				editor.commit();
				// The field is updated together with the stored preference so the choice applies
				// at once, without reloading preferences.
				mPrefNeverPromptAppInstall = 1;
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
        builder.show();
	}

	private boolean showSelectFilesFragment(int action) {
		// Any earlier selector with the same tag is removed in the same transaction so only one
		// dialog exists.
		FragmentTransaction ft = mThis.getSupportFragmentManager().beginTransaction();
		Fragment prev = mThis.getSupportFragmentManager().findFragmentByTag("TaskDetails_SelectFilesFragment");
		if (prev != null) {
		    ft.remove(prev);
		}
		// Adding the transaction to the back stack lets back dismiss the dialog.
		ft.addToBackStack(null);
		long savePathFreeSpace = -1;
		long maxFileSize = -1;
		if (mCurrentTorrent != null) {
			String savePath = mCurrentTorrent.getLocationDir();
			savePathFreeSpace = MyUtils.getFreeSpace(savePath);
			int fsType = MyUtils.GetFsType(savePath);
			// The comment's rule caps a single file at 4 GB for file-system types 2 and below;
			// other types keep -1, which the dialog receives as is.
			if (fsType <= 2) { //limit the file size to 4 GB for these file system types
				// The last factor is long, so the product is computed in long: 4 * 1024 * 1024 =
				// 4194304 fits an int, and times 1024L gives 4294967296.
				maxFileSize = 4 * 1024 * 1024 *1024L;
			}
		}
		// The dialog lists exactly the rows of the current file adapter in order, so
		// onSelectFilesChanged can compare counts with it.
		int totalFileCount = mTorrentFileListAdapter.getCount();
		String[] files = new String[totalFileCount];
		long[] sizes = new long[totalFileCount];
		int[] priorities = new int[totalFileCount];
		for (int i = 0; i < totalFileCount; i++) {
			files[i] = mTorrentFileListAdapter.getItem(i).getFullPath();
			sizes[i] = mTorrentFileListAdapter.getItem(i).getTotalSize(); 
			priorities[i] = mTorrentFileListAdapter.getItem(i).getPriority().getCode();
		}
		SelectFilesFragment fragment = SelectFilesFragment.newInstance();
		fragment.initArguments(mCurrentTorrent, files, sizes, priorities, savePathFreeSpace, maxFileSize);
		fragment.setSelectChangeListener(mSelectFilesChangedListener);
		try {
			// The action is stored before show so the listener sees it; if show fails, the
			// listener has no pending action.
			mSelectFileAction = action;
			fragment.show(ft, "TaskDetails_SelectFilesFragment");
		} catch (IllegalStateException ex) {
			// show throws IllegalStateException after the activity state is saved; the pending
			// action is then cleared.
			mSelectFileAction = -1;
		}
		return true;
	}
	/**
	 * Confirm deleting listed torrents
	 * @param torrents
	 */
	private void confirm2Delete(List<Torrent> torrents, final int remove_file) {
		if (torrents == null) {
			return;
		}
		// The list is copied, so the dialog acts on the tasks as passed even if the caller's list
		// changes later.
		mToDeleteTorrents = new ArrayList<Torrent>();
		for (int i = 0; i < torrents.size(); i++) {
			mToDeleteTorrents.add(torrents.get(i));
		}
		if (mToDeleteTorrents.size() > 0) {
			// The message names the first task and adds a count string when more were passed. An
			// empty list builds nothing and no dialog appears.
			String message = torrents.get(0).getLabelName();
			if (torrents.size() > 1) {
				message += getString(R.string.other_todelete_tasks, Integer.toString(torrents.size()));
			}
            AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
			builder.setTitle(getString(R.string.confirm_delete));
			// The confirmation text follows the remove-file flag: 0 warns about the task only, any
			// other value also about its files.
			if (remove_file == 0) {
				builder.setMessage(message + ":\n" + getString(R.string.confirm_delete_task));
			} else {
				builder.setMessage(message + ":\n" + getString(R.string.confirm_delete_task_and_files));
			}
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The list is null after a previous confirm or cancel, so a second click does
					// nothing.
					if (mToDeleteTorrents == null) {
						return;
					}
					if (mService != null) {
						for (int i = 0; i < mToDeleteTorrents.size(); i++) {
							Torrent torrent = mToDeleteTorrents.get(i);
							String taskId = torrent.getUniqueID();
							int result = -1;
							try {
								// A remote failure leaves result at -1, which counts as not
								// cancelled.
								result = mService.CancelDownload(taskId, remove_file);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
							// Any non-negative result reports RESULT_OK and finishes; the loop
							// still goes through the remaining tasks.
							if (result >= 0) {
								setResult(RESULT_OK);
								finish();
							}
						}
					} else {
						Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
					}
					// The pending list is cleared on both confirm and cancel.
					mToDeleteTorrents = null;
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
			    public void onClick(DialogInterface dialog, int whichButton) {
					mToDeleteTorrents = null;
					dialog.cancel();
				}
			});
            builder.show();
		}
	}
	private boolean isTorrentFile(String path) {
		int result = -1;
		if (mService != null) {
			try {
				result = mService.IsTorrentFile(path);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Any non-negative service result means a torrent file; unbound or failed calls give
			// false.
			if (result >= 0) {
				return true;
			}
		}
		return false;
	}
	/////////////////////////////////end menu item functions//////////////////////////////
	
	///////////////////////////////////Menu Item Functions//////////////////////////////////////
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Without a task only the default menu is built.
    	if (mCurrentTorrent == null) {
    		return super.onCreateOptionsMenu(menu);
    	}
    	// Tasks that can be redownloaded get no pause, resume or stop items. The pause item's
    	// title and icon follow canPause, so onDownloadProcess rebuilds the menu when that
    	// changes.
    	if (!mCurrentTorrent.canRedownload()) {
	    	if (mCurrentTorrent.canPause()) {
		        MenuItem item = menu.add(0, MENU_PAUSE_RESUME_ID, 10, getString(R.string.pause_torrent));
		        item.setIcon(R.drawable.icn_pause_normal_holo_dark);
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	} else {
		        MenuItem item = menu.add(0, MENU_PAUSE_RESUME_ID, 10, getString(R.string.resume_torrent));
		        item.setIcon(R.drawable.icn_resume_normal_holo_dark);
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	}
	    	if (mCurrentTorrent.canStop()) {
		        MenuItem item = menu.add(0, MENU_STOP_ID, 11, getString(R.string.stop_task));
		        item.setIcon(R.drawable.ic_action_stop_task_holo_dark);
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	}	    	
    	}
    	// The preview submenu's first item toggles between enable and disable based on
    	// isPreviewMode; play now is always offered with it.
    	if (mCurrentTorrent.canPreview()) {
	    	SubMenu previewMenu = menu.addSubMenu(0, MENU_PREVIEW_ID, 12, R.string.play_now); 
	    	if (mCurrentTorrent.isPreviewMode()) {
	    		previewMenu.add(0, MENU_PREVIEW_NOW_ID, 0, R.string.disable_preview);
	    	} else {
	    		previewMenu.add(0, MENU_PREVIEW_NOW_ID, 0, R.string.enable_preview);
	    	}
	    	previewMenu.add(0, MENU_PLAY_NOW_ID, 0, R.string.play_now);
	    	MenuItem item = previewMenu.getItem();
	        item.setIcon(R.drawable.video);
	    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	}
    	// The delete submenu's two children map to confirm2Delete with flag 0 and 1.
    	SubMenu subDeleteMenu = menu.addSubMenu(0, MENU_DELETE_ID, 15, R.string.remove_task);
		subDeleteMenu.add(0, MENU_DELETE_TASK_ID, 0, R.string.remove_task);
		subDeleteMenu.add(0, MENU_DELETE_ALL_ID, 0, R.string.remove_task_files);
		MenuItem item2 = subDeleteMenu.getItem();
		item2.setIcon(R.drawable.ic_remove_all_holo_light);
		item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	// Recheck and reannounce make sense only for torrent tasks that are still present, so HTTP
    	// and redownloadable tasks don't get them.
    	if (!mCurrentTorrent.isHttp() && !mCurrentTorrent.canRedownload()) {
	        MenuItem item4 = menu.add(0, MENU_RECHECK_ID, 19, getString(R.string.force_torrecnt_recheck));
	        item4.setIcon(R.drawable.ic_menu_rotate);
	        item4.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			MenuItem item6 = menu.add(0, MENU_REANOUNCE_ID, 20, getString(R.string.reanounce));
			item6.setIcon(R.drawable.ic_fmt_bt_holo_light);
			item6.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	}
    	// Redownload is the only recovery action for a redownloadable task.
    	if (mCurrentTorrent.canRedownload()) {
			MenuItem item4 = menu.add(0, MENU_REDOWNLOAD_ID, 18, getString(R.string.redownload));
			item4.setIcon(R.drawable.ic_menu_rotate);
			item4.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (mCurrentTorrent == null) {
			return false;
		}
		
		// The current task is wrapped in a one-element list to reuse the list-based handlers.
		List<Torrent> torrents = new ArrayList<Torrent>();
    	torrents.add(mCurrentTorrent);

        switch (item.getItemId()) {
            case MENU_PAUSE_RESUME_ID:
                if (mCurrentTorrent.canPause()) {
                	onPauseResumeTask(torrents, true);
                } else {
                	onPauseResumeTask(torrents, false);
                }
                // The local status was changed by exePauseResumeTorrent, so the rebuilt menu shows
                // the toggled item at once.
                invalidateOptionsMenu();
            	// Handled items return false. Only home returns true, after finishing the
            	// activity.
            	return false;
            case MENU_STOP_ID:
            	if (mCurrentTorrent.canStop()) {
            		onStopTask(torrents);
            	}
            	return false;
            case MENU_PREVIEW_NOW_ID:
            	onPreviewMode(torrents);
            	return false;
            case MENU_PLAY_NOW_ID:
            	onPlayNow(torrents);
            	return false;
            case MENU_DELETE_TASK_ID:
            	confirm2Delete(torrents, 0);
            	return false;
            case MENU_DELETE_ALL_ID:
            	confirm2Delete(torrents, 1);
            	return false;
            case MENU_RECHECK_ID:
            	onForceRecheck(torrents);
            	return false;
            case MENU_REANOUNCE_ID:
                onReannounce(torrents);
            	return false;
            case MENU_REDOWNLOAD_ID:
            	onReDownloadTask(mCurrentTorrent);
            	return false;
            case android.R.id.home:
           		finish();
           		return true;
            default:
            	break;
        }
        return false;
    }
	public void onStopTask(List<Torrent> torrents) {
		if (null == mService || torrents == null) {
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
			return;
		}
		for (int i = 0; i < torrents.size(); i++) {
			Torrent torrent = torrents.get(i);
			// Only tasks whose canStop is true are touched; stopping uses CancelDownload with flag
			// 0 and asks for no confirmation.
			if (torrent.canStop()) {
				try {
					mService.CancelDownload(torrent.getUniqueID(), 0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public void onReannounce(List<Torrent> torrents) {
		// Reannounce and recheck share the same order: condition check, then service check, then
		// one call per task.
		if (checkDownloadConditions(true) == false) {
			return;
		}
		if (mService == null || torrents == null) {
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
			return;
		}
		for (int i = 0; i < torrents.size(); i++) {
			Torrent torrent = torrents.get(i);
			try {
				mService.reAnnounceTorrent(torrent.getUniqueID());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	private void savePreferences() {
		if (!mNeedSavePreferences) {
			return;
		}
        mNeedSavePreferences = false;
	}

	public void onLoadTaskHistory() {
		if (mService != null) {
			try {
				mService.loadHistory();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	public void onReDownloadTask(Torrent torrent) {
		// Tasks that can't be redownloaded are ignored.
		if (!torrent.canRedownload()) {
			return;
		}
		Intent intent = new Intent(this, DroiDownloader.class);
		// The main activity gets an AddTask intent with the old name and URL, and this screen
		// finishes so it does not stay behind it.
		intent.setAction("com.TorvoVio.DroiDownloader.AddTask");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("name", torrent.getName());
		intent.putExtra("url", torrent.getUrl());
		this.startActivity(intent);
		finish();
		return;
	}
	public void onForceRecheck(List<Torrent> torrents) {
		if (checkDownloadConditions(true) == false) {
			return;
		}
		if (mService == null || torrents == null) {
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
			return;
		}
		for (int i = 0; i < torrents.size(); i++) {
			Torrent torrent = torrents.get(i);
			try {
				// A remote failure for one task is logged and the loop goes on with the next.
				mService.forceTorrentRecheck(torrent.getUniqueID());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	public void onShareMagnetLink(Torrent torrent) {
		if (mService == null || torrent == null) {
			Toast.makeText(mThis, getString(R.string.cannot_start_service), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// The call only asks the service; any magnet link comes back through
			// onMagnetLinkReady, which this screen ignores.
			mService.shareTorrentMagnetLink(torrent.getUniqueID());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	////////////////////////////////////////end menu item functions/////////////////////////////
	//////////////////////implements update torrent tracker interface//////////////////
	@Override
	public void onUpdateTorrentTrackers(String uniqueID, String[] trackerUrls, int[] tiers,
			int currentTrackerIndex, int effectType) {
		// Tracker edits are passed through unchanged; with no service the edit is lost without
		// notice.
		if (mService != null) {
			try {
				mService.updateTrackers(uniqueID, trackerUrls, tiers, currentTrackerIndex, effectType);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onUpdateFilePriority(String hash, int nFileIndex,
			int nPriority) {
		// File priority changes from the files tab go to the service by hash and file index, and
		// are skipped while unbound.
		if (mService != null) {
			try {
				mService.updateFilePriority(hash, nFileIndex, nPriority);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
}
