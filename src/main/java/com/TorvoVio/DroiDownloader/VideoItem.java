/*
 * Holds the record for one queued download (a video or a torrent). The record covers its URL,
 * title, file names, size and progress figures, and an integer lifecycle state with a secondary
 * pre-state and a URL-update state. It also holds an error code that maps to a user-facing
 * message. Each constructor takes the next number from a static counter, then resets the fields
 * through initData. The setAs... setters and a few others take the calling Thread and only act
 * when the item is unlocked or locked by that same thread, so a worker locks the item, updates it,
 * then unlocks it. Size changes raise a flag that a caller polls with needUpdateProgress2Db and
 * clears with clearUpdateProgress2DbFlag.
 */
package com.TorvoVio.DroiDownloader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoItem {
	public VideoItem() {
		assignID();
		initData();
	}
	
	/**
	 * Marks the item as carrying its own conversion settings; the flag and config are assigned
	 * after initData, which would otherwise set overrideConversionConfig back to false.
	 */
	public VideoItem(String url, OverridedVideoConversionConfig _overridedVideoConversionConfig) {
		assignID();
		initData();
		// Assigned after initData because initData sets url to an empty string.
		this.url = url;
		overrideConversionConfig = true;
		overridedConvConf = _overridedVideoConversionConfig;
	}
	
	
	public VideoItem(String url, String title) {
		assignID();
		initData();
		this.url = url;
		// initData never touches title, so the other constructors leave it null and
		// getDisplayTitle falls back to the URL.
		this.title = title;
	}
	
	/**
	 * Resets the URL, file names, counters, state codes and flags, but leaves title,
	 * downloadedSize, torrent data, hash, save time, lock and overridedConvConf unchanged.
	 */
	void initData(){
		url = "";
		videoFile = "";
		videoFileSavedTo = "";
		progress = 0;
		videoSize = 0;
		downloadSpeed = 0;
		timeRemaining = 0;
		videoState = 0;
		reported = false;
		errorCode = 0;
		audioFile = false;
		overrideConversionConfig = false;
		customItemDownload = false;
		updateSate = 0;
		videoPreState = 0;
	}
	
	/**
	 * Since the static counter starts at 0 and is incremented first, the first item gets ID 1, the
	 * next 2, and so on, across all instances in the process.
	 */
	void assignID() {
		internalID++;
		ID = internalID;
	}
	
	/**
	 * Sets the internal video identification (hash)
	 * @param hashId
	 */
	public void setHashId(String hashId) {
		mHashId = hashId;
	}
	
	/**
	 * Sets the video title
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * sets the download states (priorities) of files in an torrent
	 * @param filesPriorities
	 */
	public void setTorrentFilesPriorites(int[] filesPriorities) {
		torrentFilePriorities = filesPriorities;
	}	
	
	/**
	 * Updates the download priority of a file in the torrent (the priorities array grows if the file index is not present yet)
	 * @param fileIndex
	 * @param priority
	 */
	public void updateTorrentFilesPriority(int fileIndex, int priority) {
		if (torrentFilePriorities == null) {
			torrentFilePriorities = new int[fileIndex+1];
			for (int i=0; i < torrentFilePriorities.length; i++) { 
				torrentFilePriorities[i] = 1;   //; by default we download all torrent files (with a lower priority)
			}
		} else {
			// Growth example: old length 2 and fileIndex 4 give a new array of length 5, with
			// entries 0 and 1 copied, 2 to 4 set to 1, and then index 4 set to the priority.
			if (torrentFilePriorities.length < (fileIndex+1)) {
				int torrentFilePrioritiesOld[] = torrentFilePriorities;
				torrentFilePriorities = new int[fileIndex+1]; 
				for (int i=0; i < torrentFilePrioritiesOld.length; i++) { 
					torrentFilePriorities[i] = torrentFilePrioritiesOld[i];
				}
				
				for (int i=torrentFilePrioritiesOld.length; i < torrentFilePriorities.length; i++) { 
					torrentFilePriorities[i] = 1;   //; by default we download all torrent files (with a lower priority)
				}
			}
		}
		torrentFilePriorities[fileIndex] = priority;
	}

	/**
	 * Replaces the download priorities of all files in the torrent
	 * @param priorities
	 */
	public void updateTorrentFilesPriorityEx(int[] priorities) {
			// The caller's array itself is kept, so later writes to it by the caller show up here
			// and updateTorrentFilesPriority writes into it.
			torrentFilePriorities = priorities;
	}
	
	/**
	 * Gets the download states (priorities) of files in an torrent
	 * @return
	 */
	public int[] getTorrentFilePriorities() {
		return torrentFilePriorities;
	}
	
	/**
	 * Sets the torrent flag
	 * @param isTorrent
	 */
	public void setTorrentFlag(boolean isTorrent) {
		this.isTorrent = isTorrent;
	}
	
	/**
	 * Gets the torrent flag
	 * @return
	 */
	public boolean isTorrent() {
		return this.isTorrent;
	}
	
	/**
	 * Gets the internal video identification (hash)
	 * @return
	 */
	public String getHashId() {
		// Without a stored hash, the value is computed from the current URL with MyUtils.toMd5 on
		// every call and is not cached.
		if (!(mHashId == null))
			return mHashId;
		else 
			return MyUtils.toMd5(url);
	}	
	
	public void setSaveDate(Date date) {
		mSaveTime = date;
	}
	
	/**
	 * Gets the date and time the item was added to list
	 * @return
	 */
	public String getSaveDateString() {
		// Sets the save time to the current time on the first call, so later calls and getSaveDate
		// report the same moment.
		if (mSaveTime == null) 
			mSaveTime = new Date();
		
		// The format has no year; for example, 5 March at 14:07:09 prints as "03-05 14:07:09".
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss");
		return sdf.format(mSaveTime);
	}
	
	public Date getSaveDate() {
		return mSaveTime;
	}	
	
	public long getDownloadedSize() {
		return downloadedSize;
	}
	
	public void setDownloadedSize(long downloadedSize) {
		// The flag is raised only when the value actually changes, so repeated identical progress
		// reports do not trigger a database write.
		if (downloadedSize != this.downloadedSize)
			mNeedUpdateProgress2Db = true;
		
		this.downloadedSize = downloadedSize;
	}
	
	public boolean needUpdateProgress2Db(){
		return mNeedUpdateProgress2Db;
	}
	
	public void clearUpdateProgress2DbFlag() {
		mNeedUpdateProgress2Db = false;
	}
	
	/**
	 * Copies the download fields from another item. ID, title, downloadedSize, torrent data, hash,
	 * pre-state, update state and lock keep their current values. overridedConvConf ends up shared
	 * by reference.
	 */
	public void assign(VideoItem item) {
		url = item.getURL();
		videoFile = item.getVideoFile();
		videoFileSavedTo = item.getVideoFileSavedTo();
		progress = item.getProgress();
		videoSize = item.getVideoSize();
		downloadSpeed = item.getDownloadSpeed();
		timeRemaining = item.getTimeRemaining();
		videoState = item.getVideoState();
		reported = item.isReported();
		errorCode = item.getErrorCode();
		overrideConversionConfig = item.overrideConversionConfig;
		overridedConvConf = item.overridedConvConf;
		customItemDownload = item.isCustomDownload();
	}
	
	/**
	 * Succeeds only when no thread holds the item; a thread that already holds it also gets false.
	 */
	public boolean lock(Thread thread) {
		if (!isLocked()){
			locker = thread;
			return true;
		}
		else
			return false;
	}     
	
	/**
	 * Only the holding thread can release the lock; any other thread, or an unlocked item, gets
	 * false.
	 */
	boolean unlock(Thread thread) {
		if (isLocked() && locker == thread) {
			locker = null;
			return true;
		} else
			return false; 
	}
	
	public boolean isLocked() {
		return (locker != null);
	}
	
	public int getVideoState() {
		return videoState;
	}
	
	public String getDisplayTitle(){
		if (title == null || title.length() == 0)
			return url;
		else
			return title;
	}
	
	public String getVideoStateAsString(){
		
		String state = "-";
		
		// State values without a case here, such as vsSeeding and vsTorrentFinished, keep the "-"
		// default.
		switch(videoState) {
			case VideoState.vsNULL :
				state="-";
				break;
			case VideoState.vsGettingURL :
				// The pre-state tells a first information fetch apart from a refresh of an item
				// that was already queued for another step.
				state = ((videoPreState==VideoPreState.vpsNothing)?"Getting info...":"Updating info...");
				break;
			case VideoState.vsGettedURL :
				state = ((videoPreState==VideoPreState.vpsNothing)?"Ready":"Queued...");
				break;
			case VideoState.vsDownloading :
				state="Downloading...";
				break;
			case VideoState.vsDownloaded :
				state="Downloaded";
				break;
			case VideoState.vsConverting :
				state="Converting...";
				break;
			case VideoState.vsConverted :
				state="Converted";
				break;
			case VideoState.vsCompleted :
				state="Completed";
				break;
			case VideoState.vsCanceled :
				state="Canceled";
				break;
			case VideoState.vsBlocked :
				state="Blocked";
				break;
			case VideoState.vsError :
				state="Error";
				break;
			case VideoState.vsDeleted : 
				state="Deleted";
				break;
			case VideoState.vsPaused : 
				state="Paused";
				break;
			case VideoState.vsResuming : 
				state="Resuming...";
				break;
			case VideoState.vsNeedLogin : 
				state="Need login...";
				break;	
			case VideoState.vsReadyAndPaused :
				state="Paused";
				break;
		}
		
		return state;
	}

	/**
	 * True whenever the two counters match, including a fresh item where both are 0.
	 */
	public boolean downloadFinished(){
		return (videoSize == downloadedSize);
	}
	
	public boolean isNULL(){
		return (videoState == VideoState.vsNULL);
	}
	
	public boolean isReady(){
		return (videoState == VideoState.vsGettedURL);
	}
	
	public boolean isReadyAndPaused(){
		return (videoState == VideoState.vsReadyAndPaused);
	}
	
	public boolean isGettingURL(){
		return (videoState == VideoState.vsGettingURL);
	}
	
	public boolean isGettedURL(){ 
		return (videoState == VideoState.vsGettedURL);
	}
	
	public boolean isDownloadable(){
		return isReady() || isCanceled();
	}
	
	public boolean isDownloading(){
		// Seeding counts as downloading, so a seeding torrent is also busy, pauseable, and shows
		// percentage progress.
		return (videoState == VideoState.vsDownloading) || (videoState == VideoState.vsSeeding);
	}
	
	public boolean isDownloaded(){
		return (videoState == VideoState.vsDownloaded);
	}
	
	public boolean isConverted(){
		return (videoState == VideoState.vsConverted);
	}
	
	public boolean isConverting() {
		return (videoState == VideoState.vsConverting);
	}
	
	public boolean isCompleted(){
		return (videoState == VideoState.vsCompleted);
	}
	
	public boolean isBlocked(){
		return (videoState == VideoState.vsBlocked);
	}
	
	public boolean hasErrors(){
		return (videoState == VideoState.vsError);
	}
	
	/**
	 * Checks the codes 22, 28 to 33, and 102 from getErrorMessage; for example, errorCode 100 or
	 * 104 returns false.
	 */
	public boolean hasAnImportantError(){
		// invalid URL, any HTTP connection error or RTMP connect failure
		return (errorCode == 22 || (errorCode >= 28 && errorCode <= 33) || errorCode == 102); 
	}
	
	/**
	 * Removal and renaming are refused while any of these three states holds.
	 */
	public boolean isBussy(){
		return isGettingURL() || isDownloading() || isConverting();
	}
	
	public boolean isRemovable(){
		return !isBussy();
	}
	
	public boolean isRenameable(){
		return !isBussy();
	}
	
	public boolean isCanceled(){
		return videoState == VideoState.vsCanceled;
	}
	
	public boolean isDeleted(){
		return videoState == VideoState.vsDeleted;
	}
	
	public boolean isPauseable(){
		return isDownloading() || isResuming() || isReady();
	}
	
	public boolean isPaused(){
		return (videoState == VideoState.vsPaused);
	}
	
	/**
	 * Only stopped-with-problem states can be reset; a paused or completed item cannot.
	 */
	public boolean isResetable(){
		return isCanceled() || isBlocked() || hasErrors();
	}
	
	public boolean isAnyKindOfPaused(){
		return (isReadyAndPaused()|| isPaused());
	}
	
	public boolean isResuming(){
		return (videoState == VideoState.vsResuming);
	}
	
	public boolean isReported(){
		return reported;
	}
	
	public void setCanDownloadResume(boolean canResume) {
		mCanDownloadResume = canResume;
	}
	
	public boolean canResumable() {
		return mCanDownloadResume;
	}
	
	public boolean isPreStateNothing(){
		return videoPreState == VideoPreState.vpsNothing;
	}
	
	public boolean isPreDownloading(){
		return videoPreState == VideoPreState.vpsPreDownloading;
	}
	
	public boolean isPreResuming() {
		return videoPreState == VideoPreState.vpsPreResuming;
	}
	
	public boolean isPreResumingReadyPaused() {
		return videoPreState == VideoPreState.vpsPreResumingReadyPaused;
	}
	
	public boolean isCustomDownload(){
		return customItemDownload;
	}
	
	public boolean isUrlExpired(){
		// URL expiry is not checked
		return false;
	}

	public boolean isUpdatingUrl(){
		return updateSate == VideoUpdateState.vusUpdatingURL; 
	}
	
	public boolean needUpdateUrl(){
		return updateSate == VideoUpdateState.vusNeedUpdateURL;
	}
	
	public boolean needLogin(){
		return videoState == VideoState.vsNeedLogin;
	}

	public int getID(){
		return ID;
	}
	
	public boolean hasOverridedConversion(){
		return overrideConversionConfig;
	}
	
	public OverridedVideoConversionConfig getOverridedVideoConversionConfig(){
		return overridedConvConf;
	}
	
	/**
	 * A size of 0 means unknown and shows as "-".
	 */
	public String getDisplaySize() {
		if (videoSize == 0) {
			return "-";
		} else {
			return (MyUtils.fileSizeToString(videoSize));
		}
	}
	
	/**
	 * While active, shows MyUtils.floatToStr of progress with two decimals plus "%"; otherwise
	 * shows the state text.
	 */
	public String getDisplayProgress() {
		if (isDownloading() || isConverting()) {
			return (MyUtils.floatToStr(progress, 2)+"%");
		} else {
			return getVideoStateAsString();			
		}
	}
	
	public String getDisplayTimeRemaining() {
		if (isDownloading() || isConverting()) {
			return (MyUtils.secondsToHMS(timeRemaining, false, false));
		} else {
			return "-";			
		}
	}

	public String getDisplayDownloadSpeed() {
		if (isDownloading()) {
			return (MyUtils.fileSizeToString(downloadSpeed)+"/sec");
		} else {
			return "-";
		}
	}
	
	public String getURL(){
		return url;
	}
	
	public String getVideoFile(){
		return videoFile;
	}
	
	public String getVideoFileSavedTo(){
		return videoFileSavedTo;
	}
	
	public float getProgress(){
		return progress;
	}
	
	public long getVideoSize(){
		return videoSize;
	}
	
	public int getDownloadSpeed(){
		return downloadSpeed;
	}
	
	public int getTimeRemaining(){
		return timeRemaining;
	}
	
	public int getErrorCode(){
		return errorCode;
	}
	
	/**
	 * Code 0 yields an empty string, and an unlisted non-zero code such as 99 yields the generic
	 * connection error text.
	 */
	public String getErrorMessage(){
		
		String errMsg = "";
		
		if (errorCode == 0)
			return errMsg;
		
		switch(errorCode){
			case 20 :{
				errMsg = "Unable to create the destination dir";
				break;
			}
			case 21 :{
				errMsg = "Unable to create the destination file";
				break;
			}
			case 22 :{
				errMsg = "Invalid URL";
				break;
			}
			case 23 :{
				errMsg = "An another download is already active";
				break;
			}
			case 24 :{
				errMsg = "Invalid file size";
				break;
			}
			case 25 :{
				errMsg = "The video to resume is missing";
				break;
			}
			case 26 :{
				errMsg = "Unable resume the download";
				break;
			}
			case 27 :{
				errMsg = "Unable append data to file";
				break;
			}
			case 28 :{
				errMsg = "The maximum allowed http redirections has been reached";
				break;
			}
			case 29 :{
				errMsg = "The connection to the remote server timed out";
				break;
			}
			case 30 :{
				errMsg = "The remote server refused the connection (the server is not accepting requests)";
				break;
			}
			case 31 :{
				errMsg = "The remote host name was not found (invalid hostname)";
				break;
			}
			case 32 :{
				errMsg = "The access to the remote content was denied";
				break;
			}
			case 33 :{
				errMsg = "The remote content was not found at the server ";
				break;
			}
			case 100 :{
				errMsg = "flvstreamer is missing (impossible download from RTMP server)";
				break;
			}
			case 101 :{
				errMsg = "Unable to open the destination file";
				break;
			}
			case 102 :{
				errMsg = "Failed to connect with RTMP server";
				break;
			}
			case 103 :{
				errMsg = "Unable to resume the FLV file";
				break;
			}
			case 104 :{
				errMsg = "Download incomplete (due to download errors)";
				break;
			}
			case 105 :{
				errMsg = "Failed on initialize the pthread_create";
				break;
			}
			case 106 :{
				errMsg = "File to resume not found";
				break;
			}
			default: {
				errMsg = "Connection error: Unable to download the video";
				break;
			}
		}     //switch
		
		return errMsg;
	}
	
	Date getLastUpdateDateTime(){
		return lastUpdateDateTime;
	}
	
	/**
	 * The name is passed through MyUtils.htmlToStr before storing; the update is ignored if
	 * another thread holds the lock.
	 */
	void setVideoFile(String fileName, Thread thread){
		if (!isLocked() || thread == locker){
		
		String _fileName = fileName;
		
		videoFile = MyUtils.htmlToStr(_fileName);
		} //if
	}
	
	void setVideoFileSavedTo(String fileName){
		videoFileSavedTo = fileName;
	}
	
	/**
	 * Clamps to 0..100; for example, -5 is stored as 0 and 120 as 100.
	 */
	void setProgress(float _progress){
		if (_progress<0)
			_progress = 0;
		else if (_progress>100)
			_progress = 100;
		
		progress = _progress;
	}
	
	void setVideoSize(long _videoSize){
		// The comparison uses the raw argument, so passing -1 when the size is already 0 still
		// raises the flag, although 0 is stored again.
		if (videoSize!=_videoSize)
			mNeedUpdateProgress2Db = true;
		
		if (_videoSize < 0)
			_videoSize=0;
		
		videoSize = _videoSize;
	}
	
	void setDownloadSpeed(int dwnSpeed){
		// Negative speeds are stored as 0.
		downloadSpeed = (dwnSpeed<0)? 0 : dwnSpeed;
	}
	
	void setTimeRemaining(int remainingSeconds, Thread thread){
		if (!isLocked() || thread == locker){
		timeRemaining = (remainingSeconds<0) ? 0 : remainingSeconds ;
		} //if
	}
	
	void setErrorCode(int err, Thread thread){
		if (!isLocked() || thread == locker){
			errorCode = err;
		} //if
	}
	
	/**
	 * Unlike the setAs... methods, this writes the state without checking the lock.
	 */
	void setState(int state){
		videoState = state;
	}
	
	void setAsNULL(Thread thread){
		if (!isLocked() || thread == locker){
		videoState = VideoState.vsNULL;
		} //if
	}
	
	void setAsReady(Thread thread){
		setAsGettedURL(thread); //;set as if the info was already bringed
	}

	void setAsReadyAndPaused(Thread thread){
		if (!isLocked() || thread == locker){
		videoState = VideoState.vsReadyAndPaused;
		} //if
	}
	
	void setAsGettingURL(Thread thread){
		if (!isLocked() || thread == locker){
	 	videoState = VideoState.vsGettingURL;
		} //if
	}
	
	void setAsGettedURL(Thread thread){
		if (!isLocked() || thread == locker){
		videoState = VideoState.vsGettedURL;
		} //if
	}
	
	void setAsDownloading(Thread thread){
		if (!isLocked() || thread == locker){
		videoState = VideoState.vsDownloading;
		} //if
	}
	
	void setAsDownloaded(Thread thread){
		if (!isLocked() || thread == locker){
		videoState = VideoState.vsDownloaded;
		} //if
	}
	
	void setAsConverting(Thread thread){
		if (!isLocked() || thread == locker){
			videoState = VideoState.vsConverting;
		} //if
	}
	
	void setAsConverted(Thread thread){
		if (!isLocked() || thread == locker){
		videoState = VideoState.vsConverted;
		} //if
	}
	
	void setAsCompleted(Thread thread){
		if (!isLocked() || thread == locker){
		videoState = VideoState.vsCompleted;
		} //if
	}
	
	void setAsCanceled(Thread thread){
		if (!isLocked() || thread == locker){
		videoState = VideoState.vsCanceled;
		} //if
	}
	
	void setAsBlocked(Thread thread){
		if (!isLocked() || thread == locker){
		videoState = VideoState.vsBlocked;
		} //if
	}
	
	void setAsError(Thread thread){
		if (!isLocked() || thread == locker){
		videoState = VideoState.vsError;
		} //if
        }
	
	void setAsDeleted(Thread thread){
		if (!isLocked() || thread == locker){
		videoState = VideoState.vsDeleted;
		} //if
	}
	
	/**
	 * Pausing also clears the pre-state, so a pending download or resume step is dropped.
	 */
	void setAsPaused(Thread thread){
		if (!isLocked() || thread == locker){
			videoState = VideoState.vsPaused;
			videoPreState = VideoPreState.vpsNothing;
		}//if
	}
	
	void setAsResuming(Thread thread){
		if (!isLocked() || thread == locker){
			videoState = VideoState.vsResuming;
		}//if
	}
	
	void setAsReported(Thread thread){
		if (!isLocked() || thread == locker){
			reported = true;
		}//if
	}

	void setAsNeedLogin(Thread thread){
		if (!isLocked() || thread == locker){
			videoState = VideoState.vsNeedLogin;
		}//if
	}
	
	void setAsNothingPreState(){
		videoPreState = VideoPreState.vpsNothing;
	}
	
	void setCustomPreState(int _preVideoState){
		videoPreState = _preVideoState;
	}
	
	void setAsCustomDownload(){
		customItemDownload = true;
	}
	
	/**
	 * Records the state to return to after the URL refresh and marks the refresh as pending;
	 * neither this nor the next two methods checks the lock.
	 */
	void setAsNeedUpdateURL(int _preVideoState){
		videoPreState = _preVideoState;
		updateSate = VideoUpdateState.vusNeedUpdateURL;
	}
		
	void setAsUpdatingURL(){
		updateSate = VideoUpdateState.vusUpdatingURL;
	}
	
	void removeUpdatingURLStatus(){
		updateSate = VideoUpdateState.vusNothing;
	}
	
	void setLastUpdateDateTime(Date newDateTime){
		lastUpdateDateTime = newDateTime;
	}
		
	final static int TIMEOUT_MINS = 5;
	
	/**
	 * Non-static inner class, so instances can only be created through an existing VideoItem.
	 */
	public class OverridedVideoConversionConfig {
		public boolean convertVideo;
	}
	
	public class VideoUpdateState{
		public static final int vusNothing = 0;
		public static final int vusNeedUpdateURL = 1;
		public static final int vusUpdatingURL = 2;
	}
	
	public class VideoPreState{
		public static final int vpsNothing = 0;
		public static final int vpsPreDownloading = 1;
		public static final int vpsPreResuming = 2;
		public static final int vpsPreResumingReadyPaused = 3;
	}
	
	/**
	 * Integer codes stored in videoState; the is... and setAs... methods compare against and
	 * assign these values.
	 */
	public class VideoState{
		public static final int vsNULL = 0;
		public static final int vsGettingURL = 1;
		public static final int vsGettedURL = 2;
		public static final int vsDownloading = 3;
		public static final int vsDownloaded = 4;
		public static final int vsConverting = 5;
		public static final int vsConverted = 6;
		public static final int vsCompleted = 7;
		public static final int vsCanceled = 8;
		public static final int vsBlocked = 9;
		public static final int vsError = 10;
		public static final int vsDeleted = 11;
		public static final int vsPaused = 12;
		public static final int vsResuming = 13;
		public static final int vsNeedLogin = 14;
		public static final int vsReadyAndPaused = 15;
		public static final int vsSeeding = 16;
		public static final int vsTorrentFinished = 17;
	}
	
	
	
	private String TAG = "VideoItem";
	
	/**
	 * null means unlocked; otherwise it is the only thread whose lock-checked setters take effect.
	 */
	Thread locker=null;
	
	boolean isTorrent = false;
	int[] torrentFilePriorities = null;
	String mHashId = null;
	
	boolean mCanDownloadResume = false;
	
	Date mSaveTime = null;
	
	/**
	 * Set by setDownloadedSize and setVideoSize on change, cleared only by
	 * clearUpdateProgress2DbFlag.
	 */
	private boolean mNeedUpdateProgress2Db = false;
	
	String url;
	String title;
	String videoFile; 
	String videoFileSavedTo; 
	/**
	 * Compared with videoSize in downloadFinished; starts at 0 from Java defaults, since initData
	 * does not reset it.
	 */
	long downloadedSize; 
	float progress;
	long videoSize;
	int downloadSpeed; 
	int timeRemaining;
	int videoState;
	boolean reported;
	int errorCode;
	boolean audioFile;
	boolean overrideConversionConfig;
	OverridedVideoConversionConfig overridedConvConf;
	boolean customItemDownload;
	/**
	 * Holds one of the VideoUpdateState codes, set by setAsNeedUpdateURL, setAsUpdatingURL and
	 * removeUpdatingURLStatus.
	 */
	int	updateSate;
	int videoPreState; 
	int	ID;
	Date lastUpdateDateTime;
	
	/**
	 * Shared by all instances and only ever incremented by assignID.
	 */
	static int internalID = 0;
}
