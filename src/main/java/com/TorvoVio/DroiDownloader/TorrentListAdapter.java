/*
 * Supplies TorrentListView rows to a SelectableArrayAdapter of Torrent and pushes adapter-wide
 * display state into each row: the highlighted torrent, matched with equals, and whether the
 * multi-select checkboxes show. getView builds or rebinds rows for the list. invaliateView
 * refreshes one shown row in place and takes its checked state from isItemChecked rather than a
 * parameter. The constructor hands the selection listener to the base adapter and keeps the
 * more-actions listener for every row it creates.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;

import java.util.List;

public class TorrentListAdapter extends SelectableArrayAdapter<Torrent> {
	private Torrent mHightLightTorrent = null;
	Context mContext;
	private boolean mShowMultiSelect = false;

	public TorrentListAdapter(Context context, List<Torrent> objects,
			TorrentListView.OnTorrentItemClickedListener listener,
			SelectableArrayAdapter.OnSelectedChangedListenerEx onSelectListener) {
		super(context, objects, onSelectListener);
		mContext = context;
		clickedListener = listener;
	}

	/**
	 * Rows pick up the new value only when they are next built or rebound through getView or
	 * invaliateView.
	 */
	public void setShowMultiSelect(boolean flag) {
		mShowMultiSelect = flag;
	}

	public boolean getShowMultiSelect() {
		return mShowMultiSelect;
	}

	private TorrentListView.OnTorrentItemClickedListener clickedListener;

	public void setHighLightTorrent(Torrent torrent) {
		mHightLightTorrent = torrent;
	}

	public Torrent getHighLightTorrent() {
		return mHightLightTorrent;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			boolean checked) {
		View row_view = convertView;
		if (row_view == null) {
			Torrent item = getItem(position);
			row_view = (TorrentListView) new TorrentListView(getContext(),
					this, item, true, clickedListener, checked);

			if (mHightLightTorrent != null) {
				if (item.equals(mHightLightTorrent)) {
					((TorrentListView) row_view).setHightLight(true);
				} else {
					((TorrentListView) row_view).setHightLight(false);
				}
			} else {
				((TorrentListView) row_view).setHightLight(false);
			}
			((TorrentListView) row_view).setShowMultiSelect(mShowMultiSelect);

			row_view.setDrawingCacheEnabled(true);
			if (Build.VERSION.SDK_INT >= 11) {
				row_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			return row_view;
		} else {
			// A recycled row that is not VISIBLE is returned unchanged, without being rebound to
			// this position.
			if (((TorrentListView) row_view).getVisibility() == View.VISIBLE) {
				Torrent item = getItem(position);

				if (mHightLightTorrent != null) {
					if (item.equals(mHightLightTorrent)) {
						((TorrentListView) row_view).setHightLight(true);
					} else {
						((TorrentListView) row_view).setHightLight(false);
					}
				} else {
					((TorrentListView) row_view).setHightLight(false);
				}
				((TorrentListView) row_view).setShowMultiSelect(mShowMultiSelect);
				((TorrentListView) row_view).setData(item,true,checked);
			}
		}
		return row_view;
	}

	/**
	 * v must be the TorrentListView currently showing position pos; its checked state is read back
	 * from the adapter's selection.
	 */
	public void invaliateView(int pos, View v) {
		Torrent item = getItem(pos);
		TorrentListView child = (TorrentListView) v;
		if (mHightLightTorrent != null) {
			if (item.equals(mHightLightTorrent)) {
				child.setHightLight(true);
			} else {
				child.setHightLight(false);
			}
		} else {
			child.setHightLight(false);
		}
		child.setShowMultiSelect(mShowMultiSelect);
		child.setData(item, true, isItemChecked(item));
	}

}
