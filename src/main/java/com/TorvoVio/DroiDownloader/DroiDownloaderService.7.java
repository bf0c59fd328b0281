package com.TorvoVio.DroiDownloader;
import android.app.Service;
import android.os.Bundle;
import android.os.Message;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;
import java.util.ArrayList;
import java.util.Date;

/**
 * Static bridge that packs callback arguments into a Bundle and passes them on by message code.
 * The report*, on* and plain post* methods send to mMainHandler. The postThread* methods wrap the
 * message in MyBackgroundRunnable and post it to mOperateDbThreadHandler, so queued work runs in
 * posting order. Each what code and Bundle key must match what the receiving side reads.
 */
public class DroiDownloaderService extends Service {

	/**
	 * Every static method below dereferences this instance, so calling any of them while it is
	 * still null throws NullPointerException.
	 */
	private static DroiDownloaderService mThis = null;
	private static long mCurrentExternalFreeSpace = 0;
	public static String MSG_SAVE_PATH_KEY = "MSG_SAVE_PATH_KEY";
	public static String MSG_TORRENT_ID_KEY = "MSG_TORRENT_ID_KEY";
	public static String MSG_TORRENT_PATH_KEY = "MSG_TORRENT_PATH_KEY";
	public static String MSG_TORRENT_NAME_KEY = "MSG_TORRENT_NAME_KEY";
	public static String MSG_TORRENT_TOTAL_SIZE_KEY = "MSG_TORRENT_TOTAL_SIZE_KEY";
	public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY = "MSG_TORRENT_DOWNLOADED_SIZE_KEY";
	public static String MSG_TORRENT_PRIORITY_LIST_KEY = "MSG_TORRENT_PRIORITY_LIST_KEY";
	public static String MSG_TORRENT_DESC_KEY = "MSG_TORRENT_DESC_KEY";
	public static String MSG_TORRENT_STATE_KEY = "MSG_TORRENT_STATE_KEY";
	public static String MSG_IS_TORRENT_KEY = "MSG_IS_TORRENT_KEY";
	public static String MSG_SAVE_DATE_KEY = "MSG_SAVE_DATE_KEY";
	public static String MSG_TORRENT_SELECTED_LIST_KEY = "MSG_TORRENT_SELECTED_LIST_KEY";
	public static String MSG_TORRENT_FILE_SIZE_LIST_KEY = "MSG_TORRENT_FILE_SIZE_LIST_KEY";
	public static String MSG_TORRENT_TOTAL_PEERS_KEY = "MSG_TORRENT_TOTAL_PEERS_KEY";
	public static String MSG_TORRENT_CONNECT_PEERS_KEY = "MSG_TORRENT_CONNECT_PEERS_KEY";
	public static String MSG_TORRENT_REMOVE_FILES_KEY = "MSG_TORRENT_REMOVE_FILES_KEY";
	public static String MSG_TORRENT_DOWN_RATE_KEY = "MSG_TORRENT_DOWN_RATE_KEY";
	public static String MSG_TORRENT_RESUAMBLEKEY = "MSG_TORRENT_RESUAMBLEKEY";
	public static String MSG_TORRENT_FILE_NAME_LIST_KEY = "MSG_TORRENT_FILE_NAME_LIST_KEY";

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

	/**
	 * The arrays are parallel lists, one entry per peer. Their lengths are not checked against
	 * each other here.
	 */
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
		// Upload rates are stored under "upgradeList", and the reader must use that exact key.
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
		// fileIndex is sent under the total-peers key and priority under the connect-peers key.
		// The reader of code 33 must use these keys.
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
		// The key is spelled "totlaSizeList", and the reader must match it.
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
		// The keys differ from the argument names: the counts go out as "completedPieces",
		// "totalPieces" and "pieceLen".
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
		// The list is stored as given, so an empty list arrives at the receiver as empty.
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

	public static void postThreadCloseDb() {
		Message msg = new Message();
		msg.what = 52;
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadExitProcess() {
		Message msg = new Message();
		msg.what = 53;
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadInsertDownloaded2Db(String torrentId) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);

		Message msg = new Message();
		msg.what = 15;
		msg.setData(data);

		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadUpdateDownloaded2Db(VideoItem vi) {
		// A null item is dropped and nothing is posted.
		if (vi == null)
			return;
		// The save date is set before getSaveDateString is read below, so the stored string is the
		// time of this call.
		vi.setSaveDate(new Date());
		// Priorities are flattened into one string: each value is followed by ';', and "CanResume"
		// is appended when the item is resumable. Example: {1, 0, 7} and resumable gives
		// "1;0;7;CanResume". Null or empty priorities on a non-resumable item give "".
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
		data.putInt(MSG_IS_TORRENT_KEY, vi.isTorrent() ? 1 : 0);

		data.putInt(MSG_TORRENT_STATE_KEY, vi.getVideoState());
		// This key holds a String here but a boolean in reportHttpResumable and
		// postQueueTorrentDownload. Readers must use the getter that matches the message code.
		data.putString(MSG_TORRENT_RESUAMBLEKEY, priorities);

		Message msg = new Message();
		msg.what = 24;
		msg.setData(data);

		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadRemoveFromDb(String torrentId,
			int bRemoveFromFs) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		// The removal flag is an int, not a boolean.
		data.putInt(MSG_TORRENT_REMOVE_FILES_KEY, bRemoveFromFs);
		Message msg = new Message();
		msg.what = 25;
		msg.setData(data);

		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadLoadPrefrences() {
		Message msg = new Message();
		msg.what = 26;

		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		// This starts a new thread instead of using the db-thread queue, so it is not ordered
		// against postThread* work already posted there.
		new Thread(mbr).start();
	}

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

	public static void postThreadResumeAllDownloads() {
		Message msg = new Message();
		msg.what = 56;
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadPauseAllDownloads() {
		// Handle Pause in a background thread
		Message msg = new Message();
		msg.what = 55;
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadCallbackShowHistory() {
		Message msg = new Message();
		msg.what = 29;

		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		mThis.mOperateDbThreadHandler.post(mbr);
	}

	public static void postThreadCallbackShutdownUI() {
		Message msg = new Message();
		msg.what = 36;
		MyBackgroundRunnable mbr = new MyBackgroundRunnable(msg);
		// Like postThreadLoadPrefrences, this runs on its own thread and is not ordered after
		// queued db work.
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

	public static void reportHttpDownloadProgress(String id, String path,
			long lContentLength, long lCurrentSize, int iSpeed, int state) {
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TORRENT_ID_KEY, id);
		// The path is stored under the name key.
		bundle.putString(MSG_TORRENT_NAME_KEY, path);
		bundle.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, lContentLength);
		bundle.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, lCurrentSize);
		bundle.putInt(MSG_TORRENT_DOWN_RATE_KEY, iSpeed);
		bundle.putInt(MSG_TORRENT_STATE_KEY, state);
		Message msg = new Message();
		msg.what = 8;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
		// Free space is re-read after every progress report, on whichever thread calls this
		// method.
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

	public static void postTorrentMetaDataReady(String torrentId,
			int fileIndex, String fileName) {
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TORRENT_ID_KEY, torrentId);
		// The file index goes in as an int under the file-size-list key. onParseTorrentReady puts
		// a long array under that same key, so a reader must choose the getter by message code.
		bundle.putInt(MSG_TORRENT_FILE_SIZE_LIST_KEY, fileIndex);
		bundle.putString("fileName", fileName);
		Message msg = new Message();
		msg.what = 35;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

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

	public static void postQueueTorrentDownload(String torrentPath,
			String torrentId, String torrentName, int[] iPiecesDownload,
			String infoHash, long vSize, long dSize, int state,
			boolean canResume, String savePath) {
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);
		data.putString(MSG_TORRENT_PATH_KEY, torrentPath);
		data.putString(MSG_TORRENT_NAME_KEY, torrentName);
		data.putIntArray(MSG_TORRENT_PRIORITY_LIST_KEY, iPiecesDownload);
		// infoHash is stored under the description key, and iPiecesDownload under the
		// priority-list key.
		data.putString(MSG_TORRENT_DESC_KEY, infoHash);
		data.putLong(MSG_TORRENT_TOTAL_SIZE_KEY, vSize);
		data.putLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY, dSize);
		data.putInt(MSG_TORRENT_STATE_KEY, state);
		data.putBoolean(MSG_TORRENT_RESUAMBLEKEY, canResume);
		// This uses the plain "savePath" key, like postThreadBackupTorrent2QueueTorrentDownload,
		// not MSG_SAVE_PATH_KEY.
		data.putString("savePath", savePath);

		Message msg = new Message();
		msg.what = 23;
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postSetDetailsTorrent(String torrentId, String torrentUrl) {
		Bundle bundle = new Bundle();
		bundle.putString(MSG_TORRENT_ID_KEY, torrentId);
		// This uses the MSG_* keys, whereas postThreadSetDetailsTorrent uses "torrentId" and
		// "url". Their receivers must read different keys.
		bundle.putString(MSG_TORRENT_PATH_KEY, torrentUrl);
		Message msg = new Message();
		msg.what = 34;
		msg.setData(bundle);
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postTorrentSeedingTimeout(String torrentId,
			int delayMillis) {
		// Delivered to the main handler after the given delay
		Bundle data = new Bundle();
		data.putString(MSG_TORRENT_ID_KEY, torrentId);

		Message msg = new Message();
		msg.what = 18;
		msg.setData(data);
		// Nothing here cancels an earlier timeout, so calling this twice for one torrent queues
		// two delayed messages.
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

	public static void postNetworkStatusChange() {
		Message msg = new Message();
		msg.what = 13;
		mThis.mMainHandler.sendMessage(msg);
	}

	public static void postHandleBatteryLevelChange(boolean bPlugged,
			int batteryLevel) {
		Message msg = new Message();
		msg.what = 45;
		Bundle data = new Bundle();
		data.putBoolean("chargerPlugged", bPlugged);
		// The key is all lower case, "batterylevel".
		data.putInt("batterylevel", batteryLevel);
		msg.setData(data);
		mThis.mMainHandler.sendMessage(msg);
	}
}
