/*
 * Holds one search engine's settings: key, name, search link, RSS flag and the several ...Element
 * strings, plus a fetch status used for display. It can be built empty, from a stored
 * EngineDbItem, or from a Parcel. It writes itself to a Parcel so it can pass between Android
 * components.
 */
package com.TorvoVio.DroiDownloader.search;

import android.os.Parcel;
import android.os.Parcelable;

import com.TorvoVio.DroiDownloader.mydb.EngineDbItem;

public final class SearchEngine implements Parcelable {
	
	/**
	 * Strings default to empty, so an engine made with the no-argument constructor has no null
	 * fields.
	 */
	public String _key = "",_name="",_searchLink="";
	public int _isRss = 0;
	public String _titleElement="",_webLinkElement="",_torrentElement="",_sizeElement="",_magnetElement=""
    ,_seedersElement="",_leechersElement="";
	public final static int STATUS_FETCHING = 1;
	public final static int STATUS_FETCHED = 2;
	public final static int STATUS_FETCH_ERROR = 3;
	/**
	 * Neither parceled nor copied from EngineDbItem, so an engine built either way starts as
	 * STATUS_FETCHED.
	 */
	private int currentStatus = STATUS_FETCHED;
	
	public SearchEngine()
	{
		
	}
	
	/**
	 * The engine as stored, ready to search with.
	 */
	public SearchEngine(EngineDbItem engine)
	{
		_key = engine._key;
		_name = engine._name;
		_isRss = engine._isRss;
		_searchLink = engine._searchLink;
		_sizeElement = engine._sizeElement;
		_torrentElement = engine._torrentElement;
		_titleElement = engine._titleElement;
		_leechersElement = engine._leechersElement;
		_seedersElement = engine._seedersElement;
		_magnetElement = engine._magnetElement;
		_webLinkElement = engine._webLinkElement;
	}
	
	public int getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(int currentStatus) {
		this.currentStatus = currentStatus;
	}
	
	
	public final static Parcelable.Creator<SearchEngine> CREATOR = new Parcelable.Creator<SearchEngine>() {
		public SearchEngine createFromParcel(Parcel in) {
			return new SearchEngine(in);
		}
	
		public SearchEngine[] newArray(int size) {
			return new SearchEngine[size];
		}
	};

	/**
	 * Reads in exactly the order writeToParcel writes: key, name, search link, RSS flag, then the
	 * seven element strings. Changing one side without the other shifts every later field.
	 */
	private SearchEngine(Parcel in) {
		_key = in.readString();
		_name = in.readString();
		_searchLink = in.readString();
		_isRss = in.readInt();
		_titleElement = in.readString();
		_webLinkElement = in.readString();
		_torrentElement = in.readString();
		_sizeElement = in.readString();
		_magnetElement = in.readString();
		_seedersElement = in.readString();
		_leechersElement = in.readString();
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}
	
	@Override
	public void writeToParcel (Parcel out, int flags) {
		out.writeString(_key);
		out.writeString(_name);
		out.writeString(_searchLink);
		out.writeInt(_isRss);
		out.writeString(_titleElement);
	     out.writeString(_webLinkElement);
	     out.writeString(_torrentElement);
	     out.writeString(_sizeElement);
	     out.writeString(_magnetElement);
	     out.writeString(_seedersElement);
	     out.writeString(_leechersElement);
	}
}
