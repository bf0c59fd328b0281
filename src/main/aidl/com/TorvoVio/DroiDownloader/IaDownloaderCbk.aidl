package com.TorvoVio.DroiDownloader;

import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;

/**
 * Callbacks from DroiDownloaderService to a bound screen.
 */
interface IaDownloaderCbk {
	void onDownloadProcess(String id, String url, String name, String savedTo, int state, long totalSize,
			long uploaded, float progress, int downRate, int upRate, int totalPeers, int connectedPeers,
			float ratio, int totalSeeds, int connectedSeeds, float availability, int previewMode);
	void onUpdateDownloadProcessFinished();
	void onDownloadFinished(String id, String url, String name, long size, String savePath, String saveDate,
			boolean isHttp);
	void onDownloadError(String id, String title, boolean isHttp);
	void onDownloadPausedOnConditions(int paused, String reason);
	void onParseTorrentReady(String path, String id, String name, String desc, in String[] names,
			in long[] sizes);
	void onTorrentFilesProcess(String id, String name, int index, long size, long downloaded, int priority);
	void onTorrentFilesProcessEx(String id, in String[] names, in int[] indexes, in long[] sizes,
			in long[] downloaded, in int[] priorities);
	void onShutdownBusy();
	void onTorrentPeersStatus(String id, int index, String ip, String country, int dlRate, int ulRate,
			String client, int type, int status);
	void onTorrentPeersStatusEx(String id, in int[] indexes, in String[] ips, in String[] countries,
			in int[] dlRates, in int[] ulRates, in long[] downloaded, in long[] uploaded, in int[] progress,
			in String[] clients, in int[] types, in int[] statuses);
	void onReportTorrentInfo(String path, String id, String title, long totalSize, int pieceLength,
			int numPieces, String creator, String createDate, String comment, in String[] fileNames,
			in long[] fileSizes, in String[] trackers, in int[] tiers);
	void onTorrentTrackerStatus(String id, String url, int index, int type, int status, int tier,
			long nextAnnounce);
	void onTorrentTrackerStatusEx(String id, in String[] urls, in int[] indexes, in int[] types,
			in int[] statuses, in int[] tiers, in long[] nextAnnounces);
	void onTorrentPiecesStatus(String id, int completed, int total, int piecesPerPart, in byte[] pieces);
	void onAlert(long time, int category, String id, String message);
	void onReportRssFeedSettings(in List<RssFeedSettings> settings);
	void onMagnetLinkReady(String magnetLink, String subject, String text);
	void onLoadIpFilterProgress(int percent, int count);
}
