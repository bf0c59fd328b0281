/*
 * Java side of a native torrent library. It wraps native calls behind instance methods, keeps the
 * most recent instance in a static field, and receives native callbacks through static on...
 * methods that pass their arguments on to DroiDownloaderService. The constructor registers the
 * instance, then runs classInitNative, initLib and loadPreferences in that order. Calls that
 * change a torrent set mForceUpdateProgress, so the progress thread polls on its next 100 ms tick
 * instead of waiting out the full interval. shutdown raises mShutdwonInProgress, which ends the
 * progress loop and makes AddTorrentDownload refuse new work; it then waits for the thread before
 * calling libShutdown.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;

import java.io.File;

public class libTorrent {
	private static final String TAG = "libTorrent";
	
	static {
		// Runs when the class is initialized, so the native method declarations below resolve
		// before any instance exists.
		System.loadLibrary("torrent_adpater");
	}
	
	/**
	 * Set by AddTorrentDownload; the progress thread polls the hash of this item.
	 */
	VideoItem mCurrentItem = null;
	
	Context mContext = null;
	
	private boolean mCancelled = false;
	
	/**
	 * Volatile because shutdown writes it on one thread while the progress loop reads it on
	 * another.
	 */
	private volatile boolean mShutdwonInProgress = false;
	
	private Thread mInternalHttpThread = null;
	private String mInternalHttpMagic = null;
	
    /**
     * The most recently constructed instance, assigned in the constructor; getInstance returns
     * null until one exists.
     */
    static libTorrent mThis = null;
    
	public libTorrent(Context context){
    	mContext = context;
    	mThis = this;
    	mShutdwonInProgress = false;
    	classInitNative();
    	initLib();
    	loadPreferences();	
    }
    
    public boolean isShutdownInProgress(){
    	return mShutdwonInProgress;
    }
    
    /**
     * The resume file is deleted only when the native call returns 0. For example, data path
     * "/data/t" and hash "abc" give "/data/t/aDownloaderData/abc_resume.resume".
     */
    public int removeTorrent(VideoItem item,int deleteMode){
    	int ret = RemoveTorrent(item.getHashId(),deleteMode);
    	if(ret== 0){
    		//try to delete resume file
    		String dataPath = DroiDownloaderService.mTorrentDataPath;
    		if(!dataPath.endsWith("/"))dataPath += "/";
    		dataPath += "aDownloaderData";
    		if(!dataPath.endsWith("/"))dataPath += "/";
    		dataPath += item.getHashId() + "_resume.resume";
    		File f = new File(dataPath);
    		if(f.exists())
    		f.delete();
    	}
    	return ret;
    }
    public int pauseTorrent(VideoItem item){
    	int ret = -1;
    	// A null item reaches the native code as an empty hash string; a refresh is forced
    	// whatever the result.
    	if(item==null){    		
    		ret = PauseTorrent("");
    	}else{
    		ret = PauseTorrent(item.getHashId());
    	}
    	mForceUpdateProgress = true;
    	return ret;
    }
    
    public void forceUpdateProgress(){
    	mForceUpdateProgress = true;
    }
    
    public boolean isTorrentInList(VideoItem item){
        int ret = IsTorrentInList(item.getHashId());
        // Only a native result of exactly 1 counts as present.
        return ret==1;
    }
    
    public boolean setDetailsTorrent(String details){
    	int ret = SetDetailsTorrent(details);
    	// A refresh is forced only when the native call returns 1; any other value gives false
    	// with no refresh. The two priority methods below follow the same rule.
    	if(ret==1){
    		mForceUpdateProgress = true;
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public boolean updateFilePriority(String hashid,int fileIndex, int priority){
    	int ret = UpdateFilePriority(hashid,fileIndex,priority);
    	if(ret ==1){
    		mForceUpdateProgress = true;
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public boolean updateFilePriorityEx(String hashid,int[] priorities){
    	int ret = UpdateFilePriorityEx(hashid,priorities);
    	if(ret ==1){
    		mForceUpdateProgress = true;
    		return true;
    	}else{
    		return false;
    	}
    }
    
    public int updateTrackers(String hashid,String[] trackers,int[] tiers,int numTrackers, int flags){
    	int ret =UpdateTrackers(hashid,trackers,tiers,numTrackers,flags);
    	// The native result is reduced to 1 or 0; only 1 forces a refresh.
    	if(ret ==1){
    		mForceUpdateProgress = true;
    		return 1;
    	}else{
    		return 0;
    	}
    }
    
    public int resumeTorrent(VideoItem item){
    	int ret = -1;
    	if(item==null){    		
    		ret = ResumeTorrent("");
    	}else{
    		ret = ResumeTorrent(item.getHashId());
    	}
    	mForceUpdateProgress = true;
    	return ret;
    }
    
    public int importIpFilter(String link, String fileType){
    	return ImportIpFilterData(link, fileType);
    }
    
    /**
     * A second call made while a shutdown is running returns at once. The thread and the flag are
     * cleared at the end so the instance can start progress polling again.
     */
    public void shutdown(int shutdown_mode){
    	if(mShutdwonInProgress){
    		return;
    	}
    	mShutdwonInProgress = true;
    	//wait for the progress thread to finish
		int cnt = 0;
		// cnt goes up both in the condition and in the body, so this loop sleeps at most 25 times,
		// about 2.5 seconds.
		while(cnt++ < 50 &&
				(mTorrentProgressUpdateThread!=null &&
				 mTorrentProgressUpdateThread.isAlive()))
		{
			try {
						Thread.sleep(100);
						cnt++;
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
    	if(mTorrentProgressUpdateThread!=null){
    		// The self-check stops the progress thread from joining itself, which would never
    		// return; any other still-running thread is joined with no time limit.
    		if(mTorrentProgressUpdateThread.isAlive() && mTorrentProgressUpdateThread != Thread.currentThread()){
    			//still running - wait for it to end
    			try {
    				mTorrentProgressUpdateThread.join();
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	// The native shutdown runs once the progress thread has ended.
    	libShutdown("",shutdown_mode);
    	mTorrentProgressUpdateThread = null;
    	mShutdwonInProgress = false;
    }
    
    static public void createInstance(Context context,boolean forceNew){
    	// The constructor stores itself in mThis, so the new object does not need to be kept here.
    	if(forceNew||mThis==null){
    		new libTorrent(context);
    	}    	
    }
    
    static public libTorrent getInstance(){
    	return mThis;
    }
    
    public void loadPreferences(){
    	if(mContext == null)return;
    	String loggingPath = null;
    	// The log file path is sent only when logging is 1 and logging to file is on; otherwise
    	// null is passed. For example, "/sdcard/dl" becomes "/sdcard/dl/aDownloaderLogging.txt".
    	if((DroiDownloaderService.mPrefEnableLogging==1)&&DroiDownloaderService.mPrefLogToFile){
    		loggingPath = DroiDownloaderService.mPrefDefaultDownloadPath;
    		if(!loggingPath.endsWith("/"))
    			loggingPath += "/";
    		loggingPath += "aDownloaderLogging.txt";
    	}

    	setTorrentPreferences(
    			DroiDownloaderService.mTorrentDataPath,
    			DroiDownloaderService.mPrefDownloadLimit,
    			DroiDownloaderService.mPrefUploadLimit,
    			DroiDownloaderService.mPrefMaxActiveDownloading,
    			DroiDownloaderService.mPrefMaxSeeding,
    			DroiDownloaderService.mPrefTorrentIncoming,
    			DroiDownloaderService.mPrefSeedTimeLimit,
    			DroiDownloaderService.mPrefEnableDht,
    			DroiDownloaderService.mPrefMaxConnections,
    			DroiDownloaderService.mPrefEanbledIpFilter,
    			DroiDownloaderService.mPrefEnableLogging,
    			loggingPath,
    			DroiDownloaderService.mPrefEnableEncrytion,
    			DroiDownloaderService.mPrefEncryptLevel,
    			DroiDownloaderService.mPrefEncrytPrefRc4,
    			DroiDownloaderService.mPrefEncryptIn,
    			DroiDownloaderService.mPrefEncryptOut,
    			861,
    			DroiDownloaderService.mPrefCacheSize
    			);
    	
    	
    	// The type stays 0 unless the torrent proxy preference is on; the host, port and
    	// credentials are passed either way.
    	int ptype = 0;
    	if(DroiDownloaderService.mPrefEnableTorrentProxy){
    		ptype = DroiDownloaderService.mPrefProxyType;
    	}
    	
    	SetProxy(DroiDownloaderService.mPrefProxyHost,
				 DroiDownloaderService.mPrefProxyPort,
				 ptype,
				 DroiDownloaderService.mPrefProxyUser,
				 DroiDownloaderService.mPrefProxyPass,
				 DroiDownloaderService.mPrefProxyPeerConnections?1:0);
    }
    
    static public void reloadPreferences(){
    	// Does nothing before any instance exists.
    	if(mThis==null)return;
    	mThis.loadPreferences();
    }
    
	private native boolean initLib();
	private native int libShutdown(String hash, int mode);
	static private native void classInitNative();
	private native int 	setTorrentPreferences(String path, int download_limit, int upload_limit,
							int max_actdown, int max_actseeds, int incoming, 
							int seed_time_limit, int enable_dht, int max_connections, 
							int ip_filter,
							int logging,
							String logging_file, int enable_encryption, int encrypt_level, 
							int prefer_rc4, int enc_in, int enc_out,
							int flags, 
							int cache_size
							
							);
	private native int 	SetProxy(String host, int port, int type,
								String username, String password,int proxy_peerconn);
	private native int updateTorrentProgress(String hash);
	private native int RemoveTorrent(String hash, int delete_option);
	private native int PauseTorrent(String hash);
	private native int ResumeTorrent(String hash);
	private native int SetDetailsTorrent(String hash);
	private native int ParseTorrent(String torrentUrl);
	private native int ParseTorrentSync(String torrentUrl, int timeout);
	private native int AddTorrentWithFilesSelected(String torrentUrl, String magnetLink,int[] filesToExclude, int addPaused,String magnetLinkName);
	public native int IsTorrentFile(String path);
	private native int IsTorrentInList(String hashid);
	private native int GetTotalTorrentDownloads();
	private native int UpdateFilePriority(String hashid, int fileindex, int priority);
	private native int UpdateFilePriorityEx(String hashid, int[] priorities);
	private native int UpdateTrackers(String hashid,String[] trackers,int[] tiers, int numTrackers, int flags);
	private native int ImportIpFilterData(String link, String fileType);
	public  native int PrioritizeDownload(String hashid, int mode, long startByte, long endByte);
	public native int ToolsStartHttpInternalServer(String path, int port, int service, String magicflag);
	public native int ToolsStopHttpInternalServer();
	
	public native int GenerateMagnetLink(String hash);
	
	public native int ForceRecheck(String hash);
	public native int ReportTorrentInfo(String hash,int index, int reportMode);
	public native int ReAnnounce(String hash);
	
	public native String[] GetTorrentFiles(String hashId);
	
	public int SyncParseTorrent(String url,int timeout){
		return ParseTorrentSync(url,timeout);
	}
	public int AsyncParseTorrent(String url){
		return ParseTorrent(url);
	}
	
	public int getTotalDownloads(){
		int ret = -555;
		ret = GetTotalTorrentDownloads();
		return ret;
	}
	
	/**
	 * Returns -1 during shutdown. Otherwise any negative native result becomes -1, and any other
	 * result becomes 0 after a start of the progress thread is posted.
	 */
	public int AddTorrentDownload(VideoItem item,String files_to_exclude){
		
		if(mShutdwonInProgress) return -1;
		int ret = -1;
		mCurrentItem = item;
		
		// In state 12 the torrent is added with addPaused set to 1; in every other state it is 0.
		if(item.videoState == 12)
			{
				ret = AddTorrentWithFilesSelected(item.getHashId(),item.getURL(),
						item.getTorrentFilePriorities(),
						1,files_to_exclude);				
			}
		else
			ret = AddTorrentWithFilesSelected(item.getHashId(),item.getURL(),
					item.getTorrentFilePriorities(),
					0,files_to_exclude);
		if(ret<0){
			ret = -1;
		}else{
			DroiDownloaderService.postStartUpdateThread();
			ret = 0;
		}
		return ret;
	}
	
	/**
	 * Passes fileIndex as the mode with a 0..0 byte range; DisablePreviewMode passes -1 for the
	 * mode and both bounds.
	 */
	public int EnablePreviewMode(String hashid,int fileIndex){		
		return PrioritizeDownload(hashid,fileIndex,0,0);
	}
	
	public int DisablePreviewMode(String hashid){
		return PrioritizeDownload(hashid,-1,-1,-1);
	}
	
	/**
	 * Returns 1 at once without waiting for the server. The magic flag goes into a field that the
	 * new thread reads when it starts. The thread stops any running internal server, then starts
	 * one on port 8125 over the default download path. Each call replaces mInternalHttpThread
	 * without joining the previous thread.
	 */
	public int PreparePlayNow(String magicFlag,String hashId){
		if(mInternalHttpThread!=null){
			if(mInternalHttpThread.isAlive()){
			}
		}
		EnablePreviewMode(hashId,-1);
		mInternalHttpMagic = magicFlag;
		mInternalHttpThread = new Thread(){
			@Override
			public void run(){
				ToolsStopHttpInternalServer();
				ToolsStartHttpInternalServer(DroiDownloaderService.mPrefDefaultDownloadPath, 8125, 1,mInternalHttpMagic);
			}
		};
		mInternalHttpThread.start();
		
		return 1;
	}
	
	/**
	 * Stops the server on the calling thread and always returns 1.
	 */
	public int StopPlayNow(){
		ToolsStopHttpInternalServer();
		return 1;
	}
	
	/**
	 * The callbacks are static so native code can call them without an instance reference. Each
	 * one passes its arguments unchanged to DroiDownloaderService and returns 0.
	 */
	public static int onUpdateTorrentProgress(String hash,String name,
			int state,long total_size,long total_done,float progress,int num_peers,
			int num_seeds,int download_speed,int upload_speed,float ratio,
			int numpieces,int pieces_done,float distributed_copies, int flags){
		
		DroiDownloaderService.reportDownloadProgress(hash, name, state, total_size, total_done, progress, num_peers, num_seeds, download_speed, upload_speed, ratio, numpieces, pieces_done, distributed_copies, flags);
		return 0;
	}
	
	public static int onTorrentPeersStatus(String hash,int index,String ip,String client, int progress,int down_speed,String countryCode,int up_speed,int rate_id){
		
		DroiDownloaderService.reportTorrentPeersStatus(hash, index, ip, client, progress, down_speed, countryCode, up_speed, rate_id);
		return 0;
	}
	
	public static int onTorrentPeersStatusEx(String hash,
			int[] indexes,
			String[] ips,
			String[] clients, 
			int[] progress,
			int[] down_speed,
			long[] totalDownloadedSize,
			long[] totalUploadedSize,
			int[] up_speed,
			String[] countryCode,
			int[] rate_id,
			int[] peerCapacity
			)
	{
		DroiDownloaderService.reportTorrentPeersStatusEx(hash, indexes, ips, 
				clients, progress, down_speed, totalDownloadedSize, totalUploadedSize, up_speed, 
				countryCode, rate_id, peerCapacity);
		return 0;
	}
	
	public static int onReportTorrentInfo(
			String hash,String torrentName,String creator,long size,
			int numPieces,int pieceLength,String createBy,String createDate,
			String trackerURL,
			String[] fileslist,
			long[] filesSize,
			String[] fileHashes,
			int[] filesPriority
			){
		
		DroiDownloaderService.reportTorrentInfo(
				hash, torrentName, creator, size, numPieces, pieceLength, createBy, createDate, 
				trackerURL, fileslist, filesSize, fileHashes, filesPriority);
		return 0;
	}
	
	public static int onUpdateTorrentFileProgress(String hash, String name, int fileIndex, long file_size, long downloaded_size, int download_priority){
		DroiDownloaderService.reportTorrentFilesProgress(hash, name, fileIndex, file_size, downloaded_size, download_priority);
		return 0;
	}
	
	public static int onUpdateTorrentFileProgressEx(String hash,String[] names,int[] indexes, long[] file_size, long[] downloaded_size, int[] download_priority){
		DroiDownloaderService.reportTorrentFilesProgressEx(hash, names, indexes, file_size, downloaded_size, download_priority);
		return 0;
	}
	
	public static int onUpdatePiecesStatus(String hash, int offset, int numPieces, int down_speed, byte[] pieces){
		DroiDownloaderService.reportPiecesStatus(hash, offset, numPieces, down_speed, pieces);
		return 0;
	}
	
	public static int onTorrentTrackerStatus(String hash, String tracker_url, int itier, int seeds, int peers, int isUpdating, long nextUpdate){
		DroiDownloaderService.reportTorrentTrackerStatus(hash, tracker_url, itier, seeds, peers, isUpdating, nextUpdate);
		return 0;
	}
	
	public static int onTorrentTrackerStatusEx(String hash,
			String[] trackers,
			int[] ivernums,
			int[] isSeeds, 
			int[] peers,
			int[] isUpdates,
			long[] nextUpdates
			)
	{
		DroiDownloaderService.reportTorrentTrackerStatusEx(hash, trackers, ivernums, isSeeds, peers, isUpdates, nextUpdates);
		return 0;
	}
	
	public static int onTorrentMedtaDataReady(String hash,int ret,String temp_path){
		DroiDownloaderService.postTorrentMetaDataReady(hash, ret, temp_path);
		return 0;
	}
	
	public static int onParseTorrentReady(String hash,String status,String error,String details, String[] namesList, long[] priorities){
		DroiDownloaderService.onParseTorrentReady(hash, status, error, details,namesList,priorities);
		return 0;
	}
	
	/**
	 * Private, but JNI ignores Java access rules, so native code can still call it.
	 */
	private static int onSyncParseTorrentReady(String hash,String status,String error,String details, String[] namesList, long[] priorities){
		DroiDownloaderService.onSyncParseTorrentReady(hash, status, error, details,namesList,priorities);
		return 0;
	}
	
	public static int onGenerateMagnetLinkReady(String hash,String error,String torrentDetails){
		DroiDownloaderService.onGenerateMagnetLinkReady(hash, error, torrentDetails);
		return 0;
	}
	
	/**
	 * Unlike the other callbacks, the hash arrives here as a long.
	 */
	public static int onAlert(long hash,int error,String status,String details){
		DroiDownloaderService.onAlert(hash, error, status, details);
		return 0;
	}
	
    /**
     * Counted in 100 ms ticks: 20 ticks means a regular poll about every 2 seconds.
     */
    private static int TORRENT_PROGRESS_INTERVAL = 20;
    
	/**
	 * Set by calls that change torrents and cleared by the progress thread after each poll.
	 */
	private boolean mForceUpdateProgress = false;
    Thread mTorrentProgressUpdateThread = null;
    
    public boolean updateProgressRunning(){
    	// True only while a thread exists and is still alive.
    	return ((mTorrentProgressUpdateThread!=null)&&(mTorrentProgressUpdateThread.isAlive()));
    }
    
    static public void startUpdateThread(){
    	if(mThis==null)return;
    	mThis.startProgressUpdate();
    }
    
    /**
     * Keeps at most one live thread; if the previous one has ended, a new one replaces it.
     */
    private void startProgressUpdate(){
    	if((mTorrentProgressUpdateThread!=null)){
    		if(mTorrentProgressUpdateThread.isAlive()){
    			return;//already running.
    		}
    	}
		mTorrentProgressUpdateThread = new Thread(){       
			@Override
			public void run() {					
					int update_cnt = 0;
					// Runs until shutdown sets the flag. shutdown waits for this
					// loop to end.
					while(!mShutdwonInProgress){
						try{
							Thread.sleep(100);
							update_cnt++;
							// For example, the counter reaches 20 after about 2 seconds, or a
							// forced flag triggers a poll sooner. After the poll the service is
							// notified, and the counter and flag are reset.
							if((update_cnt >= TORRENT_PROGRESS_INTERVAL) || mForceUpdateProgress){
								updateTorrentProgress(mCurrentItem.getHashId());
								update_cnt = 0;
								DroiDownloaderService.onUpdateTorrentProgressFinished();
								mForceUpdateProgress = false;
							}
						} catch (Exception e) {
							// An exception is printed and the loop keeps running until shutdown
							// sets the flag.
							e.printStackTrace();
						}
					}			
				}
		};
		mTorrentProgressUpdateThread.start();
    }
}
