package com.TorvoVio.DroiDownloader.ifies;

import java.util.ArrayList;

/**
 * The channel of a parsed RSS feed: its items in feed order.
 */
public class Channel {
	private ArrayList<Item> items = new ArrayList<Item>();

	public ArrayList<Item> getItems() {
		return items;
	}
}
