/*
 * A list row that inflates the peer_row layout once and fills its title, health, rate and status
 * text views from a Peer. The adapter calls setData again to reuse the row for another peer.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PeerListView extends LinearLayout
{
    private ViewHolder views;
    private Peer mPeer;

    public PeerListView(Context c, Peer peer)
    {
        super(c);
        LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no root, so the layout is added as a plain child of this LinearLayout.
        View v = vi.inflate(R.layout.peer_row, null);
        addView(v);
        setData(peer);
    }
     
    /**
     * The text views are looked up only on the first call. Later calls reuse the cached references
     * and only reset the text, which is what makes row recycling cheap.
     */
    public void setData(Peer peer)
    {
        // Cache the view layouts.
        if (this.views == null)
        {
            views = new ViewHolder();
            this.views.nameView = (TextView)this.findViewById(R.id.peer_title);
            this.views.heathView = (TextView)this.findViewById(R.id.peer_health_status);
            this.views.rateView = (TextView)this.findViewById(R.id.peer_rate);
            this.views.statusView = (TextView)this.findViewById(R.id.peer_status);
        }
            
        // Update the view with the new item data.
        this.views.nameView.setText(peer.getTitleText(this.getResources()));
        // All four texts come from the peer's own formatters, using this view's resources.
        this.views.heathView.setText(peer.getHeathText(this.getResources()));
        this.views.rateView.setText(peer.getRateText(this.getResources()));
        this.views.statusView.setText(peer.getStatusText(this.getResources()));
    }

    // Holds the text views of the row so they are looked up only once.
    private static class ViewHolder
    {
        TextView nameView;
        TextView heathView;
        TextView rateView;
        TextView statusView;
    }
}
