package com.TorvoVio.DroiDownloader.util;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a List the caller hands in. The item id is the item's position, so a
 * context menu's info.id can be used as an index.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {
	private Context mContext;
	private List<T> mItems;

	public ArrayAdapter(Context context, List<T> objects) {
		mContext = context;
		mItems = objects;
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Found with equals; -1 when the item is not listed.
	 */
	public int getPosition(T item) {
		return mItems.indexOf(item);
	}

	public void add(T item) {
		mItems.add(item);
		notifyDataSetChanged();
	}

	public void remove(T item) {
		mItems.remove(item);
		notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	/**
	 * The live list: callers may sort it and hand it back through replace.
	 */
	public List<T> getAllItems() {
		return mItems;
	}

	/**
	 * The adapter shows the given list from now on; it may be the one getAllItems returned.
	 */
	public void replace(List<T> items) {
		mItems = items;
		notifyDataSetChanged();
	}
}
