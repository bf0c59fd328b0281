package com.TorvoVio.DroiDownloader.ifies;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One item of an RSS feed. Items compare by publication date, an item without one being the
 * oldest, so Collections.reverseOrder() puts the newest first.
 */
public class Item implements Comparable<Item>, Parcelable {
	private String title = "";
	private String link = null;
	private String guid = null;
	private String enclosureUrl = null;
	private Date pubDate = null;

	public Item() {
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getEnclosureUrl() {
		return enclosureUrl;
	}

	public void setEnclosureUrl(String url) {
		enclosureUrl = url;
	}

	public void setPubDate(Date date) {
		pubDate = date;
	}

	/**
	 * The link that identifies the item (a feed's lastNew holds it) and leads to its details: the
	 * item's link, else its guid, else its enclosure.
	 */
	public String getTheLink() {
		if (link != null && link.length() > 0) {
			return link;
		}
		if (guid != null && guid.length() > 0) {
			return guid;
		}
		return enclosureUrl;
	}

	@Override
	public int compareTo(Item another) {
		long mine = (pubDate == null) ? Long.MIN_VALUE : pubDate.getTime();
		long other = (another.pubDate == null) ? Long.MIN_VALUE : another.pubDate.getTime();
		return (mine < other) ? -1 : ((mine == other) ? 0 : 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(link);
		dest.writeString(guid);
		dest.writeString(enclosureUrl);
		dest.writeLong((pubDate == null) ? Long.MIN_VALUE : pubDate.getTime());
	}

	public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
		public Item createFromParcel(Parcel in) {
			Item item = new Item();
			item.title = in.readString();
			item.link = in.readString();
			item.guid = in.readString();
			item.enclosureUrl = in.readString();
			long date = in.readLong();
			item.pubDate = (date == Long.MIN_VALUE) ? null : new Date(date);
			return item;
		}

		public Item[] newArray(int size) {
			return new Item[size];
		}
	};
}
