package com.TorvoVio.DroiDownloader;

import java.io.File;

/**
 * Base type for one download tied to a VideoItem. Subclasses implement control and status, and may
 * override the no-op event hooks below.
 */
abstract public class DownloadItem
{
	VideoItem				videoItem;
	
	/**
	 * The error count is changed only by setDownloadErrorCount and incDownloadError. Nothing here
	 * resets it automatically.
	 */
	protected int 			mRetryCount = 0;	
	
	abstract public int startDownload();
	abstract public int getDownloadSpeed();
	abstract public int getTimeRemaining();
	abstract public int getFileSize();
	abstract public boolean isWaiting4Download();
	abstract public boolean isDownloading();
	abstract public void pauseDownload();
	abstract public void resumeDownload();
	abstract public void forcePauseDownload();
	abstract public boolean isPaused();
	abstract public boolean isForcePaused();
	abstract public void cancelDownload(int reason);

	abstract public boolean isSeeding();

	
    /*
     * Download event hooks; they do nothing unless overridden.
     */
    void downloadStarted()
    {	
    }
     

    void workStarted()
    {
    }


    void workFinished()
    {
    }
   
    void downloadPaused(File f)
    {
    	
    }
    
    void downloadResumed()
    {
    	
    }
    
    void downloadFinished(File f)
    {
    	
    }

    
    void downloadCanceled()
    {
    	
    }
    
    void downloadError(int error)
    {
    	
    }
    
    
    /**
     * Sets the number of download errors.
     * @param	error - number of errors. Incremental count is provided by 'incDownloadError'.
     */
    public void setDownloadErrorCount(int error)
    {
    	mRetryCount = error;
    }

    
    /**
     * Gets the number of download errors.
     * 
     * @return	current number of download errors.
     */	
    public int getDownloadErrorCount()
    {
    	return mRetryCount;
    }
    
    
    /**
     * Increments the error count.
     * @return	current number of download errors.
     */	
    public int incDownloadError()
    {
    	// Pre-increment returns the new value, so a count of 2 returns 3.
    	return ++mRetryCount;
    }

    
    /**
     * Gets the associated video item for this download.
     */	
    public VideoItem getVideoItem()
    {
    	return this.videoItem;
    }
    
    
    /**
     * Generic event hook; does nothing unless overridden.
     */
    void downloadEvent(int event, int id)
   	{
   	}
}
