/*
 * Models torrent states as an enum whose integer codes line up with the libtorrent state constants
 * declared below, and converts raw state codes from two sources into it. getStatus looks codes up
 * in a map built once when the class loads, and mapLibTorrentCode translates libtorrent states
 * through an explicit switch. mapHttpDownloadStateCode folds a smaller set of HTTP download states
 * into the same enum. compareStatusCodeTo orders two states by their numeric codes, which the
 * torrent comparator uses for its status sort.
 */
package com.TorvoVio.DroiDownloader;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TorrentStatus
{
    /**
     * Each constant's code equals the libtorrent constant of the same meaning, so for codes 0 to 8
     * getStatus and mapLibTorrentCode return the same constant.
     */
    Queued(0), CheckingFiles(1), DownloadingMetaData(2), Downloading(3), Finished(4), Seeding(5), Allocating(6), CheckingResumeData(7), Paused(8);

    public static final int libtorrent_queued_for_checking = 0;
    public static final int libtorrent_checking_files = 1;
    public static final int libtorrent_downloading_metadata = 2;
    public static final int libtorrent_downloading = 3;
    public static final int libtorrent_finished = 4;
    public static final int libtorrent_seeding = 5;
    public static final int libtorrent_allocating = 6;
    public static final int libtorrent_checking_resume_data = 7;
    public static final int libtorrent_paused = 8;

    /**
     * Filled by the static block below; enum constants are created before that block runs, so
     * every constant is present once the class has loaded.
     */
    private static final Map<Integer,TorrentStatus> lookup = new HashMap<Integer, TorrentStatus>();

    private static String TAG	= "TorrentStatus";

    static {
        for(TorrentStatus s : EnumSet.allOf(TorrentStatus.class))
            lookup.put(s.getCode(), s);
    }

    private int code;

    private TorrentStatus(int code) {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Returns null for a code with no matching constant, such as 9 or -1, because that is what
     * HashMap.get gives for a missing key.
     */
    public static TorrentStatus getStatus(int code)
    {
        return lookup.get(code);
    }

    /**
     * Any state code outside 0 to 8 falls through the switch and yields Queued rather than null.
     */
    public static TorrentStatus mapLibTorrentCode(int stateCode)
    {
        TorrentStatus status = TorrentStatus.Queued;
        switch(stateCode) {
            case libtorrent_queued_for_checking:
                status = TorrentStatus.Queued;
                break;
            case libtorrent_checking_files:
                status = TorrentStatus.CheckingFiles;
                break;
            case libtorrent_downloading_metadata:
                status = TorrentStatus.DownloadingMetaData;
                break;
            case libtorrent_downloading:
                status = TorrentStatus.Downloading;
                break;
            case libtorrent_finished:
                status = TorrentStatus.Finished;
                break;
            case libtorrent_seeding:
                status = TorrentStatus.Seeding;
                break;
            case libtorrent_allocating:
                status = TorrentStatus.Allocating;
                break;
            case libtorrent_checking_resume_data:
                status = TorrentStatus.CheckingResumeData;
                break;
            case libtorrent_paused:
                status = TorrentStatus.Paused;
                break;
        }

        return status;
    }

    /**
     * Only codes 3 and 4 are recognised, mapping to Downloading and Seeding; every other value,
     * including 0, yields Queued.
     */
    public static TorrentStatus mapHttpDownloadStateCode(int stateCode)
    {
        TorrentStatus status = TorrentStatus.Queued;

        switch(stateCode) {
            case 3:
                status = TorrentStatus.Downloading;
                break;
            case 4:
                status = TorrentStatus.Seeding;
                break;
        }

        return status;
    }

    /**
     * Negative when this code is lower, e.g. Downloading (3) against Paused (8), and zero only for
     * the same constant.
     */
    public int compareStatusCodeTo(TorrentStatus other)
    {
        return (new Integer(getCode())).compareTo(new Integer(other.getCode()));
    }
}
