/*
 * Value object for one result, passed between components as a Parcelable. writeToParcel and the
 * private Parcel constructor must handle the same fields in the same order: the four strings, then
 * the date as a long, then the two counts. Changing one side without the other scrambles the
 * fields that are read back.
 */
package com.TorvoVio.DroiDownloader.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One search (or RSS) result: title, torrent link, details page, size text, date added and the
 * seeders and leechers counts (negative when unknown).
 */
public class SearchResult implements Parcelable {
	private String title;
	private String torrentUrl;
	private String detailsUrl;
	private String size;
	private Date addedDate;
	private int seeds;
	private int leechers;

	public SearchResult(String title, String torrentUrl, String detailsUrl, String size,
			Date addedDate, int seeds, int leechers) {
		this.title = title;
		this.torrentUrl = torrentUrl;
		this.detailsUrl = detailsUrl;
		this.size = size;
		this.addedDate = addedDate;
		this.seeds = seeds;
		this.leechers = leechers;
	}

	public String getTitle() {
		return title;
	}

	public String getTorrentUrl() {
		return torrentUrl;
	}

	public String getDetailsUrl() {
		return detailsUrl;
	}

	public String getSize() {
		return size;
	}

	public Date getAddedDate() {
		return addedDate;
	}

	public int getSeeds() {
		return seeds;
	}

	public int getLeechers() {
		return leechers;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(torrentUrl);
		out.writeString(detailsUrl);
		out.writeString(size);
		// A null date is written as -1, and the reading constructor turns -1 back into null.
		out.writeLong(addedDate == null ? -1 : addedDate.getTime());
		out.writeInt(seeds);
		out.writeInt(leechers);
	}

	private SearchResult(Parcel in) {
		title = in.readString();
		torrentUrl = in.readString();
		detailsUrl = in.readString();
		size = in.readString();
		long added = in.readLong();
		addedDate = added == -1 ? null : new Date(added);
		seeds = in.readInt();
		leechers = in.readInt();
	}

	/**
	 * Parcelable requires this field: the system uses CREATOR to rebuild single instances and
	 * arrays from a Parcel.
	 */
	public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
		public SearchResult createFromParcel(Parcel in) {
			return new SearchResult(in);
		}

		public SearchResult[] newArray(int size) {
			return new SearchResult[size];
		}
	};
}
