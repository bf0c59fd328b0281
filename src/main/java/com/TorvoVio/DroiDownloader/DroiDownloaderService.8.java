package com.TorvoVio.DroiDownloader;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.mydb.RssFeedDbItem;
import com.TorvoVio.DroiDownloader.mydb.RssFeedFilterItem;
import com.TorvoVio.DroiDownloader.mydb.TaskDbItem;
import com.TorvoVio.DroiDownloader.mydb.sqlDbAdapter;
import com.TorvoVio.DroiDownloader.rss.RssFeedSettings;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Background service that owns the download queue and the download database. Work is passed in as
 * Message codes and run through the static instance mThis.
 */
public class DroiDownloaderService extends Service 
{
	public static String MSG_TORRENT_ID_KEY 				= "MSG_TORRENT_ID_KEY";
    public static String MSG_TORRENT_NAME_KEY 				= "MSG_TORRENT_NAME_KEY";
    public static String MSG_TORRENT_TOTAL_SIZE_KEY 		= "MSG_TORRENT_TOTAL_SIZE_KEY";
    public static String MSG_TORRENT_DOWNLOADED_SIZE_KEY 	= "MSG_TORRENT_DOWNLOADED_SIZE_KEY";
    public static String MSG_TORRENT_PATH_KEY 				= "MSG_TORRENT_PATH_KEY";
    public static String MSG_SAVE_PATH_KEY 				= "MSG_SAVE_PATH_KEY";
    public static String MSG_SAVE_DATE_KEY 				= "MSG_SAVE_DATE_KEY";
    public static String MSG_IS_TORRENT_KEY 				= "MSG_IS_TORRENT_KEY";
    public static String MSG_TORRENT_STATE_KEY 			= "MSG_TORRENT_STATE_KEY";
    public static String MSG_TORRENT_SELECTED_LIST_KEY 	= "MSG_TORRENT_SELECTED_LIST_KEY";
    public static String MSG_TORRENT_REMOVE_FILES_KEY 		= "MSG_TORRENT_REMOVE_FILES_KEY";
    public static String MSG_TORRENT_RESUAMBLEKEY 			= "MSG_TORRENT_RESUAMBLEKEY";
    
    private static DroiDownloaderService mThis 				= null;
    private int mShutdwonState;
    private Vector<DownloadItem> mDownloadQueue;
    
    public static String mPrefDefaultDownloadPath 		   = "";
    
    MyDbAdapter mdbAdapter;
    aReceiver mConnectionReceiver;
    
    /**
     * Runs one Message off the main thread and dispatches on its what code. Every branch goes
     * through mThis, so the service must be created before any of these are posted.
     */
    private static class MyBackgroundRunnable implements Runnable
    {
    	Message mMsg = null;
    	public MyBackgroundRunnable(Message msg)
    	{
    		mMsg = msg;
    	}
    	
    	@Override
		public void run()
		{
    		if (mThis != null && mThis.mShutdwonState == 2)
    		{
    			int what = mMsg.what;
    		}
    		
        	switch (mMsg.what) 
        	{
        		case 27:
        		{
        			Bundle b = mMsg.getData();
        			String torrentId = b.getString(MSG_TORRENT_ID_KEY);
        			String torrentPath = b.getString(MSG_TORRENT_PATH_KEY);
        			String torrentName = b.getString(MSG_TORRENT_NAME_KEY);
        			int[] selectedList = b.getIntArray(MSG_TORRENT_SELECTED_LIST_KEY);
        			
        			// The save path is read under the literal key "savePath", not
        			// MSG_SAVE_PATH_KEY, so senders must use that exact key.
        			String savePath	   = b.getString("savePath");
        			if (torrentPath != null)
        			{
        				// Magnet links have no file to keep and are queued as given. A .torrent
        				// file is first copied into the data folder, and the original path is kept
        				// if that copy fails.
        				torrentPath = torrentPath.startsWith("magnet:") ? torrentPath : mThis.backupTorrent2DataDir(torrentPath, torrentId);
        				postQueueTorrentDownload(torrentPath, torrentId, torrentName, selectedList, "", 0, 0, 0, false, savePath);
        			}
        		}
        		break;
        		
        		case 15:
        			mThis.insertDownloaded2Db(mMsg.getData().getString(MSG_TORRENT_ID_KEY));
        			break;
        			
        		case 24:
        			Bundle b = mMsg.getData();
        			String torrentId = b.getString(MSG_TORRENT_ID_KEY);
        			String torrentName = b.getString(MSG_TORRENT_NAME_KEY);
        			long totalSize = b.getLong(MSG_TORRENT_TOTAL_SIZE_KEY);
        			long downloadSize = b.getLong(MSG_TORRENT_DOWNLOADED_SIZE_KEY);
        			String torrentPath = b.getString(MSG_TORRENT_PATH_KEY);
        			String savePath = b.getString(MSG_SAVE_PATH_KEY);
        			String saveDate = b.getString(MSG_SAVE_DATE_KEY);
        			int isTorrent = b.getInt(MSG_IS_TORRENT_KEY);
        			int torrentState = b.getInt(MSG_TORRENT_STATE_KEY);
        			String resumable = b.getString(MSG_TORRENT_RESUAMBLEKEY);       			
        			// The name is passed as both the title and the description columns.
        			mThis.updateDownloaded2Db(torrentId, torrentName, torrentName, totalSize, downloadSize, torrentPath, savePath, saveDate, isTorrent, torrentState, resumable);        			
        			break;
        		
        		case 25:
        			b = mMsg.getData();
        			torrentId = b.getString(MSG_TORRENT_ID_KEY);
        			int removeFiles = b.getInt(MSG_TORRENT_REMOVE_FILES_KEY);
        			mThis.removeFrom2Db(torrentId, removeFiles);
        			break;
        			
        		case 53:
        			postExitProcess();
        			break;
        			
        		case 52:
        			mThis.closeDownloadDb();
        			break;
        			
        		// The history is loaded into the queue before it is shown, so the shown list
        		// already holds the restored tasks.
        		case 28:     
        		case 54:
        			mThis.loadDbHistory();
        			mThis.callbackShowHistory();
        			mThis.checkIpFilterUpdate();
        			break;
        			
        		case 29:
        			mThis.callbackShowHistory();   
        			break; 
        			
        		case 49:
        		{
        			RssFeedSettings feedSetting = mMsg.getData().getParcelable("feedSetting");
        			mThis.saveRssFeedSettingImp(feedSetting);
        		}
        			break;
        			
        		case 48:
        		{
        			String rssKey = mMsg.getData().getString("rssKey");
        			mThis.removeDbRssFeedSetting(rssKey);
        		}
        		   break;
        		   
        		case 46:
        			mThis.reportAllRssFeedSettings();
        			break;        			
        			
        		case 36:
        			mThis.callbackShutownUI();
        			break;
        			
        		case 55:
        			mThis.forcePauseAllDownloads();
           			break;
           			
        		case 56:
            			mThis.forceResumeAllDownloads();
               		break;
        			
        		case 51:
        		{
        			b = mMsg.getData();
         			// This message uses the literal keys "torrentId" and "url", not the MSG_*
         			// constants.
         			String key = b.getString("torrentId");
        			String details = b.getString("url");
        			mThis.handleSetDetails(key, details);
        		}
        			break;
			}
		}
    }
    
    /**
     * Asks the main handler (code 19) to start the next waiting task. The Bundle is never
     * attached.
     */
    public static void postStartNextWaitingTask()
    {
    	Bundle b = new Bundle();    	
    	Message m = new Message();
    	m.what = 19;
    	mThis.mMainHandler.sendMessage(m);
    }
    
    public static void postShowToast(int stringId)
    {
    	Bundle b = new Bundle();
    	b.putInt("StringId", stringId);
    	Message m = new Message();
    	m.what = 44;
    	m.setData(b);
    	mThis.mMainHandler.sendMessage(m);
    }
    
    private void callbackShutownUI()
    {
    	Message m = new Message();
    	m.what = 36;
    	mThis.mMainHandler.sendMessage(m);
    }
    
    /**
     * Reports finished rows from the database first, then the live queue. A finished row (state 4)
     * is reported only when no VideoItem with that id exists yet, which avoids a duplicate entry.
     */
    private void callbackShowHistory()
    {
    	if (!openDownloadDb())
    		return;

     	ArrayList<TaskDbItem> list = mdbAdapter.fetchDownloaded();
     	
     	if (list != null && list.size() > 0)
     	{
     		for (int i = 0; i < list.size(); ++i)
     		{
     			TaskDbItem item = list.get(i);  
     			String torrentId = item.download_id;
     			String torrentName = item.download_title;
     			String saveName = item.download_desc;
     			long totalSize = item.download_total_size;
     			long downloadSize = item.download_downloaded_size;
     			String saveDate = item.download_time;
     			String torrentPath = item.download_path;
     			String saveBasePath = item.download_url;
     			int isTorrent = item.download_is_torrent;
     			int torrentState = item.download_state;
     			String resumable = item.download_extra;
     			VideoItem video = getVideoItemById(torrentId);
     			if (video == null && torrentState == 4)
     			{
     				// When the stored total is 0 or less, the downloaded size stands in for it.
     				reportDownloadFinished(torrentId, saveBasePath, torrentName, totalSize > 0 ? totalSize : downloadSize, torrentPath, saveDate, isTorrent == 1);
     			}
     		}
     	}
     	
    	for (int i = 0; i < mDownloadQueue.size(); ++i)
 		{
 			VideoItem item = mDownloadQueue.get(i).getVideoItem();
 			// Map the downloader state to the reported state.
 			int torrentState = 0;
 			if (item.getVideoState() == 3)
 			{
 				torrentState = 3;
 			}
 			else if (item.getVideoState() == 16)
 			{
 				torrentState = 5;
 			}
 			else if (item.getVideoState() == 12)
 			{
 				torrentState = 8;
 			}
 			
 			// Fraction from 0 to 1, for example 250 of 1000 bytes gives 0.25. An unknown size (0
 			// or less) reports 0 rather than dividing by zero.
 			float progress = item.getVideoSize() > 0 ? (float)((double)item.getDownloadedSize() / (double)item.getVideoSize()) : 0;
 			// Plain HTTP downloads report -1 in the peer and seed fields, because those fields
 			// have no meaning for them.
 			boolean isSelf = MyUtils.isHttpURL(item.getURL());
 			reportDownloadProgress(item.getHashId(), item.getDisplayTitle(), torrentState, item.getVideoSize(), 0, progress, 0, 0, isSelf ? -1 : 0, isSelf ? -1 : 0, 0, isSelf ? -1 : 0, isSelf ? -1 : 0, 0, 0);
 		}
     }
    
    /**
     * Pauses every queued item, then stops libtorrent on its own thread.
     */
    private void forcePauseAllDownloads()
    {
    	for(int i = 0; i < mDownloadQueue.size(); ++i)
    	{
    		DownloadItem item = mDownloadQueue.get(i);
    		boolean sendMsg = item.getVideoItem().isTorrent();
    		if (item != null)
    		{
    			item.forcePauseDownload();
    		}
    	}   	
    	pauseLibTorrent();
    }
    
    /**
     * Resumes only items that were force-paused, so items the user paused stay paused. Each resume
     * also tries to start a waiting download.
     */
    private void forceResumeAllDownloads()
    {
    	for(int i = 0; i < mDownloadQueue.size(); ++i)
    	{
    		DownloadItem item = mDownloadQueue.get(i);
    		boolean sendMsg = item.getVideoItem().isTorrent();
    		if (item != null && item.isForcePaused())
    		{
    			item.resumeDownload();
    			tryStartQueuedWaitingDownload();
    		}
    	}   	
    }
    
    /**
     * Rebuilds the download queue from the database. Finished rows and rows with an empty id are
     * skipped.
     */
    private void loadDbHistory()
    {
    	if (!openDownloadDb())
    		return;
    	ArrayList<TaskDbItem> list = mdbAdapter.fetchDownloaded();
    	if (list != null && list.size() > 0)
    	{
    		for (int i = 0; i < list.size(); ++i)
    		{
    			TaskDbItem item = list.get(i);	
    			String torrentId = item.download_id;
    			String torrentName = item.download_title;
    			String saveName = item.download_desc;
    			long totalSize = item.download_total_size;
    			long downloadSize = item.download_downloaded_size;
    			String saveDate = item.download_time;
    			String torrentPath = item.download_path;
    			String saveBasePath = item.download_url;
    			int isTorrent = item.download_is_torrent;
    			int torrentState = item.download_state;
    			String resumable = item.download_extra;
    			
    			int mediaState = totalSize < 0 ? -1 : (totalSize == 0 ? 0 : 1);
    			Date postDate = new Date();   
    			boolean canResume = false;
    			
    			// saveBasePath must not be null here.
    			boolean istor = saveBasePath.startsWith("magnet:") || isTorrent > 0;
				// The "CanResume" marker is stripped before the rest of the field is parsed as
				// file priorities.
				if (resumable != null && resumable.contains("CanResume"))
				{
					resumable = resumable.replace("CanResume", "");
					canResume = true;
				}
				
				int[] fileProrities = null;
				if (istor && resumable != null)
				{
					fileProrities = getfilePrioritesFromExtra(resumable);
				}
				
				// Only states 12, 4 and 16 survive a restart. Any other state restarts as 0.
				if (torrentState != 12 && torrentState != 4 && torrentState != 16)
				{
					torrentState = 0;
				}
    			if (torrentId.length() > 0 && torrentState != 4)
        			postQueueTorrentDownload(saveBasePath, torrentId, torrentName, fileProrities, "", totalSize, downloadSize, torrentState, canResume, torrentPath);
    		}
    	}    	
    }

    
	/**
	 * Parses the priority field in one of two forms. Returns null for null, for a length of 1 or
	 * less, or when there is no separator. A non-numeric entry throws NumberFormatException.
	 */
	private int[] getfilePrioritesFromExtra(String extra)
	{
		int[] fileProrities = null;
		if (extra != null && extra.length() > 1)								
		{
			// Comma form lists selected file indices. The array is sized to the largest index. For
			// example, "1,3" gives size 3 and [0,1,0].
			if (extra.contains(","))
			{
				String tmp[] = extra.split(",");				
				int[] selectedList = null;
    			int fileNum = 0;
				if (tmp.length > 0)
				{
					selectedList = new int[tmp.length];
					for (int k = 0; k < tmp.length; ++k)
					{
						selectedList[k] = new Integer(tmp[k]);
						if (fileNum < selectedList[k])
							fileNum = selectedList[k];
					}
				}
				
				if (fileNum > 0)
				{
					fileProrities = new int[fileNum];
					for (int k = 0; k < fileNum; ++k) 
					{						
						for (int j = 0; j < selectedList.length; ++j) 
						{
							if (selectedList[j] == k)
							{
								fileProrities[k] = 1;
								break;
							}
							else
								fileProrities[k] = 0;
						}
					}
				}
			}
			else if (extra.contains(";"))
			{
				if (extra.contains(";"))
				{
					String tmp[] = extra.split(";");									
					if (tmp.length > 0)
					{
						fileProrities = new int[tmp.length];
						for (int k = 0; k < tmp.length; ++k)
						{
							fileProrities[k] = new Integer(tmp[k]);
						}
					}		
				}
			}
		}
		return fileProrities;
	}
    
    /**
     * Sends every stored feed and its filter. A feed without a filter row gets an empty, non-regex
     * filter. An empty list is reported as null.
     */
    private void reportAllRssFeedSettings()
    {
    	if (!openDownloadDb())
    		return;
    	ArrayList<RssFeedSettings> feeds = new ArrayList<RssFeedSettings>();
    	ArrayList<RssFeedDbItem> list = mdbAdapter.fetchRss();
    	if (list != null && list.size() > 0)
    	{
    		for (int i = 0; i < list.size(); ++i)
    		{
    			RssFeedDbItem item = list.get(i);
    			// rss_setting_id must parse as an int, otherwise this throws.
    			int feedId = Integer.valueOf(item.rss_setting_id);
    			String title = item.rss_setting_title;
    			String url = item.rss_setting_url;
    			int autoDownload = item.auto_download;
    			String lastNew = item.last_new;
    			String lastTime = item.last_time;
    			int downloaded = item.downloaded;
    			int total = item.total;
    			int newCount = item.newCount;
    			String presaveNews = item.presaveNews;
    			
    			RssFeedFilterItem filterItem = mdbAdapter.fetchRssFilter(item.rss_setting_id);
    			String filter;
    			int isRegex;
    			if (filterItem != null)
    			{
    				filter = filterItem.filter_strings;
    				isRegex = filterItem.is_regular_expression;
    			}
    			else
    			{
    				filter = "";
    				isRegex = 0;
    			}
    			feeds.add(new RssFeedSettings(String.valueOf(feedId), title, url, 0, autoDownload, lastNew, lastTime, downloaded, total, newCount, presaveNews, filter, isRegex));
    		}
    	}
    	
    	if (feeds.size() > 0)
    		reportRssFeeds(feeds);
    	else
    		reportRssFeeds(null);
    }
    
    private void removeDbRssFeedSetting(String rssKey)
    {
    	if (!openDownloadDb())
    		return;
    	// The setting and its filter share the same key, so both rows are removed.
    	mdbAdapter.deleteRssSetting(rssKey);
    	mdbAdapter.deleteRssFilterItem(rssKey);
    }
    
    private void saveRssFeedSettingImp(RssFeedSettings feedSetting)
    {
    	if (!openDownloadDb())
    		return;
    	String key = feedSetting.getKey();
    	// Updates the row when the key exists. Otherwise it creates a row, and the new row id
    	// becomes the key for the filter.
    	if (mdbAdapter.fetchRss(key) != null)
    	{
    		mdbAdapter.updateRssItem(feedSetting.getKey(), feedSetting.getName(), feedSetting.getUrl(), feedSetting.autoDownload(), 0, feedSetting.needsAuthentication(),
    				feedSetting.getLastNew(), feedSetting.getLastTime(), feedSetting.getDownloaded(), feedSetting.getTotal(), feedSetting.getNewCount(), feedSetting.getPreSaveNews());
    	}
    	else
    	{
    		key = String.valueOf(mdbAdapter.createRssItem(feedSetting.getName(), feedSetting.getUrl(), feedSetting.autoDownload(), 0, feedSetting.needsAuthentication(),
    				feedSetting.getLastNew(), feedSetting.getLastTime(), feedSetting.getDownloaded(), feedSetting.getTotal(), feedSetting.getNewCount(), feedSetting.getPreSaveNews()));
    	}
    	
    	String filter = feedSetting.getFilter();
    	// An empty or null filter deletes the stored filter instead of saving a blank one.
    	if (filter != null && filter.length() > 0)
    	{
    		mdbAdapter.updateRssFilterItem(key, filter, feedSetting.isFilterRegex());
    	}
    	else
    	{
    		mdbAdapter.deleteRssFilterItem(key);
    	}
    }
	
    /**
     * Stops libtorrent only while its progress updates are running. The shutdown runs on its own
     * thread so the caller is not blocked.
     */
    private void pauseLibTorrent()
    {
    	if (libTorrent.getInstance() != null && libTorrent.getInstance().updateProgressRunning())
        {
    		(new Thread()
       		{    	 			
				public void run()
				{						
					if (libTorrent.getInstance() != null)
					{
						libTorrent.getInstance().shutdown(0);
					}
				}
       		}).start();		
        }
    }

    /**
     * Shuts down libtorrent, stores the download queue and exits the process on a background thread.
     */
    private void saveAndShutdown()
    {
    	// State 2 marks that shutdown has started, so repeated calls return at once.
    	if (mShutdwonState == 2)
    		return;
    	mShutdwonState = 2;
    	updateStatusBar(true);

        //start libtorrent shutdown thread
    	(new Thread()
   		{    	 			
			public void run()
			{						
				if (libTorrent.getInstance() != null)
				{
					libTorrent.getInstance().shutdown(0);
				}
				
				for (int i = 0; i < mDownloadQueue.size(); ++i)
		    	{
		    		DownloadItem item = mDownloadQueue.get(i);
		    		// Only HTTP transfers are cancelled here. Torrents were already stopped by the
		    		// libtorrent shutdown.
		    		if (!item.getVideoItem().isTorrent() && item.isDownloading())
		    		{
		    			item.cancelDownload(0);
		    		}
		    		
		    		if (item.isForcePaused())
		    		{
		    			// Force-paused items are stored as state 3, so they come back paused on
		    			// the next start.
		    			item.getVideoItem().setState(3);
		    		}
		    		postThreadUpdateDownloaded2Db(item.getVideoItem());
		    	}
	        	// The database is closed and the process exits only after every item has been
	        	// posted for storage.
	        	mDownloadQueue.clear();
	        	postThreadCloseDb();
	        	releaseFullPower();
	        	postThreadExitProcess();
			}
   		}).start();		
    }
    
    private void createDataDirs()
    {
    	String path = mPrefDefaultDownloadPath;
    	if(!path.endsWith("/"))
        	path += "/";
        path += "aDownloaderTmp";
        File file = new File(path);
        if (file.exists())
        {
        	file.isDirectory();
        }
        else
        {
        	file.mkdirs();
        }
    }

    /**
     * Copies a .torrent file to aDownloaderData/<torrentId>.torrent under the data storage path.
     * It returns the source when the folder cannot be made, when the source already is the
     * destination, or when the copy fails.
     */
    private String backupTorrent2DataDir(String source, String torrentId)
    {
    	String mPrefDefaultDataStorage = MyUtils.getDefaultDataBasePath(this);
    	String path = mPrefDefaultDataStorage;
    	if(!path.endsWith("/"))
        	path += "/";
        path += "aDownloaderData";
        
        String path2 = mPrefDefaultDataStorage;
        if (!path2.endsWith("/"))
        	path2 += "/";        
        path2 += "aDownloaderTmp";
        
        //Check directory.
        File localFile = new File(path);
        if (localFile.exists())
        {
        	if (!localFile.isDirectory())
            {
        		return source;
            }
        }
        else
    	{
        	if (!localFile.mkdirs())
        		return source;
    	}

    	if (!path.endsWith("/"))
        	path += "/";
    	path += torrentId;
    	path += ".torrent";
    	if (source.equals(path))
    		return source;
    	File destFile = new File(path);
    	if (destFile.exists())
    	{
    		// An old copy with the same id is deleted before the new copy is made.
    		destFile.delete();
    	}
        File sourceFile = new File(source);        
        if (!path.equals(source) && MyUtils.copyFile(sourceFile, path))
        {
            return path;
        }
        else
        {
        	return source;
        }
    }
    
    /**
     * One receiver is registered for four actions, so a single unregisterReceiver call removes
     * them all.
     */
    private synchronized void startMonitoringConnection()
    {
    	IntentFilter newFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    	IntentFilter newFilter2 = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        IntentFilter powerConnectedFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        IntentFilter powerDisconnectedFilter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
        
        registerReceiver(mConnectionReceiver, powerConnectedFilter);
        registerReceiver(mConnectionReceiver, powerDisconnectedFilter);
        registerReceiver(mConnectionReceiver, newFilter2);
    	registerReceiver(mConnectionReceiver, newFilter);
    }
    
    private synchronized void stopMonitoringConnection()
    {
    	unregisterReceiver(mConnectionReceiver);
    }
    
    private void importOldDbData()
    {
    	// Runs once. The flag is committed before the import, so a failed import is not retried.
    	SharedPreferences ctx = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	boolean needImport = ctx.getBoolean("pref_first_run_import_db", true);
    	if(needImport)
    	{
    		SharedPreferences.Editor editor = ctx.edit();
			editor.putBoolean("pref_first_run_import_db", false);
			editor.commit();
    		
			MyDbAdapter newDbAdapter = new MyDbAdapter(getBaseContext());
    		sqlDbAdapter oldDbAdapter = new sqlDbAdapter(getBaseContext());
    	
    		if (newDbAdapter.open())
    		{
    			if (oldDbAdapter.open())
    			{
	    			Cursor dbCursor = oldDbAdapter.fetchDownloaded();
	    	    	if (dbCursor != null)
	    			{
	    		    	if (dbCursor.moveToFirst())
	    		    	{
	    		    		do
	    		    		{
	            	           	//Here we do not check the data.
	    		    			String torrentId = dbCursor.getString(0);
	    		    			String torrentName = dbCursor.getString(1);
	    		    			String saveName = dbCursor.getString(2);
	    		    			long totalSize = dbCursor.getLong(3);
	    		    			long downloadSize = dbCursor.getLong(4);
	    		    			String saveBasePath = dbCursor.getString(5);
	    		    			String torrentPath = dbCursor.getString(6);
	    		    			String saveDate = dbCursor.getString(7);
	
	    		    			int isTorrent = dbCursor.getInt(8);
	    		    			int torrentState = dbCursor.getInt(9);
	    		    			String resumable = dbCursor.getString(10);    		
	    		    			newDbAdapter.createDownloadedItem(torrentId, torrentName, saveName, totalSize, downloadSize, saveBasePath, torrentPath, saveDate, isTorrent, torrentState, resumable);
	    		    		}while(dbCursor.moveToNext());
	    		    	}
	    		    	
	    		    	dbCursor.close();
	    			}
	    	    	
	    	    	//Import RSS feeds.   
	    	    	Cursor cursor = oldDbAdapter.fetchRss();
	    	    	if (cursor != null)
	    	    	{
	    	    		if (cursor.moveToFirst())
	    		    	{
	    	    			do
	    		    		{
	    	    	           	//Here we do not check the data.
	    		    			cursor.getInt(0);
	    		    			newDbAdapter.createRssItem(cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5)
	    		    					, cursor.getString(6), cursor.getString(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getString(11));
	    		    		}while(cursor.moveToNext());
	    		    	}
	    		    	
	    		    	cursor.close();
	    	    	}
	    	    	
	    	    	// The old tables are dropped only when both databases opened.
	    	    	oldDbAdapter.dropDbTables();
	    			oldDbAdapter.close();
    			}
    			newDbAdapter.close();
    		}    
    	}
    }

    boolean canStartDownload()
    {
    	return true;
    }
    
    /**
     * Returning true makes Android call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) 
    {
    	return true;
    }
}
