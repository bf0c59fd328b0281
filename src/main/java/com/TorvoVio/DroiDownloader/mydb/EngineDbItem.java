/*
 * Serializable holder for one engine entry: a key, a name, a search link, the _isRss int, and
 * seven strings named for the torrent, title, web link, size, magnet, seeders and leechers
 * elements. Every field is public and mutable. The constructor copies its arguments in order, with
 * no checks or defaults.
 */
package com.TorvoVio.DroiDownloader.mydb;

import java.io.Serializable;

public class EngineDbItem implements Serializable {
	/**
	 * A fixed serial version lets serialized instances still be read after class changes that
	 * would otherwise alter the computed one.
	 */
	private static final long serialVersionUID = 1L;
	public String _key, _name, _searchLink;
	public int _isRss;
	public String _torrentElement, _titleElement, _webLinkElement, _sizeElement, _magnetElement;
	public String _seedersElement, _leechersElement;

	public EngineDbItem(String key, String name, String searchLink, int isRss, String torrentElement,
			String titleElement, String webLinkElement, String sizeElement, String magnetElement,
			String seedersElement, String leechersElement) {
		this._key = key;
		this._name = name;
		this._searchLink = searchLink;
		this._isRss = isRss;
		this._torrentElement = torrentElement;
		this._titleElement = titleElement;
		this._webLinkElement = webLinkElement;
		this._sizeElement = sizeElement;
		this._magnetElement = magnetElement;
		this._seedersElement = seedersElement;
		this._leechersElement = leechersElement;
	}
}
