/*
 * Holds a flat list of torrent file paths with their sizes and one check state per file, and
 * presents them as a directory tree seen from a current directory, mCurrent. enterDirectroy and
 * upperDir move mCurrent; listFiles returns the direct children under it; getSelectStatus,
 * selectFile and isDirectory take names relative to it. These calls must therefore use the same
 * mCurrent that produced the listing. Directories are not stored but inferred from '/'-separated
 * path prefixes.
 */
package com.TorvoVio.DroiDownloader;

import java.util.Vector;

class TorrentFilesTree {
	private String mCurrent = "";
	String[] mFiles = null;
	long[] mFileSizes = null;

	int[] mCheckStatus = null;

	static final int CHECK_CHECKED = 1;
	static final int CHECK_PARTTIAL_CHECKED = 2;
	static final int CHECK_UNCHECKED = 3;

	private String TAG = "TorrentFilesTree";

	public TorrentFilesTree(String[] paths, long[] sizes) {
		this.mFiles = paths;
		mFileSizes = sizes;

		// There is one slot per path, at the same index as in mFiles and mFileSizes. Slots start
		// at 0, which is none of the CHECK_ constants, until an init method fills them.
		mCheckStatus = new int[mFiles.length];
	}

	public int[] getSelectStatusList() {
		return mCheckStatus;
	}

	/**
	 * For a directory, scans every file under the prefix and returns partial as soon as it has
	 * seen both a checked and an unchecked file. Otherwise it returns checked if any file was
	 * checked, and unchecked if none was or no file matched. For example, a/x checked with a/y
	 * unchecked gives partial.
	 */
	public int getSelectStatus(String path, boolean isDir) {
		if (mCurrent.length() != 0) {
			path = mCurrent + "/" + path;
		}
		if (isDir) {
			// The trailing slash makes "a" match "a/x" but not "ab/x".
			path = path + "/";
			int status = CHECK_UNCHECKED;
			boolean unchecked = false;
			for (int i = 0; i < mFiles.length; i++) {
				if (mFiles[i].startsWith(path)) {
					if (mCheckStatus[i] == CHECK_UNCHECKED) {
						unchecked = true;
					}
					if (mCheckStatus[i] == CHECK_CHECKED) {
						status = CHECK_CHECKED;
					}
					if ((status == CHECK_CHECKED) && unchecked) {
						return CHECK_PARTTIAL_CHECKED;
					}
				}
			}
			return status;
		} else {
			for (int i = 0; i < mFiles.length; i++) {
				if (mFiles[i].equals(path)) {
					return mCheckStatus[i];
				}
			}
		}
		// A file path that is not in the list reports unchecked.
		return CHECK_UNCHECKED;
	}

	public void enterDirectroy(String path) {
		if (mCurrent.length() == 0) {
			mCurrent = path;
		} else {
			mCurrent = mCurrent + "/" + path;
		}
	}

	public String getCurrentDirectroy() {
		return mCurrent;
	}

	/**
	 * Drops the last segment, so "a/b" becomes "a" and "a" becomes "". Returns false at the root,
	 * where there is nothing to go up to.
	 */
	public boolean upperDir() {
		if (mCurrent.length() == 0) {
			return false;
		}
		if (mCurrent.contains("/")) {
			mCurrent = mCurrent.substring(0, mCurrent.lastIndexOf("/"));
		} else {
			mCurrent = "";
		}
		return true;
	}

	public int getSelectedNumber() {
		int num = 0;
		for (int i = 0; i < mCheckStatus.length; i++) {
			if (mCheckStatus[i] == CHECK_CHECKED) {
				num++;
			}
		}
		return num;
	}

	public long getSelectedFilesSize() {
		long num = 0;
		for (int i = 0; i < mCheckStatus.length; i++) {
			if (mCheckStatus[i] == CHECK_CHECKED) {
				num += mFileSizes[i];
			}
		}
		return num;
	}

	public int getTotalNumber() {
		int num = mCheckStatus.length;
		return num;
	}

	public long getTotalFilesSize() {
		long num = 0;
		for (int i = 0; i < mCheckStatus.length; i++) {
			num += mFileSizes[i];
		}
		return num;
	}

	/**
	 * exts is a comma-separated list of extensions to leave unchecked, and every other file is
	 * checked. Wrapping both sides in commas matches whole tokens: with "txt,nfo", "x.nfo" finds
	 * ",nfo," and stays unchecked, but "x.tx" does not match. Files with no dot or ending in a dot
	 * are checked, and matching is case-sensitive.
	 */
	public void initAutoSelectFiles(String exts) {
		boolean check = true;
		for (int i = 0; i < mFiles.length; i++) {
			check = true;
			if (exts.length() > 0) {
				String file = mFiles[i];
				int pos = file.lastIndexOf(".");
				if (pos >= 0 && pos < (file.length() - 1)) {
					file = file.substring(pos + 1, file.length());
					if (("," + exts + ",").contains("," + file + ",")) {
						check = false;
					}
				}
			}
			if (check) {
				mCheckStatus[i] = CHECK_CHECKED;
			} else {
				mCheckStatus[i] = CHECK_UNCHECKED;
			}
		}
	}

	/**
	 * Does nothing when indexes is null or its length differs from the file list. Otherwise a
	 * positive value checks the file at that index, and zero or less unchecks it.
	 */
	public void initSelectFiles(int indexes[]) {
		if (indexes == null) {
			return;
		}
		if (indexes.length != mFiles.length) {
			return;
		}
		for (int i = 0; i < mFiles.length; i++) {
			if (indexes[i] > 0) {
				mCheckStatus[i] = CHECK_CHECKED;
			} else {
				mCheckStatus[i] = CHECK_UNCHECKED;
			}
		}
	}

	/**
	 * select is stored as given. A directory applies it to every file under its prefix; a file
	 * applies it to the first exact match only.
	 */
	public void selectFile(String path, int select, boolean isDir) {
		if (mCurrent.length() != 0) {
			path = mCurrent + "/" + path;
		}
		if (isDir) {
			path = path + "/";
		}
		if (isDir) {
			for (int i = 0; i < mFiles.length; i++) {
				if (mFiles[i].startsWith(path)) {
					mCheckStatus[i] = select;
				}
			}
		} else {
			for (int i = 0; i < mFiles.length; i++) {
				if (mFiles[i].equals(path)) {
					mCheckStatus[i] = select;
					break;
				}
			}
		}
	}

	/**
	 * Each path under mCurrent is cut to its first segment, so "a/b/c" and "a/b/d" under "a" both
	 * yield "b", listed once. The order follows first occurrence in mFiles.
	 */
	public Vector<String> listFiles() {
		Vector<String> files = new Vector<String>();
		for (int i = 0; i < mFiles.length; i++) {
			if ((mCurrent.length() == 0)
					|| mFiles[i].startsWith(mCurrent + "/")) {
				String s = "";
				if (mCurrent.length() == 0) {
					s = mFiles[i];
				} else {
					s = mFiles[i].substring(mCurrent.length() + 1,
							mFiles[i].length());
				}
				if (s.contains("/")) {
					s = s.substring(0, s.indexOf("/"));
				}
				if (!files.contains(s)) {
					files.add(s);
				}
			}
		}
		return files;
	}

	/**
	 * Appends to the vectors passed in without clearing them, adding each name and its size
	 * together so the two stay index-aligned.
	 */
	public void listFiles(Vector<String> files, Vector<Long> fileSizes) {
		for (int i = 0; i < mFiles.length; i++) {
			if ((mCurrent.length() == 0) || mFiles[i].startsWith(mCurrent + "/")) {
				String curFile = "";
				long fileSize = -1;
				if (mCurrent.length() == 0) {
					curFile = mFiles[i];
				} else {
					curFile = mFiles[i].substring(mCurrent.length() + 1,
							mFiles[i].length());
				}
				// entries below a sub directory are listed as that directory, size -1
				if (curFile.contains("/")) {
					curFile = curFile.substring(0, curFile.indexOf("/"));
					fileSize = -1;
				} else {
					fileSize = mFileSizes[i];
				}
				if (!files.contains(curFile)) {
					files.add(curFile);
					fileSizes.add(fileSize);
				}
			}
		}
	}

	/**
	 * A relative name counts as a directory when at least one file lies below it plus "/".
	 */
	public boolean isDirectory(String path) {
		if (mCurrent.length() != 0) {
			path = mCurrent + "/" + path;
		}
		for (int i = 0; i < mFiles.length; i++) {
			if (mFiles[i].startsWith(path + "/") && mFiles[i].length() > path.length()) {
				return true;
			}
		}
		return false;
	}
}
