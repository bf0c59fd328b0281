package com.TorvoVio.DroiDownloader;

import android.app.Notification;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.mydb.TaskDbItem;
import java.io.File;
import java.util.Vector;

public class DroiDownloaderService extends Service {
    private static DroiDownloaderService mThis;

    private Notification mNotification;
    private final Handler mMainHandler;
    private boolean mIsInDownloadState;

    // downloading task list
    private Vector<DownloadItem> mDownloadQueue;

    // database
    MyDbAdapter mdbAdapter;

    // libtorrent status cache
    private int mStatusTaskNum;
    private int mStatusDownRate, mStatusUpRate;

    // result of the last synchronous torrent parse
    private String mSyncParseTorrent_torrentId;
    private String mSyncParseTorrent_torrentTitle;
    private String mSyncParseTorrent_torrentDesc;
    private String[] mSyncParseTorrent_fileNameList;
    private long[] mSyncParseTorrent_fileSizeList;

    // shut down flags
    private int mShutdwonState;
    private boolean mExitWhenComplete;

    // media scanner
    MediaScannerNotifier mMediaScanner;

    // application preference cache
    public static String mPrefDefaultDownloadPath = "";
    /**
     * Retry interval in seconds.
     */
    public static int mPrefErrorRetryInterval = 2;
    public static int mPrefMaxErrorRetry = 10;
    public static int mPrefMaxActiveDownloading = 3;

    private void deleteFilesAsync(String[] files, boolean relative2DefaultFolder) {
        DeleteFilesThread r = new DeleteFilesThread(files, relative2DefaultFolder);
        new Thread(r).start();
    }

    private void deleteFolderAsync(String topFolder) {
        DeleteFolderThread r = new DeleteFolderThread(topFolder);
        new Thread(r).start();
    }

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
        // Magnet tasks: the .torrent and resume files live in the aDownloaderData folder under the
        // database path.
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
            // Local torrent: the resume file sits beside the torrent file, e.g.
            // "/sdcard/a/x.torrent" gives "/sdcard/a/<hashID>_resume.resume".
            int n = videoURL.lastIndexOf("/");
            magnet_hashID = videoURL.substring(0, n + 1) + hashID + "_resume.resume";
        }

        // These are absolute paths, so the default download folder is not prepended.
        if (videoURL != null)
            deleteFilesAsync(new String[]{videoURL, magnet_hashID}, false);

        mdbAdapter.deleteDownloadedItem(hashID);
    }

    /**
     * The notification must be built before the service goes to the foreground with it.
     */
    private void showServiceRunningNotification() {
        initNotification();
        notifyDownloadingInit();
        startForegroundCompat(18, mNotification);
    }

    /**
     * Starts at most one waiting item per call. A seeding item (16) keeps its state when started.
     */
    private void tryStartQueuedWaitingDownload() {
        int activeCount = getActiveDownloading();
        if (activeCount < mPrefMaxActiveDownloading) {
            DownloadItem item = getFirstWaitingDownloadItem();
            if (item != null) {
                item.startDownload();
                if (item.getVideoItem().getVideoState() != 16)
                    item.getVideoItem().setState(3);
                // Full power is taken when the first item becomes active and released only once
                // the queue is empty, not when the last one pauses.
                if (activeCount == 0) {
                    acquireFullPower();
                }
            }
        }

        mStatusTaskNum = getActiveDownloading();
        // Rates are zeroed when nothing is active so the status bar does not show stale speeds.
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
     * Ignored once mShutdwonState is 2. The item is set to state 4 and removed from the queue
     * before tryStartQueuedWaitingDownload runs, so its slot is free for the next waiting item.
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

        // This checks whether the downloaded file is itself a .torrent file, which is then parsed.
        // Torrent tasks get no finish notification here.
        boolean isTorrent = (libTorrent.getInstance() != null && libTorrent.getInstance().IsTorrentFile(videoItem.getVideoFileSavedTo()) > 0);
        if (isTorrent) {
            postParseTorrent(videoItem.getVideoFileSavedTo());
        } else if (!videoItem.isTorrent()) {
            NotifyDownloadFinished(videoItem);
        }

        tryStartQueuedWaitingDownload();

        // The exit check runs last, after the queue has been refilled.
        if (mExitWhenComplete) {
            postCheckShutdownOnComplete();
        }
    }

    /**
     * An empty path is skipped. The scanner is created on first use.
     */
    private void scanDownloadedMedias(String mediaPath) {
        if (mediaPath.length() > 0) {
            if (mMediaScanner == null)
                mMediaScanner = new MediaScannerNotifier(this);
            mMediaScanner.queueScanPath(mediaPath);
        }
    }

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
                // A retry is scheduled only while downloads are allowed and the error count is
                // below mPrefMaxErrorRetry. Otherwise state 12 is final.
                if (mIsInDownloadState && downloadError < mPrefMaxErrorRetry) {
                    item.getVideoItem().setState(10);
                    // retry the failed download later
                    Bundle bundle = new Bundle();
                    Message msg = new Message();
                    msg.what = 12;
                    msg.setData(bundle);
                    // The interval is in seconds, so the default of 2 waits 2000 ms before message
                    // 12 arrives.
                    mThis.mMainHandler.sendMessageDelayed(msg, mPrefErrorRetryInterval * 1000);
                } else {
                    item.getVideoItem().setState(12);
                }

                break;
            }
        }

        tryStartQueuedWaitingDownload();
    }

    public int _QueueDownload(String url, String title, String extraInfo) {
        boolean isHttpUrl = MyUtils.isHttpURL(url);
        boolean isTorrentFile = false;
        if (!isHttpUrl) {
            boolean showDialog = (extraInfo == null);
            // A dialog is shown only when no target path was given. On success this reads the
            // fields filled in by onSyncParseTorrentReady.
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

                if (mSyncParseTorrent_fileNameList != null
                    && mSyncParseTorrent_fileNameList.length > 0) {
                    String fileName = mSyncParseTorrent_fileNameList[0];
                    // Only the first path segment is kept as the folder name, e.g.
                    // "Album/track1.mp3" gives "Album". A name starting with "/" is kept whole.
                    if (fileName.indexOf("/") > 0) {
                        fileName = fileName.substring(0, fileName.indexOf("/"));
                    }

                    if (!path.endsWith("/"))
                        path += "/";
                    path += fileName;
                }

                extraInfo = path;
            }

            // The parse result is cleared so the next parse cannot reuse this torrent's id or
            // title.
            mSyncParseTorrent_torrentId = null;
            mSyncParseTorrent_torrentTitle = null;
            mSyncParseTorrent_torrentDesc = null;
            mSyncParseTorrent_fileNameList = null;
            mSyncParseTorrent_fileSizeList = null;
        }

        if (isTorrentFile) {
            postThreadBackupTorrent2QueueTorrentDownload(url, hashId, title, null, extraInfo);
            return 0;
        } else {
            // The source link goes in as the sixth argument, which _QueueDownloadEx passes to
            // VideoItem as its URL. The target path goes in last, as downloadedPath.
            return _QueueDownloadEx(hashId, "", title, "", 0, url, null, 0, 0, 0, false, extraInfo);
        }
    }

    private int getActiveDownloading() {
        int count = 0;
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            if (mDownloadQueue.get(i).isDownloading()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Without a libtorrent instance this is 0.
     */
    private int getLibTorrentCacheDownloads() {
        if (libTorrent.getInstance() != null) {
            return libTorrent.getInstance().getTotalDownloads();
        }

        return 0;
    }

    /**
     * Only HTTP items are summed, and torrent items are excluded.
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

    private DownloadItem getFirstWaitingDownloadItem() {
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            if (mDownloadQueue.get(i).isWaiting4Download()) {
                return mDownloadQueue.get(i);
            }
        }
        return null;
    }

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
     * Retries left means a count below mPrefMaxErrorRetry: with 10, counts 0 to 9 qualify.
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

    private int _QueueDownloadEx(String hashId, String url, String title, String localLink, int downloadByWhichType,
                                 String extraInfo, int[] filePriorities,
                                 long videoSize, long loadedSize,
                                 int initState, boolean canResume, String downloadedPath) {
        // Duplicates are refused by hash id, using the same suffix match as getVideoItemById.
        VideoItem item = getVideoItemById(hashId);
        if (item != null) {
            Toast.makeText(mThis, getString(R.string.download_already_queued), Toast.LENGTH_SHORT).show();
            return -1;
        }

        // With no source link, no item is created. The call only nudges the queue and reports 0.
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
        if (!isHttpUrl) {
            // A magnet link is a torrent without any file check. Other non-HTTP links count as
            // torrents only if libtorrent recognises the file.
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

        // If canStartDownload fails, the item is never added to the queue or the database.
        if (!canStartDownload()) {
            item.setCustomPreState(0);
            return -1;
        }

        DownloadItemHttp downloadItem = null;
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
        // Report state mapping: initState 12 reports 8. A seeding item (16) reports 5 if a slot is
        // free, otherwise 0, and its own state is reset to 0.
        if (initState == 12) {
            reportState = 8;
        } else if (initState == 16) {
            reportState = (getActiveDownloading() < mPrefMaxActiveDownloading ? 5 : 0);
            item.setState(0);
        }

        // This is a fraction, not a percent: 25 of 100 bytes gives 0.25. A size of 0 gives 0
        // instead of NaN or Infinity.
        float loadedPercent = (videoSize > 0 ? (float) ((double) loadedSize / (double) videoSize) : 0);
        // While downloads are off, every new item is added paused and reported as 8.
        if (!mIsInDownloadState) {
            reportState = 8;
            downloadItem.forcePauseDownload();
        }

        reportDownloadProgress(item.getHashId(), item.getDisplayTitle(),
                reportState, item.getVideoSize(), 0, loadedPercent,
                0, 0, (isHttpUrl ? -1 : 0), (isHttpUrl ? -1 : 0), (float) 0,
                (isHttpUrl ? -1 : 0), (isHttpUrl ? -1 : 0), (float) 0, 0);

        tryStartQueuedWaitingDownload();

        return 0;

    }

    public int _CancelDownload(String hashId, int removeFiles) {
        boolean magnetSkipDelete = false;
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            DownloadItem item = mDownloadQueue.get(i);
            // An empty hashId matches every queued item.
            if ((hashId.length() == 0)
                || item.getVideoItem().getHashId().equals(hashId)) {
                magnetSkipDelete = false;
                if (item.getVideoItem().isTorrent() && libTorrent.getInstance() != null) {
                    if (libTorrent.getInstance().isTorrentInList(item.getVideoItem()))
                        magnetSkipDelete = true;
                }

                item.cancelDownload(removeFiles);
                // A torrent still in the libtorrent list keeps its files. Once removeFiles drops
                // to 0, it stays 0 for every item matched after it and for the database removal.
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
     * Static callback. It stores the parse result on the running instance for _QueueDownload to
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

        // Each torrent file is scanned under the parent folder of the saved path. The method
        // always returns 0.
        for (int colIndex = 0; colIndex < paths.length; colIndex++) {
            String subPath = path + paths[colIndex];
            postScanDownloadedMedias(subPath);
        }

        return 0;
    }

    /**
     * Only a torrent that is downloading or paused is forced to finish. The first match ends the
     * search.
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

    public int unloadDownloadList(String hashID) {
        for (int i = 0; i < mDownloadQueue.size(); i++) {
            DownloadItem item = mDownloadQueue.get(i);

            boolean isTorrent = item.getVideoItem().isTorrent();

            // An empty hashID selects every item.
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
     * Matches on a hash id suffix, not on equality, and returns the first hit in queue order.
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
     * Uses the same suffix match as getVideoItemById.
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

    public String _GetDownloadItemInfo(int positionInDownloadQueue, int infoType) {
        // Expects a non-negative position. Out-of-range positions and unknown info types give "".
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
     * True for any queued item with this exact id, whether active, waiting or paused.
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

    class DeleteFilesThread implements Runnable {
        String[] msPathArray = null;
        boolean mPrependDefaultFolder = false;

        public DeleteFilesThread(String[] _msPathArray, boolean _prependDefaultFolder) {
            msPathArray = _msPathArray;
            mPrependDefaultFolder = _prependDefaultFolder;
        }

        /**
         * Runs on its own thread so deletion does not block the caller. When the flag is set, each
         * path is taken relative to the default download folder.
         */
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

    class DeleteFolderThread implements Runnable {
        String mTopFolder = null;

        public DeleteFolderThread(Object topFolder) {
            mTopFolder = (String) topFolder;
        }

        public void run() {
            // A null or empty folder is ignored rather than passed to the recursive delete.
            if (mTopFolder == null || mTopFolder.length() == 0)
                return;

            MyUtils.DeleteRecursive(mTopFolder);
        }
    }
}
