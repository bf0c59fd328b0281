package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans queued paths one at a time over a single MediaScannerConnection. The next path is sent
 * only after the previous one completes.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient
{
	private MediaScannerConnection mConnection;
    /**
     * Always null here, so the scanner infers each file's type from its extension.
     */
    private String mMimeType = null;
	private Context mContext;
	
	boolean mIsScanning = false;
	
	// List of paths to scan. Could contain directories.
	List<String> mScanQueue = new ArrayList<String>();

    public MediaScannerNotifier(Context context)
    {
        mContext = context;
	}

    public synchronized void queueScanPath(String path)
    {
    	// Enqueue the path and scan.
    	mScanQueue.add(path);
    	
    	// Start a new scan if one isn't already running.
    	if (mIsScanning == false)
    	{
    		// Set before connecting, so paths queued while a scan runs are only appended. The
    		// running chain then picks them up.
    		mIsScanning = true;
    		if (mConnection == null)
    			mConnection = new MediaScannerConnection(mContext, this);
    		
            mConnection.connect();
    	}
    }
    
    public synchronized void queueScanPathArray(String[] path)
    {
    	// Enqueue the paths and scan.
    	for (int i=0; i<path.length; ++i)
    	{
    		mScanQueue.add(path[i]);
    	}
    	
    	// Start a new scan if one isn't already running.
    	if (mIsScanning == false)
    	{
    		mIsScanning = true;
	    	if (mConnection == null)
				mConnection = new MediaScannerConnection(mContext, this);

	        mConnection.connect();
    	}
    }

    /**
     * Dequeue the first item and scan.
     * @return True if we Dequeued a path to scan.
     */
    private boolean scanNext()
    {
    	// Returns false when the queue is empty or no connection exists yet.
    	if ((mConnection != null) &&
			(mScanQueue.size() != 0))
    	{
    		String path = mScanQueue.remove(0);
    		mConnection.scanFile(path, mMimeType);
    		return true;
    	}
    	return false;
    }

    @Override
    public synchronized void onMediaScannerConnected()
    {
    	/* Scan the first item immediately and then schedule one
    	 * request at a time as we receive the scan response.
    	 */
    	if (!scanNext())
    	{
    		mConnection.disconnect();
    		mIsScanning = false;
    	}
	}

    @Override
    public synchronized void onScanCompleted(String path, Uri uri)
    {
        // An empty queue ends the chain. The same connection object is reused by the next connect.
        if (!scanNext())
        {
            mConnection.disconnect();
            mIsScanning = false;
        }
    }
}
