/*
 * Holds one peer of a torrent: fixed identity fields (torrent id, index, IP, country, client) and
 * changing statistics that updateValues refreshes. Builds the title, health, rate and status
 * strings shown in a peer row. The type and status bit masks are decoded against the static flag
 * constants. Peers sort by IP string and pass through a Parcel whose write and read orders must
 * match.
 */
package com.TorvoVio.DroiDownloader;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

public final class Peer implements Parcelable, Comparable<Peer>
{
	/** The flag indicates that libtorrent is interested in pieces from this peer. */
	private static int interesting = 0x1;
	private static int remote_choked = 0x8;
	private static int remote_interested = 0x4;
	private static int local_connection = 0x20;
	
	private static int choked = 0x2;
	
	private static int supports_extensions = 0x10;
	
	/**
	 * Tracker through incoming are tested only against type; connecting and the two encryption
	 * flags only against status. Some values repeat across groups (tracker and interesting are
	 * both 0x1), so a bit's meaning depends on which mask it is tested against.
	 */
	private static int tracker = 0x1;
	private static int dht = 0x2;
	private static int pex = 0x4;
	private static int lsd = 0x8;
	private static int resume_data = 0x10;														// peer was added from fast resume-data
	private static int incoming = 0x20;	
	private static int handshake = 0x40;	// are we in the handshake process?
	private static int connecting = 0x80;	// are we currently connecting?
	private static int queued = 0x100;
	private static int on_parole = 0x200;
	private static int seed = 0x400;
	private static int optimistic_unchoke = 0x800;
	private static int snubbed = 0x1000;
	private static int upload_only = 0x2000;
	private static int rc4_encrypted = 0x100000;
	private static int plaintext_encrypted = 0x200000;

	private String torrentId;
	private int peerIndex;
	private String peerIP;
	private int type;
	private int status;
	private String country;
	private int dlrate;
	private int uprate;
	private long totalDownloaded;
	private long totalUploaded;
	private int progress;
	private String client;

	public Peer(String torrentId, int peerIndex, String peerIP, String country, int dlrate, int uprate, long totalDownloaded, long totalUploaded, int progress, String client, int type, int status)
	{
		this.torrentId = torrentId;
		this.peerIndex = peerIndex;
		this.peerIP = peerIP;
		this.country = country;
		this.dlrate = dlrate;
		this.uprate = uprate;
		this.totalDownloaded = totalDownloaded;
		this.totalUploaded = totalUploaded;
		this.progress = progress;
		this.client = client;
		this.type = type;
		this.status = status;
	}

	/**
	 * Leaves torrentId, peerIndex, peerIP, country, client and type untouched.
	 */
	public void updateValues(int dl_rate, int ul_rate, long downloaded, long uploaded, int progress, int status)
	{
		this.dlrate = dl_rate;
		this.uprate = ul_rate;
		this.totalDownloaded = downloaded;
		this.totalUploaded = uploaded;
		this.progress = progress;
		this.status = status;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. totalDownloaded, totalUploaded
	 * and progress are not in the parcel, so a copy made here holds 0 for them.
	 */
	private Peer(Parcel in)
	{
		this.torrentId = in.readString();
		this.peerIndex = in.readInt();
		this.peerIP = in.readString();
		this.country = in.readString();
		this.dlrate = in.readInt();
		this.uprate = in.readInt();
		this.client = in.readString();
		this.type = in.readInt();
		this.status = in.readInt();
	}

	public String getTorrentId()
	{
		return this.torrentId;
	}
	
	public int getPeerIndex()
	{
		return this.peerIndex;
	}
	
	public String getPeerIP()
	{
		return this.peerIP;
	}
	
	public String getCountry()
	{
		return this.country;
	}
	
	public int getDlRate()
	{
		return this.dlrate;
	}

	public int getUpRate()
	{
		return this.uprate;
	}

	public long getDownloaded()
	{
		return this.totalDownloaded;
	}
	
	public long getUploaded()
	{
		return this.totalUploaded;
	}

	/**
	 * Scales the raw value down by a million; for example, progress 3000000 gives 3.
	 */
	public int getProgress()
	{
		return this.progress / 1000000;
	}

	public String getClient()
	{
		return client;
	}
	
	public int getType()
	{
		return this.type;
	}
	
	public int getStatus()
	{
		return this.status;
	}
	
	
	/**
	 * Fills the health string resource with the formatted downloaded and uploaded sizes and
	 * progress / 10000; for example, progress 750000 shows as 75.
	 */
	public String getHeathText(Resources rs)
	{
		return rs.getString(R.string.status_peer_health,
		MyUtils.fileSizeToString(this.totalDownloaded),
		MyUtils.fileSizeToString(this.totalUploaded),
		Integer.toString(this.progress / 10000) );
	}
	
	/**
	 * Produces the down-rate text, then a space, then the up-rate text, each with the per-second
	 * suffix appended to the size.
	 */
	public String getRateText(Resources rs)
	{
		// Format the current statistics.
		String rateText =
			rs.getString(R.string.status_speed_down,
				 MyUtils.fileSizeToString(this.getDlRate()) +
				 rs.getString(R.string.status_persecond)) + " ";
			
		rateText +=
			rs.getString(R.string.status_speed_up,
				MyUtils.fileSizeToString(this.getUpRate()) +
				rs.getString(R.string.status_persecond));
		return rateText;
	}
	
	public String getTitleText(Resources rs)
	{
		String peerText = this.getPeerIP() + " " + this.getClient();
		//show an abbreviated version on phones
		
		if (DroiDownloader.mFinalUiLayout != 1 && !DroiDownloader.mIsLandscape)
		{
			int truncate = peerText.indexOf(":");
			peerText = peerText.substring(0,truncate);
		}
		
		return peerText;
	}
	
	/**
	 * Example: type 0x5 (tracker and pex) with status 0x100080 (connecting and RC4) gives
	 * "Tracker;PEX;Connecting;RC4 Encrypt;". With no flags set, the result is empty.
	 */
	public String getStatusText(Resources rs)
	{
		String statustext = "";
			if ((type & tracker) == tracker)
			{
				statustext += "Tracker;";
			}
			if ((type & dht) == dht)
			{
				statustext += "DHT;";
			}
			if ((type & pex) == pex)
			{
				statustext += "PEX;";
			}
			if ((type & lsd) == lsd)
			{
				statustext += "LSD;";
			}
			if ((type & resume_data) == resume_data)
			{
				statustext += "Resume;";
			}
			if ((type & incoming) == incoming)
			{
				statustext += "Incoming;";
			}
			
			if ((status & connecting) == connecting)
			{
				statustext += "Connecting;";
			}
			
			if ((status & rc4_encrypted) == rc4_encrypted)
			{
				statustext += "RC4 Encrypt;";
			}
			if ((status & plaintext_encrypted) == plaintext_encrypted)
			{
				statustext += "Plain Encrypt;";
			}
		return statustext;
	}
	
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
			sb.append("peerIP " + this.peerIP);
			sb.append(" Type:" + this.type);
			sb.append(" Status:" + this.status);
		return sb.toString();
	}

	@Override
	public int compareTo(Peer comparePeer) 
	{
	    return this.peerIP.compareTo(comparePeer.getPeerIP());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Any change to this order must be mirrored in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int pflags)
	{
		dest.writeString(this.torrentId);
		dest.writeInt(this.peerIndex);
		dest.writeString(this.peerIP);
		dest.writeString(this.country);
		dest.writeInt(this.dlrate);
		dest.writeInt(this.uprate);
		dest.writeString(this.client);
		dest.writeInt(this.type);
		dest.writeInt(this.status);
	}
	
	public static final Creator<Peer> CREATOR = new Creator<Peer>()
	{
		@Override
		public Peer createFromParcel(Parcel in)
		{
			return new Peer(in);
		}

		@Override
		public Peer[] newArray(int size)
		{
			return new Peer[size];
		}
	};
}
