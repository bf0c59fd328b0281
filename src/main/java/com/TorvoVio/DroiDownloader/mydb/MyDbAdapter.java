/*
 * Stores the downloader's records as serialized Java objects, one file per record, under a
 * versioned directory inside the default database path. open() resolves that directory into
 * mDataPath and creates four subdirectories, one for each kind of record, and every other instance
 * method builds its file paths from mDataPath, so open() must succeed first. Create and update
 * calls write one object with ObjectOutputStream, and fetch calls read it back through
 * openRecordStream, which accepts only the expected record class. RSS settings and search engines
 * get numeric file names from a per-instance counter, while downloads are keyed by their own id
 * and filters by their RSS setting id. I/O errors are printed and swallowed, never thrown to the
 * caller.
 */
package com.TorvoVio.DroiDownloader.mydb;

import android.content.Context;

import com.TorvoVio.DroiDownloader.MyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * File-backed store in which a directory plays the role of a table and a file plays the role of a
 * row; the table constants below are subdirectory names, not SQL tables.
 */
public class MyDbAdapter {
    private static String TAG = "MyDbAdapter";
    private final Context context;
    private String mDataPath = "";
    /**
     * The directory actually used is DATABASE_NAME followed by DATABASE_VERSION, so with version 1
     * it is "aDNewDb1/"; changing the version points every method at a different, empty directory.
     */
    private static final String DATABASE_NAME = "aDNewDb";
    private static final int DATABASE_VERSION = 1;
    private static final String DOWNLOADED_DB_TABLE = "downloaded";
    private static final String RSS_SETTINGS_TABLE = "rss_settings";
    private static final String RSS_FILTER_TABLE = "rss_filters";
    private static final String SEARCH_ENGINES_TABLE = "search_engines";
    
    /**
     * Highest RSS settings file index seen by this instance; -1 means the directory has not been
     * scanned yet. Deletes never lower it, so this instance never reuses an index.
     */
    private long mRssMaxIndex = -1;
    /**
     * Same role as mRssMaxIndex, but for the search engine directory.
     */
    private long mMaxSearchEngineIndex = -1;
    
    // Constructor of Download item db
    public MyDbAdapter(Context ctx) {
        // Only the context is kept here; mDataPath stays empty until open() fills it, and until
        // then record paths resolve relative to the process working directory.
        this.context = ctx;
    }
    
    /**
     * Wraps a stream so that every class descriptor it meets must name exactly recordClass; any
     * other class is refused with InvalidClassException before loading. That exception is an
     * IOException, so the fetch methods' IOException handlers catch it and the record is skipped
     * or null is returned.
     */
    private static ObjectInputStream openRecordStream(InputStream in, final Class<?> recordClass) throws IOException {
    	return new ObjectInputStream(in) {
    		@Override
    		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    			if (!recordClass.getName().equals(desc.getName()))
    				throw new InvalidClassException(desc.getName(), "Unexpected record class");
    			return super.resolveClass(desc);
    		}
    	};
    }
    
    /**
     * Returns true only when the versioned database directory exists under the app's internal
     * files directory; a missing files directory or an empty path gives false.
     */
    private static boolean internalStorageDbExist(Context context) {
		File internalFilePath = context.getFilesDir();
		if (internalFilePath == null)
			return false;
		String dbPath = internalFilePath.getAbsolutePath();
		if (dbPath == null || dbPath.length() == 0)
			return false;
		if (!dbPath.endsWith("/"))
			dbPath = dbPath + "/";
		dbPath = dbPath + DATABASE_NAME + String.valueOf(DATABASE_VERSION) + "/";
		File dir = new File(dbPath);
		if (!dir.exists())
			return false;
		return true;
	}
    
    /**
     * Copy the internal storage files to the default database path unless the db already exists there.
     * @param context
     * */
    public static boolean moveInternalDbToExternal(Context context) {
    	// Builds the destination the same way open() builds mDataPath, so extDbPath names the
    	// directory open() would use.
    	String extStorage = MyUtils.getDefaultDataBasePath(context);
		if (extStorage == null || extStorage.length() == 0)
			return false;
		String extDbPath = extStorage;
		if (!extDbPath.endsWith("/"))
			extDbPath = extDbPath + "/";
		extDbPath = extDbPath + DATABASE_NAME + String.valueOf(DATABASE_VERSION) + "/";
		File extFile = new File(extDbPath);
		// If the versioned directory already exists at the destination, nothing is copied and the
		// call reports success.
		if (extFile.exists())
			return true;
		File internalFilePath = context.getFilesDir();
		if (internalFilePath == null)
			return false;
		if (!internalFilePath.exists())
			return false;
		if (internalFilePath.getAbsoluteFile() != null && 
				internalFilePath.getAbsoluteFile().equals(extStorage))
			return false;
		boolean bSuccess = false;
		try {
			// Copies the whole internal files directory into the base path, not just the versioned
			// folder; an IOException or NullPointerException is printed and leaves bSuccess false.
			MyUtils.copyDirectory(internalFilePath, new File(extStorage));
			bSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (bSuccess)
			extFile.delete();
		return bSuccess;
    }
    
    // Open the database: create the record directories
	public boolean open() {
		// Without a context the default path cannot be resolved, so open() fails and mDataPath
		// stays empty.
		if (context == null)
			return false;
		this.mDataPath = MyUtils.getDefaultDataBasePath(context);
		if (this.mDataPath == null || this.mDataPath.length() == 0)
			return false;
		if (!this.mDataPath.endsWith("/"))
			this.mDataPath = this.mDataPath + "/";
		// For example a base path "<base>" becomes "<base>/aDNewDb1/"; the slash check above keeps
		// a base that already ends in "/" from gaining a doubled separator.
		this.mDataPath = this.mDataPath + DATABASE_NAME + String.valueOf(DATABASE_VERSION) + "/";
		// Create downloaded record directory
		String tmpStr = this.mDataPath + DOWNLOADED_DB_TABLE;
		File tmpDir = new File(tmpStr);
		if (!tmpDir.exists())
			tmpDir.mkdirs();
		// Create RSS settings record directory
		tmpStr = this.mDataPath + RSS_SETTINGS_TABLE;
		tmpDir = new File(tmpStr);
		if (!tmpDir.exists())
			tmpDir.mkdirs();
		// Create RSS filter record directory
		tmpStr = this.mDataPath + RSS_FILTER_TABLE;
		tmpDir = new File(tmpStr);
		if (!tmpDir.exists())
			tmpDir.mkdirs();
		// Create search engine record directory
		tmpStr = this.mDataPath + SEARCH_ENGINES_TABLE;
		tmpDir = new File(tmpStr);
		if (!tmpDir.exists())
			tmpDir.mkdirs();
		return true;
	}

	// Nothing to release; records are plain files
	public void close() {
	}
	
	///////////////////////////////Downloaded List///////////////////////////////
	/**Store a task back to the database. If a record with the same download id exists, it gets overwritten. 
	  * @param downloadId
	  * @param downloadTitle
	  * @param downloadDesc
	  * @param totalSize
	  * @param downloadedSize
	  * @param downloadUrl
	  * @param downloadPath
	  * @param downloadTime
	  * @param isTorrent
	  * @param state
	  * @param downloadExtra
	  * @return
	  */
	public boolean updateDownloadedItem(String downloadId, String downloadTitle, String downloadDesc, long totalSize, 
			long downloadedSize, String downloadUrl, String downloadPath, String downloadTime, int isTorrent, int state, 
			String downloadExtra) {
		// The download id is used directly as the file name, so each id maps to exactly one file.
		String tmpStr = mDataPath + DOWNLOADED_DB_TABLE + "/" + downloadId;
		File dbFile = new File(tmpStr);
		dbFile.exists();
		try {
			// FileOutputStream truncates an existing file, which is what makes this an overwrite
			// rather than an append of a second object.
			FileOutputStream fos = new FileOutputStream(tmpStr);
			ObjectOutputStream fout = new ObjectOutputStream(fos);
			fout.writeObject(new TaskDbItem(downloadId, downloadTitle, downloadDesc, totalSize, downloadedSize, downloadUrl, downloadPath, 
					downloadTime, isTorrent, state, downloadExtra));
			fout.close();
			fos.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Write errors are printed and caught above, so the caller gets true either way.
		return true;
	}
	
	/**Create a new record in the database. If the record with the download id already exists, -1 is returned, otherwise a positive nubmer will be returned.
	 * @param downloadId
	 * @param downloadTitle
	 * @param downloadDesc
	 * @param totalSize
	 * @param downloadedSize
	 * @param downloadUrl
	 * @param downloadPath
	 * @param downloadTime
	 * @param isTorrent
	 * @param state
	 * @param downloadExtra
	 * @return
	 */
	public long createDownloadedItem(String downloadId, String downloadTitle, String downloadDesc, long totalSize, 
			long downloadedSize, String downloadUrl, String downloadPath, String downloadTime, int isTorrent, int state, 
			String downloadExtra) {
		String tmpStr = mDataPath + DOWNLOADED_DB_TABLE + "/" + downloadId;
		File dbFile = new File(tmpStr);
		// The existence check is what separates create from update: an existing id is left
		// untouched and -1 is returned.
		if (dbFile.exists()) {
			return -1;
		}
		try {
			FileOutputStream fos = new FileOutputStream(tmpStr);
			ObjectOutputStream fout = new ObjectOutputStream(fos);
			fout.writeObject(new TaskDbItem(downloadId, downloadTitle, downloadDesc, totalSize, downloadedSize, downloadUrl, downloadPath, 
					downloadTime, isTorrent, state, downloadExtra));
			fout.close();
			fos.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns 1 once the write was attempted, even if one of the caught exceptions fired
		// during it.
		return 1;
	}
	
	/**Delete a record from the downloaded items list. 
	 * @param downloadId
	 * @return
	 */
	public boolean deleteDownloadedItem(String downloadId) {
		String tmpStr = mDataPath + DOWNLOADED_DB_TABLE + "/" + downloadId;
		File dbFile = new File(tmpStr);
		// Reports true when the file existed before the call, regardless of what delete() returns.
		if (dbFile.exists()) {
			dbFile.delete();
			return true;
		}
		return false;
	}
	
	/**Fetch all records in the downloaded items list
	 * @return null if the record directory doesn't exist 
	 */
	public ArrayList<TaskDbItem> fetchDownloaded() {
		String tmpStr = mDataPath + DOWNLOADED_DB_TABLE;
		File dbDir = new File(tmpStr);
		// A missing directory gives null, while an existing but empty directory gives an empty
		// list, so callers can tell "not opened" from "no records".
		if (!dbDir.exists())
			return null;
		ArrayList<TaskDbItem> ret = new ArrayList<TaskDbItem>();
		String[] fileNames = dbDir.list();
		if (fileNames == null || fileNames.length <= 0) 
			return ret;
		// Entries come in File.list() order, which is not sorted; a file that fails to open or
		// deserialize is printed and skipped, so the list can be shorter than the file count.
		for (int i = 0; i < fileNames.length; i++) {
			try {
				FileInputStream fis = new FileInputStream(tmpStr + "/" + fileNames[i]);
				ObjectInputStream fin = openRecordStream(fis, TaskDbItem.class);
				TaskDbItem one = (TaskDbItem) fin.readObject();
				ret.add(one);
				fin.close();
				fis.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (OptionalDataException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	public TaskDbItem fetchDownloaded(String downloadId) {
		String tmpStr = mDataPath + DOWNLOADED_DB_TABLE + "/" + downloadId;
		File dbFile = new File(tmpStr);
		// Null means either no file for this id or a read that failed in one of the handlers
		// below.
		if (!dbFile.exists()) 
			return null;
		TaskDbItem ret = null;
		try {
			FileInputStream fis = new FileInputStream(tmpStr);
			ObjectInputStream fin = openRecordStream(fis, TaskDbItem.class);
			ret = (TaskDbItem) fin.readObject();
			fin.close();
			fis.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	///////////////////////////////RSS List///////////////////////////////
	/**Create a new RSS item in the database under the next free index. Returns the new index, or -1 on failure.
	 * @param rssTitle
	 * @param rssUrl
	 * @param autoDownload
	 * @param checkInterval
	 * @param needAuth
	 * @param lastNew
	 * @param lastTime
	 * @param downloaded
	 * @param total
	 * @param newCount
	 * @param presaveNews
	 * @return
	 */
	public long createRssItem(String rssTitle, String rssUrl, int autoDownload, int checkInterval, int needAuth, 
			String lastNew, String lastTime, int downloaded, int total, int newCount, String presaveNews) {
		// The directory is scanned only on the first create for this instance; every file name
		// must parse as an integer, otherwise Integer.valueOf throws NumberFormatException, which
		// this method does not catch.
		if (mRssMaxIndex == -1) {
			String tmpStr = mDataPath + RSS_SETTINGS_TABLE;
			File dbDir = new File(tmpStr);
			if (!dbDir.exists())
				return -1;
			String[] fileNames = dbDir.list();
			if (fileNames == null || fileNames.length == 0) 
				mRssMaxIndex = 0;
			else {
				for (int i = 0; i < fileNames.length; i++) {
					// Example: files "1", "3" and "7" leave the counter at 7, so the new record is
					// written as "8"; an empty directory sets it to 0 and the first record becomes
					// "1".
					if (Integer.valueOf(fileNames[i]).intValue() > mRssMaxIndex)
						mRssMaxIndex = Integer.valueOf(fileNames[i]).intValue();
				}
			}
		}
		if (mRssMaxIndex < 0)
			return -1;
		// The counter is advanced before the existence check, so when "8" already exists the call
		// returns -1 and the next call tries "9".
		mRssMaxIndex ++;
		String tmpStr = mDataPath + RSS_SETTINGS_TABLE + "/" + mRssMaxIndex;
		File dbFile = new File(tmpStr);
		if (dbFile.exists())
			return -1;
		try {
			FileOutputStream fos = new FileOutputStream(tmpStr);
			ObjectOutputStream fout = new ObjectOutputStream(fos);
			// The index is also stored inside the record as its id, keeping the record's id equal
			// to its file name.
			fout.writeObject(new RssFeedDbItem(String.valueOf(mRssMaxIndex), rssTitle, rssUrl, autoDownload, 
					checkInterval, needAuth, lastNew, lastTime, downloaded, total, newCount, presaveNews));
			fout.close();
			fos.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The new index is returned even if the write failed, because the exceptions are only
		// printed.
		return mRssMaxIndex;
	}
	
	/**Store an RSS settings item back to the database. If a record with the same id exists, it gets overwritten. 
	 * @param rssId
	 * @param rssTitle
	 * @param rssUrl
	 * @param autoDownload
	 * @param checkInterval
	 * @param needAuth
	 * @param lastNew
	 * @param lastTime
	 * @param downloaded
	 * @param total
	 * @param newCount
	 * @param presaveNews
	 * @return
	 */
	public boolean updateRssItem(String rssId, String rssTitle, String rssUrl, int autoDownload, int checkInterval, 
			int needAuth, String lastNew, String lastTime, int downloaded, int total, int newCount, 
			String presaveNews) {
		// rssId is the file name, so it must match the index from createRssItem to overwrite that
		// record instead of adding a new file; the counter is not consulted or changed here.
		String tmpStr = mDataPath + RSS_SETTINGS_TABLE + "/" + rssId;
		File dbFile = new File(tmpStr);
		dbFile.exists();
		try {
			FileOutputStream fos = new FileOutputStream(tmpStr);
			ObjectOutputStream fout = new ObjectOutputStream(fos);
			fout.writeObject(new RssFeedDbItem(rssId, rssTitle, rssUrl, autoDownload, checkInterval, 
					needAuth, lastNew, lastTime, downloaded, total, newCount, presaveNews));
			fout.close();
			fos.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public RssFeedDbItem fetchRss(String rssId) {
		// Null or empty ids are refused here; otherwise the path would name the settings directory
		// itself or a file called "null".
		if (rssId == null || rssId.length() == 0)
			return null;
		String tmpStr = mDataPath + RSS_SETTINGS_TABLE + "/" + rssId;
		File dbFile = new File(tmpStr);
		if (!dbFile.exists())
			return null;
	
		RssFeedDbItem ret = null;
		try {
			FileInputStream fis = new FileInputStream(tmpStr);
			ObjectInputStream fin = openRecordStream(fis, RssFeedDbItem.class);
			ret = (RssFeedDbItem) fin.readObject();
			fin.close();
			fis.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Removes only the settings file; any filter stored under the same id in the filter directory
	 * is left in place.
	 */
	public boolean deleteRssSetting(String rssId) {
		String tmpStr = mDataPath + RSS_SETTINGS_TABLE + "/" + rssId;
		File dbFile = new File(tmpStr);
		if (dbFile.exists()) {
			dbFile.delete();
			return true;
		}
		return false;
	}
	
	/**
	 * Same shape as fetchDownloaded(): null for a missing directory, an empty list for no files,
	 * unreadable files skipped.
	 */
	public ArrayList<RssFeedDbItem> fetchRss() {
		String tmpStr = mDataPath + RSS_SETTINGS_TABLE;
		File dbDir = new File(tmpStr);
		if (!dbDir.exists())
			return null;
		ArrayList<RssFeedDbItem> ret = new ArrayList<RssFeedDbItem>();
		String[] fileNames = dbDir.list();
		if (fileNames == null || fileNames.length <= 0) 
			return ret;
		for (int i = 0; i < fileNames.length; i++) {
			try {
				FileInputStream fis = new FileInputStream(tmpStr + "/" + fileNames[i]);
				ObjectInputStream fin = openRecordStream(fis, RssFeedDbItem.class);
				RssFeedDbItem one = (RssFeedDbItem) fin.readObject();
				ret.add(one);
				fin.close();
				fis.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (OptionalDataException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	///////////////////////////////RSS Filter List///////////////////////////////
	public boolean updateRssFilterItem(String rssSettingId, String filterStrings, int isRegularExpression) {
		// Filters are keyed by the RSS setting id, so each setting has at most one filter record,
		// and a new call replaces the earlier one.
		String tmpStr = mDataPath + RSS_FILTER_TABLE + "/" + rssSettingId;
		File dbFile = new File(tmpStr);
		dbFile.exists();
		try {
			FileOutputStream fos = new FileOutputStream(tmpStr);
			ObjectOutputStream fout = new ObjectOutputStream(fos);
			fout.writeObject(new RssFeedFilterItem(rssSettingId, filterStrings, isRegularExpression));
			fout.close();
			fos.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public boolean deleteRssFilterItem(String rssSettingId) {
		String tmpStr = mDataPath + RSS_FILTER_TABLE + "/" + rssSettingId;
		File dbFile = new File(tmpStr);
		if (dbFile.exists()) {
			dbFile.delete();
			return true;
		}
		return false;
	}
	
	/**
	 * Null when the id is empty, no filter exists, or deserialization fails.
	 */
	public RssFeedFilterItem fetchRssFilter(String rssSettingId) {
		if (rssSettingId == null || rssSettingId.length() == 0)
			return null;
		String tmpStr = mDataPath + RSS_FILTER_TABLE + "/" + rssSettingId;
		File dbFile = new File(tmpStr);
		if (!dbFile.exists())
			return null;
	
		RssFeedFilterItem ret = null;
		try {
			FileInputStream fis = new FileInputStream(tmpStr);
			ObjectInputStream fin = openRecordStream(fis, RssFeedFilterItem.class);
			ret = (RssFeedFilterItem) fin.readObject();
			fin.close();
			fis.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	///////////////////////////////Search Engine List///////////////////////////////
	/**Create a new engine item in the database under the next free index. Returns the new index, or -1 on failure.
	  * @param engineTitle
	  * @param engineUrl
	  * @param useCookies
	  * @param useTorProxy
	  * @param usePhpProxy
	  * @param needLogin
	  * @param userId
	  * @param userName
	  * @param userPass
	  * @param extraHeaders
	  * @return
	  */
	public long createEngineItem(String engineTitle, String engineUrl, int useCookies, String useTorProxy, 
			String usePhpProxy, String needLogin, String userId, String userName, String userPass, 
			String extraHeaders) {
		// Same index scheme as createRssItem, using the search engine directory and its own
		// counter; file names there must be integers too.
		if (mMaxSearchEngineIndex == -1) {
			String tmpStr = mDataPath + SEARCH_ENGINES_TABLE;
			File dbDir = new File(tmpStr);
			if (!dbDir.exists())
				return -1;
			String[] fileNames = dbDir.list();
			if (fileNames == null || fileNames.length == 0) 
				mMaxSearchEngineIndex = 0;
			else {
				for (int i = 0; i < fileNames.length; i++) {
					if (Integer.valueOf(fileNames[i]).intValue() > mMaxSearchEngineIndex)
						mMaxSearchEngineIndex = Integer.valueOf(fileNames[i]).intValue();
				}
			}
		}
		if (mMaxSearchEngineIndex < 0)
			return -1;
		mMaxSearchEngineIndex ++;
		String tmpStr = mDataPath + SEARCH_ENGINES_TABLE + "/" + mMaxSearchEngineIndex;
		File dbFile = new File(tmpStr);
		if (dbFile.exists())
			return -1;
		try {
			FileOutputStream fos = new FileOutputStream(tmpStr);
			ObjectOutputStream fout = new ObjectOutputStream(fos);
			// The new index, as a string, becomes the engine id stored in the record.
			fout.writeObject(new EngineDbItem(String.valueOf(mMaxSearchEngineIndex), engineTitle, 
					engineUrl, useCookies, useTorProxy, usePhpProxy, needLogin, userId, userName, userPass, 
					extraHeaders));
			fout.close();
			fos.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mMaxSearchEngineIndex;
	}
	
	/**Store an engine item back to the database. If a record with the same engine id exists, it gets overwritten. 
	  * @param engineId
	  * @param engineTitle
	  * @param engineUrl
	  * @param useCookies
	  * @param useTorProxy
	  * @param usePhpProxy
	  * @param needLogin
	  * @param userId
	  * @param userName
	  * @param userPass
	  * @param extraHeaders
	  * @return
	  */
	public boolean updateEngineItem(String engineId, String engineTitle, String engineUrl, int useCookies, 
			String useTorProxy, String usePhpProxy, String needLogin, String userId, String userName, 
			String userPass, String extraHeaders) {
		// engineId is the file name; passing an id with no existing file creates a new record
		// outside the numeric counter's knowledge.
		String tmpStr = mDataPath + SEARCH_ENGINES_TABLE + "/" + engineId;
		File dbFile = new File(tmpStr);
		dbFile.exists();
		try {
			FileOutputStream fos = new FileOutputStream(tmpStr);
			ObjectOutputStream fout = new ObjectOutputStream(fos);
			fout.writeObject(new EngineDbItem(engineId, engineTitle, engineUrl, useCookies, useTorProxy, 
					usePhpProxy, needLogin, userId, userName, userPass, extraHeaders));
			fout.close();
			fos.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public EngineDbItem fetchEngine(String engineId) {
		if (engineId == null || engineId.length() == 0)
			return null;
		// Reached only for a non-empty id, which is used directly as the file name.
		String tmpStr = mDataPath + SEARCH_ENGINES_TABLE + "/" + engineId;
		File dbFile = new File(tmpStr);
		if (!dbFile.exists())
			return null;
		
		EngineDbItem ret = null;
		try {
			FileInputStream fis = new FileInputStream(tmpStr);
			ObjectInputStream fin = openRecordStream(fis, EngineDbItem.class);
			ret = (EngineDbItem) fin.readObject();
			fin.close();
			fis.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**Delete a record from the search engine list. 
	  * @param engineId
	  * @return
	  */
	public boolean deleteEngine(String engineId) {
		String tmpStr = mDataPath + SEARCH_ENGINES_TABLE + "/" + engineId;
		File dbFile = new File(tmpStr);
		// Returns true when the file existed before the call; the engine counter is not lowered,
		// so the freed index is not reused by this instance.
		if (dbFile.exists()) {
			dbFile.delete();
			return true;
		}
		return false;
	}
	
	/**Fetch all records in the search engine list
	  * @return null if the record directory doesn't exist 
	  */
	public ArrayList<EngineDbItem> fetchEngines() {
		String tmpStr = mDataPath + SEARCH_ENGINES_TABLE;
		File dbDir = new File(tmpStr);
		if (!dbDir.exists())
			return null;
		ArrayList<EngineDbItem> ret = new ArrayList<EngineDbItem>();
		String[] fileNames = dbDir.list();
		if (fileNames == null || fileNames.length <= 0) 
			return ret;
		// Each file must hold an EngineDbItem; a file holding any other class fails the
		// openRecordStream check and is skipped.
		for (int i = 0; i < fileNames.length; i++) {
			try {
				FileInputStream fis = new FileInputStream(tmpStr + "/" + fileNames[i]);
				ObjectInputStream fin = openRecordStream(fis, EngineDbItem.class);
				EngineDbItem one = (EngineDbItem) fin.readObject();
				ret.add(one);
				fin.close();
				fis.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (OptionalDataException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
