package com.TorvoVio.DroiDownloader;

import java.util.Comparator;

/**
 * Orders TorrentFile entries by part done, by total size, or, for any other sort key, by
 * lower-cased name. The reversed flag negates the ascending result.
 */
public class TorrentFilesComparator implements Comparator<TorrentFile> {
	TorrentFilesSortBy sortBy;
	boolean reversed;

	public TorrentFilesComparator(TorrentFilesSortBy sortby, boolean rev) {
		this.sortBy = sortby;
		reversed = rev;

	}

	@Override
	public int compare(TorrentFile obj1, TorrentFile obj2) {
		int ret = 1;
		if (!reversed) {
			switch (sortBy) {
			case PartDone:
				ret = Float.compare(obj1.getPartDone(), obj2.getPartDone());
				break;
			case TotalSize:
				ret = new Long(obj1.getTotalSize()).compareTo(new Long(obj2
						.getTotalSize()));
				break;
			default:
				ret = obj1.getName().toLowerCase()
						.compareTo(obj2.getName().toLowerCase());
				break;
			}
		} else {
			// Subtracting from zero flips the sign. For sizes 10 and 20, the ascending result is
			// -1 and this gives 1, so the larger file sorts first.
			int zero = 0;
			switch (sortBy) {
			case PartDone:
				ret = zero
						- Float.compare(obj1.getPartDone(), obj2.getPartDone());
				break;
			case TotalSize:
				ret = zero
						- new Long(obj1.getTotalSize()).compareTo(new Long(obj2
								.getTotalSize()));
				break;
			default:
				ret = zero - obj1.getName().toLowerCase()
						.compareTo(obj2.getName().toLowerCase());
				break;
			}
		}
		return ret;
	}

}
