package com.TorvoVio.DroiDownloader.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter whose items can be selected (checked). Rows get the item's selection state in
 * getView; a listener hears of changes with the item's position.
 */
public abstract class SelectableArrayAdapter<T> extends ArrayAdapter<T> {
	private List<T> mSelected = new ArrayList<T>();
	private OnSelectedChangedListenerEx mListener = null;

	public interface OnSelectedChangedListenerEx {
		void onSelectedResultsChangedEx(int position, boolean selected);
	}

	public SelectableArrayAdapter(Context context, List<T> objects) {
		super(context, objects);
	}

	public SelectableArrayAdapter(Context context, List<T> objects, OnSelectedChangedListenerEx listener) {
		super(context, objects);
		mListener = listener;
	}

	public abstract View getView(int position, View convertView, ViewGroup parent, boolean isSelected);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, isItemChecked(getItem(position)));
	}

	/**
	 * Checks or unchecks an item from code and redraws the rows; the listener hears of it only
	 * when notifyListener is set.
	 */
	public void checkItem(T item, boolean checked, boolean notifyListener) {
		setChecked(item, checked);
		if (notifyListener && mListener != null) {
			mListener.onSelectedResultsChangedEx(getPosition(item), checked);
		}
		notifyDataSetChanged();
	}

	/**
	 * A row's check box changed: the state is kept and the listener told; the row already shows it.
	 */
	public void itemChecked(T item, boolean checked) {
		setChecked(item, checked);
		if (mListener != null) {
			mListener.onSelectedResultsChangedEx(getPosition(item), checked);
		}
	}

	public boolean isItemChecked(T item) {
		return mSelected.contains(item);
	}

	public void clearSelection() {
		mSelected.clear();
		notifyDataSetChanged();
	}

	/**
	 * The selected items still listed, in list order.
	 */
	public List<T> getSelected() {
		List<T> selected = new ArrayList<T>();
		for (T item : getAllItems()) {
			if (mSelected.contains(item)) {
				selected.add(item);
			}
		}
		return selected;
	}

	@Override
	public void remove(T item) {
		mSelected.remove(item);
		super.remove(item);
	}

	@Override
	public void clear() {
		mSelected.clear();
		super.clear();
	}

	private void setChecked(T item, boolean checked) {
		if (!checked) {
			mSelected.remove(item);
		} else if (!mSelected.contains(item)) {
			mSelected.add(item);
		}
	}
}
