/*
 * Wraps one SQLite database for the downloader and exposes the column names and cursor indexes for
 * a download table and an RSS feed settings table. A caller builds the adapter with a Context and
 * calls open() or open(boolean) to get a database through the nested helper. It then runs
 * fetchDownloaded() or fetchRss() to get a cursor already on its first row, and calls close() to
 * release the helper. The helper and database handles are shared state: both are null while closed
 * and both are set after a successful open. The two fetch methods return null when the database
 * handle is null.
 */
package com.TorvoVio.DroiDownloader.mydb;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class sqlDbAdapter {
    /**
     * Column names of the downloaded table, used both in DOWNLOADED_DB_CREATE and as the
     * projection in fetchDownloaded().
     */
    public static final String KEY_DOWNLOAD_ID = "_id";
    public static final String KEY_DOWNLOAD_TITLE = "download_title";
    public static final String KEY_DOWNLOAD_DESC = "download_desc";
    public static final String KEY_DOWNLOAD_TOTAL_SIZE = "download_total_size";
    public static final String KEY_DOWNLOAD_DOWNLOADED_SIZE = "download_downloaded_size";
    public static final String KEY_DOWNLOAD_URL = "download_url";
    public static final String KEY_DOWNLOAD_SIVE_PATH = "download_path";
    public static final String KEY_DOWNLOAD_DOWNLOAD_TIME = "download_time";
    public static final String KEY_DOWNLOAD_IS_TORRENT = "download_is_torrent";
    public static final String KEY_DOWNLOAD_STATE = "download_state";
    public static final String KEY_DOWNLOAD_EXTRA = "download_extra";

    /**
     * Column names of the rss_settings table; its id shares the name _id with the downloaded table
     * because each lives in its own table.
     */
    public static final String KEY_RSS_SETTINGS_ID = "_id";
    public static final String KEY_RSS_SETTINGS_TITLE = "rss_settings_title";
    public static final String KEY_RSS_SETTINGS_URL = "rss_settings_url";
    public static final String KEY_RSS_SETTINGS_AUTO_DOWNLOAD = "rss_settings_auto_download";
    public static final String KEY_RSS_SETTINGS_CHECK_INTERVAL = "rss_settings_check_interval";
    public static final String KEY_RSS_SETTINGS_NEED_AUTH = "rss_settings_need_auth";
    public static final String KEY_RSS_SETTINGS_LAST_NEWS = "rss_settings_last_news";
    public static final String KEY_RSS_SETTINGS_LAST_TIME = "rss_settings_last_time";
    public static final String KEY_RSS_SETTINGS_DOWNLOADED = "rss_settings_rss_downloaded";
    public static final String KEY_RSS_SETTINGS_TOTAL = "rss_settings_rss_total";
    public static final String KEY_RSS_SETTINGS_NEW_COUNT = "rss_settings_rss_new_count";
    public static final String KEY_RSS_SETTINGS_PRESAVE_NEWS = "rss_settings_presave_news";

    /**
     * Cursor column indexes for rows from fetchDownloaded(). Each value must equal the position of
     * the matching name in that method's projection array, so reordering either side means
     * reordering both.
     */
    public static final int KEY_DOWNLOAD_ID_NUM = 0;
    public static final int KEY_DOWNLOAD_TITLE_NUM = 1;
    public static final int KEY_DOWNLOAD_DESC_NUM = 2;
    public static final int KEY_DOWNLOAD_TOTAL_SIZE_NUM = 3;
    public static final int KEY_DOWNLOAD_DOWNLOADED_SIZE_NUM = 4;
    public static final int KEY_DOWNLOAD_URL_NUM = 5;
    public static final int KEY_DOWNLOAD_SIVE_PATH_NUM = 6;
    public static final int KEY_DOWNLOAD_DOWNLOAD_TIME_NUM = 7;
    public static final int KEY_DOWNLOAD_IS_TORRENT_NUM = 8;
    public static final int KEY_DOWNLOAD_STATE_NUM = 9;
    public static final int KEY_DOWNLOAD_EXTRA_NUM = 10;

    /**
     * Cursor column indexes for rows from fetchRss(), following its projection order; for example,
     * PRESAVE_NEWS at 11 is the twelfth and last entry.
     */
    public static final int KEY_RSS_SETTINGS_ID_NUM = 0;
    public static final int KEY_RSS_SETTINGS_TITLE_NUM = 1;
    public static final int KEY_RSS_SETTINGS_URL_NUM = 2;
    public static final int KEY_RSS_SETTINGS_AUTO_DOWNLOAD_NUM = 3;
    public static final int KEY_RSS_SETTINGS_CHECK_INTERVAL_NUM = 4;
    public static final int KEY_RSS_SETTINGS_NEED_AUTH_NUM = 5;
    public static final int KEY_RSS_SETTINGS_LAST_NEWS_NUM = 6;
    public static final int KEY_RSS_SETTINGS_LAST_TIME_NUM = 7;
    public static final int KEY_RSS_SETTINGS_DOWNLOADED_NUM = 8;
    public static final int KEY_RSS_SETTINGS_TOTAL_NUM = 9;
    public static final int KEY_RSS_SETTINGS_NEW_COUNT_NUM = 10;
    public static final int KEY_RSS_SETTINGS_PRESAVE_NEWS_NUM = 11;

    private static String TAG = "sqlDbAdapter";

    /**
     * Helper and open database handle. Both are null while the adapter is closed, and
     * open(boolean) only creates a new pair when the helper is null.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_NAME = "DroiDownloader";
    private static final String RSS_SETTINGS_TABLE = "rss_settings";
    private static final String DOWNLOADED_DB_TABLE = "downloaded";

    /**
     * Version passed to SQLiteOpenHelper; Android compares it with the version stored in the
     * database file to decide whether onCreate or onUpgrade runs.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Schema for rss_settings: an autoincrement integer id, text columns defaulting to the empty
     * string and int columns defaulting to 0. A row inserted with only a title and URL therefore
     * reads back with zero counters and empty time and news fields.
     */
    private static final String RSS_SETTING_TABLE_CREATE =
            "create table " + RSS_SETTINGS_TABLE + " ("+KEY_RSS_SETTINGS_ID+" integer primary key autoincrement, "+
                    KEY_RSS_SETTINGS_TITLE+" text default '', "+
                    KEY_RSS_SETTINGS_URL+" text default '', "+
                    KEY_RSS_SETTINGS_AUTO_DOWNLOAD+" int default 0, "+
                    KEY_RSS_SETTINGS_CHECK_INTERVAL+" int default 0,"+
                    KEY_RSS_SETTINGS_NEED_AUTH+" int default 0,"+
                    KEY_RSS_SETTINGS_LAST_NEWS+" text default '', "+
                    KEY_RSS_SETTINGS_LAST_TIME+" text default '', "+
                    KEY_RSS_SETTINGS_DOWNLOADED+" int default 0, "+
                    KEY_RSS_SETTINGS_TOTAL+" int default 0, "+
                    KEY_RSS_SETTINGS_NEW_COUNT+" int default 0, "+
                    KEY_RSS_SETTINGS_PRESAVE_NEWS+" text default '' "
                    +");";

    /**
     * Schema for downloaded: the id is a text primary key, sizes are bigint counters starting at
     * 0, and the download time defaults to CURRENT_DATE, the insertion day in SQLite's YYYY-MM-DD
     * form.
     */
    private static final String DOWNLOADED_DB_CREATE = "create table " + DOWNLOADED_DB_TABLE + " " + "("
            + KEY_DOWNLOAD_ID
            + " text primary key"
            + ", " +KEY_DOWNLOAD_TITLE + " text default ''" // 任务的标题
            + ", " +KEY_DOWNLOAD_DESC + " text default ''"
            + ", " +KEY_DOWNLOAD_TOTAL_SIZE + " bigint default 0" // 文件的总大小
            + ", " +KEY_DOWNLOAD_DOWNLOADED_SIZE + " bigint default 0" // 已下载的大小
            + ", " +KEY_DOWNLOAD_URL + " text default ''"
            + ", " +KEY_DOWNLOAD_SIVE_PATH + " text default ''" // 文件的保存路径
            + ", " +KEY_DOWNLOAD_DOWNLOAD_TIME + " date default CURRENT_DATE" // 任务开始下载的时间
            + ", " +KEY_DOWNLOAD_IS_TORRENT + " int default 0" // 一个BOOL值，表示任务是否是种子
            + ", " +KEY_DOWNLOAD_STATE + " int default 0" //任务的状态
            + ", " +KEY_DOWNLOAD_EXTRA + " text default ''" //预留字段
            + " " + ");";

    /**
     * Only stores the context; no database work happens until open is called.
     */
    public sqlDbAdapter(Context ctx){
        this.context = ctx;
        mDbHelper = null;
        mDb = null;
    }

    /**
     * Opens for writing and reports success as a boolean instead of throwing. Exceptions are
     * printed and swallowed. If no database handle was obtained, the helper is closed and cleared
     * so a later call starts over, and false is returned. Calling it while already open returns
     * true without reopening.
     */
    public boolean open(){
        boolean bRet = false;
        try {
            open(false);
            bRet = true;
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if(mDb == null){
            if(mDbHelper != null){
                mDbHelper.close();
            }
            mDbHelper = null;
            bRet = false;
        }
        return bRet;
    }
    /**
     * Creates the helper and gets a readable or writable database only when no helper exists; if
     * the adapter is already open, the mode argument is ignored and the existing handle is kept.
     * An exception from getting the database propagates and leaves mDbHelper set but mDb null,
     * which the boolean open() cleans up.
     */
    public sqlDbAdapter open(boolean asReadOnly) throws SQLException{
        if(mDbHelper == null){
            mDbHelper = new DatabaseHelper(context);
            if(asReadOnly){
                mDb = mDbHelper.getReadableDatabase();
            } else {
                mDb = mDbHelper.getWritableDatabase();
            }

        }
        return this;
    }
    /**
     * Can be called when already closed; it resets both handles so the next open creates a fresh
     * helper.
     */
    public void close(){
        if(mDbHelper!=null){
            mDbHelper.close();
        }
        mDbHelper=null;
        mDb=null;
    }

    /**
     * Queries every column of every downloaded row, in the order of the KEY_DOWNLOAD_*_NUM
     * indexes. Returns null when the adapter is closed, when the query throws, or when the table
     * has no rows. Otherwise the cursor is already on its first row, and the caller owns it and
     * must close it.
     */
    public Cursor fetchDownloaded() throws SQLException{
        if(mDb == null){
            return null;
        }
        Cursor mCursor = null;
        try {
            mCursor =  mDb.query(DOWNLOADED_DB_TABLE, new String[] { KEY_DOWNLOAD_ID,
                            KEY_DOWNLOAD_TITLE,//1
                            KEY_DOWNLOAD_DESC,//2
                            KEY_DOWNLOAD_TOTAL_SIZE,//3
                            KEY_DOWNLOAD_DOWNLOADED_SIZE,//4
                            KEY_DOWNLOAD_URL,//5
                            KEY_DOWNLOAD_SIVE_PATH,//6
                            KEY_DOWNLOAD_DOWNLOAD_TIME,//7
                            KEY_DOWNLOAD_IS_TORRENT,//8
                            KEY_DOWNLOAD_STATE,//9
                            KEY_DOWNLOAD_EXTRA,//10
                    },
                            null, null, null, null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // moveToFirst is false on an empty result, so an empty table is reported as null rather
        // than as an empty cursor, and the cursor is closed here.
        boolean bRet = false;
        if(mCursor != null){
            bRet = mCursor.moveToFirst();
        }
        if(!bRet){
            if(mCursor!=null){
                mCursor.close();
            }
            mCursor = null;
        }

        return mCursor;
    }
    /**
     * Same contract as fetchDownloaded() for rss_settings rows, with columns in the order of the
     * KEY_RSS_SETTINGS_*_NUM indexes; for example, getInt(10) reads the new count.
     */
    public Cursor fetchRss() throws SQLException{
        if(mDb == null){
            return null;
        }
        Cursor mCursor = null;
        try {
            mCursor = mDb.query(RSS_SETTINGS_TABLE, new String[]{KEY_RSS_SETTINGS_ID,
                            KEY_RSS_SETTINGS_TITLE, KEY_RSS_SETTINGS_URL,
                            KEY_RSS_SETTINGS_AUTO_DOWNLOAD,
                            KEY_RSS_SETTINGS_CHECK_INTERVAL,
                            KEY_RSS_SETTINGS_NEED_AUTH,
                            KEY_RSS_SETTINGS_LAST_NEWS,
                            KEY_RSS_SETTINGS_LAST_TIME,
                            KEY_RSS_SETTINGS_DOWNLOADED, KEY_RSS_SETTINGS_TOTAL,
                            KEY_RSS_SETTINGS_NEW_COUNT, KEY_RSS_SETTINGS_PRESAVE_NEWS
                    },
                    null, null, null, null, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        boolean bRet = false;
        if(mCursor != null){
            bRet = mCursor.moveToFirst();
        }
        if(!bRet){
            if(mCursor!=null){
                mCursor.close();
            }
            mCursor = null;
        }
        return mCursor;
    }
    /**
     * Drops both tables through the open handle, so the adapter must be open first; IF EXISTS
     * makes the call a no-op for a table that is already absent.
     */
    public void dropDbTables(){
        mDb.execSQL("DROP TABLE IF EXISTS "+DOWNLOADED_DB_TABLE);
        mDb.execSQL("DROP TABLE IF EXISTS "+RSS_SETTINGS_TABLE);
    }
    /**
     * Context captured by the constructor and handed to each new DatabaseHelper.
     */
    private final Context context;

    /**
     * Opens the named database file at DATABASE_VERSION; its create and upgrade callbacks run
     * inside getReadableDatabase or getWritableDatabase.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper{
        DatabaseHelper(Context ctx){
            super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

}
