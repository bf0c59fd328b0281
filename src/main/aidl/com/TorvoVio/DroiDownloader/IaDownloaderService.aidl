package com.TorvoVio.DroiDownloader;

import com.TorvoVio.DroiDownloader.IaDownloaderCbk;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;

/**
 * The calls a screen makes on the bound DroiDownloaderService.
 */
interface IaDownloaderService {
	void registerCallback(IaDownloaderCbk cbk);
	void unregisterCallback(IaDownloaderCbk cbk);
	int QueueDownload(String url, String title, String savePath);
	int CancelDownload(String torrentId, int cancelMode);
	void reloadPreferences();
	void loadHistory();
	void shutdown();
	int parseTorrent(String torrentFile);
	int queueTorrentDownload(String torrentPath, String torrentId, String torrentName, in int[] priorityList,
			String savePath);
	int pauseTorrent(String torrentId);
	int resumeTorrent(String torrentId);
	int setDetailsTorrent(String torrentId, String detailsUrl);
	int updateFilePriority(String torrentId, int fileIndex, int priority);
	int updateFilePriorityEx(String torrentId, in int[] priorities);
	int updateTrackers(String torrentId, in String[] trackerUrls, in int[] trackerTiers, int option1,
			int option2);
	int reportAllRssSettings();
	int saveRssFeedSetting(in RssFeedSettings settings);
	int removeRssSetting(String feedKey);
	int forceTorrentRecheck(String torrentId);
	int shareTorrentMagnetLink(String torrentId);
	int IsTorrentFile(String filePath);
	int reAnnounceTorrent(String torrentId);
	int preparePlayNow(String magicFlag, String torrentId);
	int stopPlayNow();
	int enablePreviewMode(String torrentId, int fileIndex);
	int disablePreviewMode(String torrentId);
	int ReportTorrentInfo(String torrentId, int option1, int option2);
}
