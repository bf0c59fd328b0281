/*
 * Holds one tracker entry of a torrent: its URL, tier, a bit set for where the tracker came from,
 * a bit set for its state, and a countdown value, which it turns into display strings. Instances
 * pass between Android components as Parcelables, with writeToParcel and the private Parcel
 * constructor mirroring each other field by field. updateValues and updateUrl refresh an existing
 * entry in place, and compareTo orders trackers by URL.
 */
package com.TorvoVio.DroiDownloader;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

public final class Tracker implements Parcelable, Comparable<Tracker>
{
	/**
	 * Bit flags tested against the type field; several may be set at once.
	 */
	private static int source_torrent	 		= 1 << 0;
	private static int source_client			= 1 << 1;
	private static int source_magnet_link 		= 1 << 2;
	private static int source_tex 				= 1 << 3;
	private static int source_DHT 				= 1 << 4;
	
	/**
	 * Bit flags tested against the status field; they reuse the bit positions of the source flags
	 * but apply to a different field.
	 */
	private static int status_verified 			= 1 << 0;
	private static int status_updating 			= 1 << 1;
	private static int status_start_sent 		= 1 << 2;
	private static int status_complete_sent 	= 1 << 3;
	
	private static int status_send_stats 		= 1 << 4;
	private static int status_is_current_tracker= 1 << 5;
	private static int status_not_working 		= 1 << 6;
	
	// Properties
	private String torrentId;
	private int trackerIndex; 
	private String trackerUrl;
	private int tier;
	private int type;
	private int status;
	/**
	 * Read by getStatusText as a count of seconds; -2 displays as "..." and any other negative
	 * value shows no time.
	 */
	private long next;
	
    public static final Parcelable.Creator<Tracker> CREATOR
	    = new Parcelable.Creator<Tracker>() {
			public Tracker createFromParcel(Parcel in) {
			  return new Tracker(in);
			}
			
			public Tracker[] newArray(int size) {
			  return new Tracker[size];
			}
	};
	
    public Tracker(String torrent_id, int tracker_index, String tracker_url, int tier_number, int types, int status_bits, long next_in)
    {
    	torrentId = torrent_id;
    	trackerIndex = tracker_index;
    	trackerUrl = tracker_url;
    	tier = tier_number;
    	type = types;
    	status = status_bits;
    	next = next_in;
    }
    
    @Override
    public int describeContents() 
    {
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the Parcel constructor exactly, because Parcel values
        // are read back by position.
        out.writeString(torrentId);
        out.writeInt(trackerIndex);
        out.writeString(trackerUrl);
        out.writeInt(tier);
        out.writeInt(type);
        out.writeInt(status);
        out.writeLong(next);
    }
    
    
    private Tracker(Parcel in) {
    	torrentId = in.readString();
    	trackerIndex = in.readInt();
    	trackerUrl = in.readString();
    	tier = in.readInt();
    	type = in.readInt();
    	status = in.readInt();
    	next = in.readLong();
    }
    
    // Getters
    public String getTorrentId()
    {
		return torrentId;
	}

	public int getTrackerIndex()
	{
		return trackerIndex;
	}

	public String getTrackerUrl()
	{
		return trackerUrl;
	}
	public int getTier()
	{
		return tier;
	}
    
    // Setters
	public void updateValues(int tier_number, int types, int status_bits, long next_in)
    {
    	tier = tier_number;
    	type = types;
    	status = status_bits;
    	next = next_in;
    }
	
	public void updateUrl(String url)
	{
		trackerUrl = url;
	}
	
	// Helpers
	public String getTitleText(Resources res)
	{
		return getTrackerUrl();
	}
	
	/**
	 * Lists the tier and then each source flag that is set, in a fixed order; e.g. tier 1 with
	 * type 17 (torrent and DHT bits) gives "Tier 1 Torrent DHT " with a trailing space.
	 */
	public String getTypeText(Resources res)
	{
		String retStr = "";
		retStr += "Tier " + getTier() + " ";
		
		if((type & source_torrent) == source_torrent)
			retStr += "Torrent ";
		if((type & source_client) == source_client)
			retStr += "Client ";
		if((type & source_magnet_link) == source_magnet_link)
			retStr += "Magnet ";
		if((type & source_tex) == source_tex)
			retStr += "TEX ";
		if((type & source_DHT) == source_DHT)
			retStr += "DHT ";
	
		return retStr;
	}
	/**
	 * Adds Active and Verified prefixes, then at most one of Updating, "..." or a countdown, and
	 * finally may replace the whole text with Error.
	 */
	public String getStatusText(Resources res)
	{
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		String retStr = "";
		
		if((status & status_is_current_tracker) == status_is_current_tracker)
			retStr += "Active ";
		if((status & status_verified) == status_verified)
			retStr += "Verified ";
	
		// Parse status
		if((status & status_updating) == status_updating)
			retStr += "Updating ";
		else if(next == -2)
			retStr += "...";
		else if(next >= 0) {
			// Splits the seconds into hours, minutes and seconds: 3725 gives 1 hour with 125 left,
			// then 2 minutes with 5 left, shown as "01:02:05"; %02d only pads, so 100 or more
			// hours prints every digit.
			long remaining = next;
			if(remaining >= 3600) {
				hours = (int)(remaining / 3600);
				remaining -= (hours * 3600);
			}
			
			if(remaining >= 60) {
				minutes = (int)(remaining / 60);
				remaining -= (minutes * 60);
			}
			
			seconds = (int)remaining;

			retStr += String.format("%02d:%02d:%02d", hours, minutes, seconds);
		}
		
		// Error replaces the text only when nothing was written or only "..." was; an Active or
		// Verified prefix, or a countdown, keeps it from appearing.
		if(((status & status_not_working) == status_not_working) && (retStr.length() == 0 || retStr.equals("..."))) {
			retStr = "Error";
		}

		return retStr;
	}

	@Override
	public int compareTo(Tracker another) 
	{
		// Case-sensitive string order; this tracker's URL must not be null.
		return trackerUrl.compareTo(another.getTrackerUrl());
	}

}
