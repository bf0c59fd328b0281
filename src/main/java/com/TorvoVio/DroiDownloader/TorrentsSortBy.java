package com.TorvoVio.DroiDownloader;

/**
 * Sort keys of the task list; TorrentsComparator sorts any key without its own case by name.
 */
public enum TorrentsSortBy {
	Alphanumeric, Name, Status, DateAdded, DateDone, PartDone, DownloadSpeed, TotalSize, Ratio
}
