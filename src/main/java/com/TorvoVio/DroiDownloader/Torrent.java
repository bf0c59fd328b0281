/*
 * Holds the last reported state of one download task. The constructor sets its identity and first
 * values. Each progress report then goes through updateValues, which replaces the live counters
 * and recomputes the ETA, and the finish callback goes through updateValuesOnFinished. The status
 * drives the can* checks that decide which actions apply. Equality and hashing use only uniqueId,
 * so a task keeps its identity while its other values change. writeToParcel and the Parcel
 * constructor must move the same fields in the same order for a Torrent to cross a Parcel intact.
 */
package com.TorvoVio.DroiDownloader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One task (torrent or HTTP download) as the service reports it through onDownloadProcess:
 * (id, url, name, savePath, state, totalSize, uploaded, progress, downRate, upRate, totalPeers,
 * connectPeers, ratio, totalSeeders, connectSeeders, availability, isPreviewMode). A task whose
 * url is an http(s) link is an HTTP download, as the service decides it.
 */
public class Torrent implements Parcelable {
	private long id;
	private String uniqueId;
	private String url;
	private String name;
	private TorrentStatus statusCode;
	private String locationDir;
	private int rateDownload;
	private int rateUpload;
	private int peersGettingFromUs;
	private int peersSendingToUs;
	private int peersConnected;
	private int peersKnown;
	/**
	 * -1 means unknown; otherwise it is the bytes left divided by the download rate, as set by the
	 * constructor or updateValues.
	 */
	private int eta;
	private long downloadedEver;
	private long uploadedEver;
	private long totalSize;
	private float partDone;
	private float available;
	private String label;
	private Date dateAdded;
	private Date dateDone;
	private String downloadedDate;
	private float ratio;
	private int seedersKnown;
	private int seedersConnected;
	/**
	 * Kept as the int from the report; any non-zero value means preview mode.
	 */
	private int previewMode;
	/**
	 * The public constructor leaves this at 0; only incErrorRetry raises it, and the Parcel
	 * carries it across.
	 */
	private int errorRetry;

	/**
	 * previewMode, errorRetry, dateDone and downloadedDate are not arguments, so a new task starts
	 * with 0 and null for them until a report or the finish callback fills them.
	 */
	public Torrent(long id, String uniqueId, String url, String name, TorrentStatus statusCode,
			String locationDir, int rateDownload, int rateUpload, int peersGettingFromUs,
			int peersSendingToUs, int peersConnected, int peersKnown, int eta, long downloadedEver,
			long uploadedEver, long totalSize, float partDone, float available, String label,
			Date dateAdded, float ratio, int seedersKnown, int seedersConnected) {
		this.id = id;
		this.uniqueId = uniqueId;
		this.url = url;
		this.name = name;
		this.statusCode = statusCode;
		this.locationDir = locationDir;
		this.rateDownload = rateDownload;
		this.rateUpload = rateUpload;
		this.peersGettingFromUs = peersGettingFromUs;
		this.peersSendingToUs = peersSendingToUs;
		this.peersConnected = peersConnected;
		this.peersKnown = peersKnown;
		this.eta = eta;
		this.downloadedEver = downloadedEver;
		this.uploadedEver = uploadedEver;
		this.totalSize = totalSize;
		this.partDone = partDone;
		this.available = available;
		this.label = label;
		this.dateAdded = dateAdded;
		this.ratio = ratio;
		this.seedersKnown = seedersKnown;
		this.seedersConnected = seedersConnected;
	}

	/**
	 * The values of one onDownloadProcess report, in the service's meaning. The ETA is worked out
	 * from what is left and the download rate; -1 (unknown) when nothing is coming in.
	 */
	public void updateValues(TorrentStatus statusCode, int rateDownload, int rateUpload,
			int peersGettingFromUs, int peersSendingToUs, int peersConnected, int peersKnown,
			long downloadedEver, long uploadedEver, long totalSize, float partDone, float ratio,
			int seedersKnown, int seedersConnected, int previewMode) {
		this.statusCode = statusCode;
		this.rateDownload = rateDownload;
		this.rateUpload = rateUpload;
		this.peersGettingFromUs = peersGettingFromUs;
		this.peersSendingToUs = peersSendingToUs;
		this.peersConnected = peersConnected;
		this.peersKnown = peersKnown;
		this.downloadedEver = downloadedEver;
		this.uploadedEver = uploadedEver;
		this.totalSize = totalSize;
		this.partDone = partDone;
		this.ratio = ratio;
		this.seedersKnown = seedersKnown;
		this.seedersConnected = seedersConnected;
		this.previewMode = previewMode;
		// The guard keeps the division off a zero or negative rate and off a task with nothing
		// left. Long division truncates, so 600 bytes left at a rate of 70 gives 8, and at 50
		// gives 12.
		this.eta = (rateDownload > 0 && totalSize > downloadedEver)
				? (int) ((totalSize - downloadedEver) / rateDownload) : -1;
	}

	/**
	 * onDownloadFinished: the folder the task was saved to and the date and time it was saved.
	 */
	public void updateValuesOnFinished(String savePath, String downloadedDate) {
		this.locationDir = savePath;
		this.downloadedDate = downloadedDate;
		// The finish time comes from the device clock at this call, while downloadedDate keeps the
		// service's own text.
		this.dateDone = new Date();
	}

	public void updateTitle(String name) {
		this.name = name;
	}

	public String getUniqueID() {
		return uniqueId;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getLabelName() {
		return label;
	}

	public String getLocationDir() {
		return locationDir;
	}

	public TorrentStatus getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(TorrentStatus statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isHttp() {
		return MyUtils.isHttpURL(url);
	}

	/**
	 * A finished task is history: the service no longer runs it, and it can only be downloaded
	 * again.
	 */
	public boolean isActive() {
		// Every status other than Finished counts, Paused included, so a paused task can still be
		// stopped or previewed.
		return statusCode != TorrentStatus.Finished;
	}

	public boolean canPause() {
		return isActive() && statusCode != TorrentStatus.Paused;
	}

	public boolean canResume() {
		// Only Paused qualifies, which also leaves out Finished.
		return statusCode == TorrentStatus.Paused;
	}

	public boolean canStop() {
		return isActive();
	}

	public boolean canRedownload() {
		return !isActive();
	}

	/**
	 * Preview applies to torrent tasks only; an http(s) url rules it out even while the task is
	 * active.
	 */
	public boolean canPreview() {
		return !isHttp() && isActive();
	}

	public boolean isPreviewMode() {
		return previewMode != 0;
	}

	public int getRateDownload() {
		return rateDownload;
	}

	public int getRateUpload() {
		return rateUpload;
	}

	public int getPeersConnected() {
		return peersConnected;
	}

	public int getPeersKnown() {
		return peersKnown;
	}

	public int getSeedersConnected() {
		return seedersConnected;
	}

	public int getSeedersKnown() {
		return seedersKnown;
	}

	public int getEta() {
		return eta;
	}

	public long getDownloadedEver() {
		return downloadedEver;
	}

	public long getUploadedEver() {
		return uploadedEver;
	}

	public long getTotalSize() {
		return totalSize;
	}

	/**
	 * The part done as a fraction, 0 to 1.
	 */
	public float getDownloadedPercentage() {
		return partDone;
	}

	public float getPartDone() {
		return partDone;
	}

	public float getAvailability() {
		return available;
	}

	public double getRatio() {
		return ratio;
	}

	public int getErrorRetry() {
		return errorRetry;
	}

	public void incErrorRetry() {
		errorRetry++;
	}

	/**
	 * The date and time the task was saved, as the service gives it; null until it finished.
	 */
	public String getDownloadedDate() {
		return downloadedDate;
	}

	public Date getDateAdded() {
		return dateAdded;
	}

	public Date getDateDone() {
		return dateDone;
	}

	/**
	 * Two Torrent objects are the same task when their unique ids are equal.
	 */
	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false without a dereference.
		if (!(o instanceof Torrent)) {
			return false;
		}
		String other = ((Torrent) o).uniqueId;
		// Two tasks whose ids are both null compare equal.
		return uniqueId == null ? other == null : uniqueId.equals(other);
	}

	@Override
	public int hashCode() {
		// Mirrors equals, so a null id hashes to 0 and equal ids give equal hashes, as HashMap and
		// HashSet need.
		return uniqueId == null ? 0 : uniqueId.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(uniqueId);
		out.writeString(url);
		out.writeString(name);
		// The status travels as its int code, and TorrentStatus.getStatus turns it back when the
		// Parcel is read.
		out.writeInt(statusCode.getCode());
		out.writeString(locationDir);
		out.writeInt(rateDownload);
		out.writeInt(rateUpload);
		out.writeInt(peersGettingFromUs);
		out.writeInt(peersSendingToUs);
		out.writeInt(peersConnected);
		out.writeInt(peersKnown);
		out.writeInt(eta);
		out.writeLong(downloadedEver);
		out.writeLong(uploadedEver);
		out.writeLong(totalSize);
		out.writeFloat(partDone);
		out.writeFloat(available);
		out.writeString(label);
		// -1 marks a missing date, and the reader maps -1 back to null.
		out.writeLong(dateAdded == null ? -1 : dateAdded.getTime());
		out.writeLong(dateDone == null ? -1 : dateDone.getTime());
		out.writeString(downloadedDate);
		out.writeFloat(ratio);
		out.writeInt(seedersKnown);
		out.writeInt(seedersConnected);
		out.writeInt(previewMode);
		// Any field added to the class must be written here and read at the same position in the
		// Parcel constructor, or every later read takes the wrong bytes.
		out.writeInt(errorRetry);
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	private Torrent(Parcel in) {
		id = in.readLong();
		uniqueId = in.readString();
		url = in.readString();
		name = in.readString();
		statusCode = TorrentStatus.getStatus(in.readInt());
		locationDir = in.readString();
		rateDownload = in.readInt();
		rateUpload = in.readInt();
		peersGettingFromUs = in.readInt();
		peersSendingToUs = in.readInt();
		peersConnected = in.readInt();
		peersKnown = in.readInt();
		eta = in.readInt();
		downloadedEver = in.readLong();
		uploadedEver = in.readLong();
		totalSize = in.readLong();
		partDone = in.readFloat();
		available = in.readFloat();
		label = in.readString();
		long added = in.readLong();
		dateAdded = added == -1 ? null : new Date(added);
		long done = in.readLong();
		dateDone = done == -1 ? null : new Date(done);
		downloadedDate = in.readString();
		ratio = in.readFloat();
		seedersKnown = in.readInt();
		seedersConnected = in.readInt();
		previewMode = in.readInt();
		errorRetry = in.readInt();
	}

	/**
	 * Android's Parcelable machinery looks up this static field by name to rebuild Torrent objects
	 * and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Torrent> CREATOR = new Parcelable.Creator<Torrent>() {
		public Torrent createFromParcel(Parcel in) {
			return new Torrent(in);
		}

		public Torrent[] newArray(int size) {
			return new Torrent[size];
		}
	};
}
