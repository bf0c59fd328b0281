/*
 * Turns a list of Peer objects into rows. It builds a new PeerListView when the list has no view
 * to recycle, and otherwise rebinds the recycled view to the peer at that position.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.DroiDownloader.util.ArrayAdapter;

import java.util.List;

public class PeerListAdapter extends ArrayAdapter<Peer>
{
    public PeerListAdapter(Context context, List<Peer> items)
    {
        super(context, items);
        mContext = context;
    }

    Context mContext = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // New rows get a drawing cache and, from API 11, a hardware layer.
        if (convertView == null)
        {
            Peer item = this.getItem(position);
            PeerListView peerList = new PeerListView(getContext(), item);

            // Cache the drawing of this view.
            peerList.setDrawingCacheEnabled(true);
            // Use a hardware layer on 3.0+.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                peerList.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            return peerList;
        }
        else
        {
            // The cast holds because every view this adapter returns is a PeerListView.
            Peer item = this.getItem(position);
            ((PeerListView) convertView).setData(item);
            return convertView;
        }
    }
}
