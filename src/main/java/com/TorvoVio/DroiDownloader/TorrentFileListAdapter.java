/*
 * Supplies TorrentFileListView rows to a SelectableArrayAdapter of TorrentFile and passes each row
 * the listener for its more-actions button. A new row is built only when no view is offered for
 * reuse; otherwise the offered view, cast to TorrentFileListView, is rebound to the item at that
 * position with the given checked state.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;

import java.util.List;

public class TorrentFileListAdapter extends SelectableArrayAdapter<TorrentFile> {
	private TorrentFileListView.OnTorrentFileClickedListener mFileClickedlistener = null;

	public TorrentFileListAdapter(Context context, List<TorrentFile> objects,
			TorrentFileListView.OnTorrentFileClickedListener fileClickedlistener) {
		super(context, objects);
		mFileClickedlistener = fileClickedlistener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent,
			boolean checked) {
		View row_view = convertView;
		if (row_view == null) {
			TorrentFile item = getItem(position);
			row_view = (TorrentFileListView) new TorrentFileListView(
					getContext(), this, item, checked, mFileClickedlistener);
			row_view.setDrawingCacheEnabled(true);
			// setLayerType is only available from API level 11, so older devices keep just the
			// drawing cache.
			if (Build.VERSION.SDK_INT >= 11) {
				row_view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			return row_view;
		} else {
			TorrentFile item = getItem(position);
			TorrentFileListView child = (TorrentFileListView) row_view;
			child.setData(item, checked);
		}
		return row_view;
	}
}
