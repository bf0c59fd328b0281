/*
 * Shows one tracker as a list row by inflating the tracker_row layout into itself and filling the
 * title, type and status texts from the Tracker's text helpers. The constructor and later rebinds
 * from the adapter go through the same setData path. Child views are found once and kept in a
 * holder so repeated binds skip the lookups.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TrackerListView extends LinearLayout
{
    private Tracker mTracker = null;
    private TrackerListAdapter mAdapter = null;
    private static String TAG = "TrackerListView";
    private ViewHolder views;
    /**
     * While false, setData sets the selection background on every bind.
     */
    private boolean mult_select_mode = false;

    public TrackerListView(Context context, TrackerListAdapter adapter, Tracker tracker, boolean isSelected)
    {
        super(context);
        mTracker = tracker;
        mAdapter = adapter;

        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The inflated row is added as this view's only child, so the findViewById calls in
        // setData search inside it.
        View tracker_row = li.inflate(R.layout.tracker_row, null);
        addView(tracker_row);
        setData(tracker, isSelected);
    }

    public void setData(Tracker tracker, boolean isSelected)
    {
        // The lookups happen only on the first call; later calls reuse the held views.
        if(views == null) {
            views = new ViewHolder();

            views.row_layout = (RelativeLayout) this.findViewById(R.id.tracker_row_layout);
            views.nameView = (TextView) this.findViewById(R.id.tracker_title);
            views.typeView = (TextView) this.findViewById(R.id.tracker_type);
            views.statusView = (TextView) this.findViewById(R.id.tracker_status);
        }

        views.nameView.setText(tracker.getTitleText(getResources()));
        views.typeView.setText(tracker.getTypeText(getResources()));
        views.statusView.setText(tracker.getStatusText(getResources()));

        // Both branches set a background, because a reused row would otherwise keep the previous
        // tracker's highlight.
        if(!mult_select_mode) {
            if(isSelected)
                views.row_layout.setBackgroundResource(R.drawable.list_item_highlight);
            else
                views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    /**
     * Caches the row's child views between binds.
     */
    private static class ViewHolder
    {
        RelativeLayout row_layout;
        TextView nameView;
        TextView typeView;
        TextView statusView;
    }
}
