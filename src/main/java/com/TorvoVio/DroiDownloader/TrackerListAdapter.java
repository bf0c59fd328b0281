/*
 * Binds Tracker items to TrackerListView rows, passing each row's selection flag along. It builds
 * a new row when no view is offered and rebinds a recycled one with the current tracker and
 * selection otherwise.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;

import java.util.List;

public class TrackerListAdapter extends SelectableArrayAdapter<Tracker>
{
    Context mContext;

    public TrackerListAdapter(Context context, List<Tracker> objects, OnSelectedChangedListenerEx listener)
    {
        super(context, objects, listener);
        mContext = context;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent, boolean isSelected) {
		Tracker tracker = (Tracker)getItem(position);
		
		// A recycled view is cast to TrackerListView and refilled, which requires it to be a row
		// this method created.
		if(convertView == null) {
			// New rows cache their drawing and, from API level 11, where setLayerType exists,
			// render on a hardware layer.
			TrackerListView trackerListView = new TrackerListView(getContext(), TrackerListAdapter.this, tracker, isSelected);
			trackerListView.setDrawingCacheEnabled(true);
            if(Build.VERSION.SDK_INT >= 11)
                trackerListView.setLayerType(TrackerListView.LAYER_TYPE_HARDWARE, null);
			return trackerListView;
		}
		else {
			((TrackerListView)convertView).setData(tracker, isSelected);
		}
		
		return convertView;
	}
}
