/*
 * Tracks one download: an HTTP file fetched on a worker thread, or a torrent or magnet link handed
 * to libTorrent. startDownload sets the item to connecting and starts the thread. The thread
 * either streams the file through a reused Http instance or waits for libTorrent and adds the
 * torrent, then reports the outcome to DroiDownloaderService. The pause, force-pause and cancel
 * methods stop a running HTTP transfer through Http.cancel() and a torrent through libTorrent.
 * They share the pause flags with the thread, so an interrupted transfer is recorded as paused
 * rather than failed.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;

public class DownloadItemHttp extends DownloadItem
{
	private final String TAG = "DownloadItemHttp";
	/**
	 * Created on the first HTTP start and reused for later restarts; pause and cancel stop a
	 * running transfer through its cancel().
	 */
	Http mHttp = null;
	Context mContext = null;
	Thread mThread = null;
	/**
	 * These two flags are set before a cancel so that the worker, when download returns nonzero,
	 * records paused (12) instead of failed (10); startDownload clears both.
	 */
	boolean mUserPaused = false;
	boolean mForcePaused = false;	
	
	// http Constructor
	public DownloadItemHttp(Context appContext, VideoItem video)
	{
		mContext = appContext;
		videoItem = video;
	}
	
	@Override
	public boolean isSeeding()
	{
		if ((libTorrent.getInstance() != null) && videoItem.isTorrent()) {
			return videoItem.getVideoState() == 16;		// seeding
		}
		
		return false;
	}
	
	@Override
	public int getDownloadSpeed()
	{
		// Speed, size and remaining time are not measured by this class and always read 0.
		return 0;
	}
	
	@Override
	public int getFileSize()
	{
		return 0;
	}
	
	@Override
	public int getTimeRemaining()
	{
		return 0;
	}	
	
	@Override
	public boolean isDownloading()
	{
		// A live worker thread counts as downloading for both kinds, including a torrent start
		// that is still waiting for a libTorrent shutdown.
		if ((mThread != null) && mThread.isAlive()) return true;
		
		if ((libTorrent.getInstance() == null) || (!videoItem.isTorrent())) {
			return false;
		}
		
		return videoItem.isDownloading();
	}
	
	@Override
	public boolean isWaiting4Download()
	{
		if (isDownloading()) return false;
		
		// not finished (4), not failed (10), not paused (12)
		return ((videoItem.getVideoState() != 4)
				&& (videoItem.getVideoState() != 10)
				&& (videoItem.getVideoState() != 12));
	}
	
	@Override
	public boolean isPaused()
	{
		return videoItem.getVideoState() == 12;
	}
	
	@Override
	public int startDownload()
	{		
		if (isDownloading()) return 23;	// already downloading
		mUserPaused = false;
		mForcePaused = false;
		
		videoItem.setState(3);	// connecting
		
		mThread = new Thread() {
			@Override public void run()
			{
				String strURL = videoItem.getURL();
				
			    if (MyUtils.isHttpURL(strURL)) {
					if (mHttp == null) {
						mHttp = new Http(mContext, false);
					}
					
					URL url = null;
					try {
						url = new URL(strURL);
					    HttpGet request = null;
					    // HttpGet rejects some URLs with IllegalArgumentException, for example one
					    // containing a space; request then stays null and the last path segment is
					    // re-encoded below.
					    try {
							request = new HttpGet(url.toString());
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					    
					    //To support space in the url we have to do this first
					    if (request == null) {
						    String File = null;

						    if (strURL.lastIndexOf("/") < strURL.length() - 1) {
							    File = strURL.substring(strURL.lastIndexOf("/") + 1);
						    }
						    
						    if (File != null) {
							    File = URLEncoder.encode(File, "UTF-8");
							    if (File != null)
								    url = new URL(strURL.substring(0, strURL.lastIndexOf("/") + 1) + File);
						    }
					    }
					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					catch (MalformedURLException e) {
						e.printStackTrace();
					}
					
					// url is null only when the first new URL threw; a failed re-encoding leaves
					// the earlier URL in place.
					if (url == null) {
						videoItem.setState(10);
						DroiDownloaderService.reportDownloadError(videoItem.getHashId());
						return;
					}
					
					String fileName = MyUtils.cleanFileName(videoItem.getDisplayTitle(), "");

					String targetFile = videoItem.getVideoFileSavedTo();
			        if ((targetFile == null) || (targetFile.length() == 0)) {
						videoItem.setState(10);
						DroiDownloaderService.reportDownloadError(videoItem.getHashId());
						return;			        	
			        }
					// The file is written to the parent folder of the stored path and named after
					// the cleaned display title.
					String saveToPath = MyUtils.getTorrentParentFolder(targetFile);
					
					mHttp.setConvertFormat(false, videoItem.getHashId(), "", true);
					if (DroiDownloaderService.mPrefEnableHttpProxy) {
						mHttp.setProxy(DroiDownloaderService.mPrefProxyHost,
									DroiDownloaderService.mPrefProxyPort,
									DroiDownloaderService.mPrefProxyType,
									DroiDownloaderService.mPrefProxyUser,
									DroiDownloaderService.mPrefProxyPass);
						
					}
					mHttp.setAutoUngzip(true);
					
					if (mHttp.download(url, saveToPath, fileName, false, videoItem.canResumable()) == 0) {
						videoItem.setState(4);
						// Progress comes at most once a second, so the finished size is the file's.
						videoItem.setVideoSize(new File(saveToPath, fileName).length());
						videoItem.setDownloadedSize(videoItem.getVideoSize());
						DroiDownloaderService.reportDownloadFinished(videoItem.getHashId(), videoItem.getURL(), videoItem.getDisplayTitle(), videoItem.getDownloadedSize(), 
								null, null, false);
					} else {
						// download also returns nonzero after cancel(), so the flags separate a
						// requested stop from a real error.
						if (mUserPaused || mForcePaused) {
							videoItem.setState(12);
							DroiDownloaderService.reportHttpDownloadProgress(videoItem.getHashId(), videoItem.getDisplayTitle(), videoItem.getVideoSize(),
									videoItem.getDownloadedSize(), 0, videoItem.getVideoState());
						} else {
							videoItem.setState(10);
							DroiDownloaderService.reportHttpDownloadError(videoItem.getHashId(), "");
						}
					}
			    } else {
			        // torrent url is special case
					if ((libTorrent.getInstance() != null)) {
						if (videoItem.getURL().startsWith("magnet:") || videoItem.isTorrent())
						{
							int waitCnt = 0;
							// Waits at most 50 × 200 ms, about 10 s, for a libTorrent shutdown; if
							// it is still running afterwards the item fails below.
							while (libTorrent.getInstance().isShutdownInProgress() && waitCnt < 50) {
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								++waitCnt;
							}
							
							String deftFolderLocation = videoItem.getVideoFileSavedTo();
							if ((deftFolderLocation == null) || (deftFolderLocation.isEmpty())) {
								videoItem.setState(10);
								DroiDownloaderService.reportDownloadError(videoItem.getHashId());
								return;
							}
					        if ((deftFolderLocation == null) || (deftFolderLocation.length() == 0)) {
								videoItem.setState(10);
								DroiDownloaderService.reportDownloadError(videoItem.getHashId());
								return;
					        }
							if (!libTorrent.getInstance().isShutdownInProgress()) {
								videoItem.setState(3);
								libTorrent.getInstance().AddTorrentDownload(videoItem, deftFolderLocation);
							} else {
								videoItem.setState(10);
								DroiDownloaderService.reportDownloadError(videoItem.getHashId());
							}
						}
					    } else {
							videoItem.setState(10);
							DroiDownloaderService.reportDownloadError(videoItem.getHashId());
					    }
			    	}
			}
		};
		
		mThread.start();
		
		// Returns as soon as the thread starts; success or failure arrives later through the
		// service's reports, not through this value.
		return 0;

	}
	
	@Override
	public void pauseDownload()
	{
		mUserPaused = true;
		if (!isDownloading()) {
			if (isWaiting4Download()) {
				videoItem.setState(12);
			}
			
			return;
		}
		
		if ((mThread != null) && mThread.isAlive()) {
			if (mHttp != null) {
				// Cancelling makes the worker's download return nonzero; because mUserPaused is
				// already set, the worker keeps state 12 and reports progress instead of an error.
				mHttp.cancel();
				videoItem.setState(12);
				return;
			}
		}

		// Deal torrent now
		if (!((libTorrent.getInstance() != null) && videoItem.isTorrent() && videoItem.isDownloading())) {
			return;
		}
		libTorrent.getInstance().pauseTorrent(videoItem);
		videoItem.setState(12);
	}
	
	@Override
	public void cancelDownload(int deleteRemoveFiles)
	{
		if (isDownloading() || isPaused()) {
			// The pause flags are left as they are, so a running HTTP transfer cancelled here ends
			// in state 10 with an error report unless a pause was requested earlier.
			if (!videoItem.isTorrent()) {
				// Cancel http downloader
				if ((mThread != null) && mThread.isAlive()) {
					if (mHttp != null) {
						mHttp.cancel();
					}
				}
			} else if ((libTorrent.getInstance() != null) && videoItem.isTorrent() && (videoItem.isDownloading() || videoItem.isPaused())) {
				// Removal runs on its own thread so the caller does not wait for libTorrent.
				new Thread() {
					@Override public void run() { libTorrent.getInstance().removeTorrent(videoItem, deleteRemoveFiles);	}
				}.start();
			}
		}
	}
	
	@Override
	public void resumeDownload()
	{
		// Only resets the state; no thread is started here, and a transfer begins only through
		// startDownload.
		videoItem.setState(0);
	}
	
	@Override
	public void forcePauseDownload()
	{
		// Unlike pauseDownload, this sets mForcePaused, which isForcePaused exposes; an item that
		// is only waiting is parked at 12 without any transfer being stopped.
		if (isDownloading()) {
			mForcePaused = true;
			if ((mThread != null) && mThread.isAlive()) {
				if (mHttp != null) {
					mHttp.cancel();
					videoItem.setState(12);
					return;
				}
			}

			// Deal torrent now
			if ((libTorrent.getInstance() != null) && videoItem.isTorrent() && videoItem.isDownloading()) {
				libTorrent.getInstance().pauseTorrent(videoItem);
				videoItem.setState(12);
			}
		} else if (isWaiting4Download()) {
			mForcePaused = true;
			videoItem.setState(12);
		}
	}
	
	@Override
	public boolean isForcePaused()
	{
		return mForcePaused;
	}
	
	void updateConfiguration()
	{
		
	}
	
}
