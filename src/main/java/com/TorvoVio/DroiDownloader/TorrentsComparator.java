/*
 * Orders torrents in a list by one chosen key, with a flag that flips the direction. compare
 * branches on the flag first and then on the key, so each key has its own forward rule and its own
 * reversed rule. Status and fraction done fall back to the downloaded date when their primary
 * values tie. Under the forward rule several keys put the largest value first, so the direction
 * for a key has to be read from that key's own case.
 */
package com.TorvoVio.DroiDownloader;

import java.util.Comparator;

public class TorrentsComparator implements Comparator<Torrent>
{
    boolean reversed;
    TorrentsSortBy sortBy;

    public TorrentsComparator(TorrentsSortBy by, boolean desc)
    {
        sortBy = by;
        reversed = desc;
    }

    /**
     * The first argument is named rhs and the second lhs; a negative result puts rhs first. Any
     * key without its own case uses the name rule through the default label.
     */
    @Override
    public int compare(Torrent rhs, Torrent lhs)
    {
        int cmp = 0;
        int retval = 0;
        
        if(!reversed) {
	        switch(sortBy) {
	            case Name:
	            default:
	            	retval =  (rhs.getName().toLowerCase().compareTo(lhs.getName().toLowerCase()));
	                break;
	            case Status: 
	            	// Negated, so the higher status code sorts first, e.g. Paused (8) before
	            	// Downloading (3).
	            	cmp = -rhs.getStatusCode().compareStatusCodeTo(lhs.getStatusCode());
	            	if(cmp == 0) { 
		            	//secondary sort by downloaded date
		                try {
		                	// If this date comparison throws NullPointerException, the pair is
		                	// treated as equal instead of aborting the sort.
		                	retval = rhs.getDownloadedDate().compareTo(lhs.getDownloadedDate());
		                }
		                catch(NullPointerException e) {
		                	retval = 0;
		                }
	            	}
	            	else
	            		retval = cmp;
	                break;
	            case DateAdded:
	            	retval =  (rhs.getDateAdded().compareTo(lhs.getDateAdded()));
	                break;
	            case DateDone:
	            	retval =  (rhs.getDateDone().compareTo(lhs.getDateDone()));
	                break;
	            case PartDone:
	            	// The operands are swapped, so the torrent with the larger fraction done comes
	            	// first.
	            	cmp = (new Float(lhs.getPartDone())).compareTo(new Float(rhs.getPartDone()));
	            	if(cmp == 0) {
		            	//secondary sort by downloaded date
		                try {
		                	retval = rhs.getDownloadedDate().compareTo(lhs.getDownloadedDate());
		                }
		                catch(NullPointerException e) {
		                	retval = 0;
		                }
	            	}
	            	else
	            		retval = cmp;
	                break;
	            case DownloadSpeed:
	            	// cmp is still 0 here, so this negates the comparison: rates 100 and 50 give 0
	            	// - 1 = -1, which puts the faster torrent first.
	            	retval = cmp - ((Integer)rhs.getRateDownload()).compareTo(lhs.getRateDownload());
	                break;
	            case TotalSize:
	            	// The same negation as the speed case, so the larger total size sorts first.
	            	retval = cmp - ((Long)rhs.getTotalSize()).compareTo(lhs.getTotalSize());
	                break;
	            case Ratio:
	            	retval = ((Double)rhs.getRatio()).compareTo(lhs.getRatio());
	                break;
	        }
        }
        else {
	        switch(sortBy) {
	            case Name:
	            default:
	            	// Negated name comparison, still case-insensitive, so names run from Z to A.
	            	retval =  -(rhs.getName().toLowerCase().compareTo(lhs.getName().toLowerCase()));
	                break;
	            case Status:
	            	// Not negated in this branch, so lower status codes come first.
	            	cmp = rhs.getStatusCode().compareStatusCodeTo(lhs.getStatusCode());
	            	if(cmp == 0) { 
		            	//secondary sort by downloaded date
		                try {
		                	retval = rhs.getDownloadedDate().compareTo(lhs.getDownloadedDate());
		                }
		                catch(NullPointerException e) {
		                	retval = 0;
		                }
	            	}
	            	else
	            		retval = cmp;
	                break;
	            case DateAdded:
	            	// cmp is 0 here, so this puts the later date added first.
	            	retval = cmp - (rhs.getDateAdded().compareTo(lhs.getDateAdded()));
	                break;
	            case DateDone:
	            	retval = cmp - (rhs.getDateDone().compareTo(lhs.getDateDone()));
	                break;
	            case PartDone:
	            	// Operands in their plain order, so the smaller fraction done comes first.
	            	cmp = (new Float(rhs.getPartDone())).compareTo(new Float(lhs.getPartDone()));
	            	if(cmp == 0) {
		            	//secondary sort by downloaded date
		                try {
		                	retval = rhs.getDownloadedDate().compareTo(lhs.getDownloadedDate());
		                }
		                catch(NullPointerException e) {
		                	retval = 0;
		                }
	            	}
	            	else
	            		retval = cmp;
	                break;
	            case DownloadSpeed:
	            	// Plain comparison, so slower download rates come first.
	            	retval = ((Integer)rhs.getRateDownload()).compareTo(lhs.getRateDownload());
	                break;
	            case TotalSize:
	            	retval = ((Long)rhs.getTotalSize()).compareTo(lhs.getTotalSize());
	                break;
	            case Ratio:
	            	retval = cmp - ((Double)rhs.getRatio()).compareTo(lhs.getRatio());
	                break;
	        }
        }

        return retval;
    }
}
