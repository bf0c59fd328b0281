package com.TorvoVio.DroiDownloader;

/**
 * Sort keys of a torrent's file list; TorrentFilesComparator sorts Alphanumeric by name.
 */
public enum TorrentFilesSortBy {
	Alphanumeric, PartDone, TotalSize
}
