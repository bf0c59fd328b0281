package com.TorvoVio.DroiDownloader;

/**
 * One file of a torrent: its key (the file's index as text), the name shown, its path inside the
 * torrent, its size, the bytes done and its priority.
 */
public class TorrentFile {
	private String key;
	private String name;
	private String relativePath;
	private String fullPath;
	private long totalSize;
	private long done;
	private Priority priority;

	public TorrentFile(String key, String name, String relativePath, String fullPath,
			long totalSize, long done, Priority priority) {
		this.key = key;
		this.name = name;
		this.relativePath = relativePath;
		this.fullPath = fullPath;
		this.totalSize = totalSize;
		this.done = done;
		this.priority = priority;
	}

	public void updateValues(long done, int priorityCode) {
		this.done = done;
		this.priority = Priority.getPriority(priorityCode);
	}

	public void updatePriority(Priority priority) {
		this.priority = priority;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	/**
	 * The path relative to the torrent's save folder.
	 */
	public String getFullPath() {
		return fullPath;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public Priority getPriority() {
		return priority;
	}

	/**
	 * The part done as a fraction, 0 to 1; an empty file counts as done.
	 */
	public float getPartDone() {
		return totalSize > 0 ? (float) ((double) done / totalSize) : 1.0f;
	}

	public String getDownloadedAndTotalSizeText() {
		return MyUtils.fileSizeToString(done) + "/" + MyUtils.fileSizeToString(totalSize);
	}

	public String getProgressText() {
		return String.format("%.1f%%", getPartDone() * 100);
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof TorrentFile) && key.equals(((TorrentFile) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}
