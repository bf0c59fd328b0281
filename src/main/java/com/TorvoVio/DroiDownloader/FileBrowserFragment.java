/*
 * Shows the contents of one directory in a list and lets the user enter folders, go up a level,
 * open files with other apps, hand .torrent files to the host, and delete entries after
 * confirmation. Listing runs on one background thread at a time. That thread sorts the entries and
 * stores them in mTmpCurrentFileList, with the new path in mCurrentDir, under mShowingLock. It
 * then sends MSG_LIST_FILES_FOR_LISTVIEW_FINISHED to mHandler, which swaps the list into the
 * adapter and updates the path and free-space labels. Row taps, the back menu item,
 * handleUpperFolder, deletions and FileIndexFragment all navigate through
 * refreshFilesViewInThread, which refuses while a listing is still running. The host supplies
 * callbacks through OnFileBrowseHanlder, either by implementing it or via initOnFileBrowseHanlder.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FileBrowserFragment extends Fragment {
    
    View mMainView = null;
    Activity mParentActivity = null;
    
    /**
     * Starts at the external storage root; initArguments, saved state or the host's default folder
     * can replace it before the first listing, and after that a successful listing is what updates
     * it.
     */
    private String mCurrentDir = MyUtils.getExternalDir(false);
    private String mCurrentFile = "";    
    /**
     * When true the listing keeps only directories and drops files.
     */
    private boolean mSelectFolder = false;

    /**
     * When set, onCreateView skips its initial listing; it is cleared at the end of onCreateView
     * and after each listing is displayed.
     */
    private boolean mIsRestored = false;
    private TextView mDirView = null;
    private TextView mSpaceView = null;
    private ListView mMainListView = null;    

    FileBrowserFragment mThis = null;
    OnFileBrowseHanlder mFileBrowseHandler = null;
    
    String TAG = "FileBrowserFragment";
    
        
    public static final int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;
    public static final int MSG_CANCEL = 11;
    private static final int FILE_OPEN_ID = 40;
    private static final int FILE_REMOVE_ID = 41;    
    
    private File mToRemveFile = null;
    /**
     * Guards the hand-off of mTmpCurrentFileList and mCurrentDir between the listing thread and
     * showFileListView.
     */
    private ReentrantLock mShowingLock = new ReentrantLock();
    fileListAdapter mFileListAdapter = null;     

    /**
     * Built with the default constructor, so it is tied to the looper of the thread that
     * constructs the fragment; listing results are applied on that thread, not on the listing
     * thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LIST_FILES_FOR_LISTVIEW_FINISHED:
                showFileListView();
                mIsRestored = false;
                break;
            }
        }        
    };    
    
    /**
     * The returned fragment first lists currentDirPath, unless saved state replaces it or the path
     * is empty and the host's default folder is used.
     */
    static FileBrowserFragment newInstance(String currentDirPath) {
        FileBrowserFragment fbFrag = new FileBrowserFragment();
        fbFrag.initArguments(currentDirPath);
        return fbFrag;
    }

    /**
     * Records the path both in the arguments bundle, under the same key onSaveInstanceState uses,
     * and directly in mCurrentDir.
     */
    public void initArguments(String currentDirPath) {
        Bundle bundle = new Bundle();
        bundle.putString("mCurrentDir", currentDirPath);
        setArguments(bundle);
        mCurrentDir = currentDirPath;
    }

    public String getCurrentFolder() {
        return mCurrentDir;
    }


    public void initOnFileBrowseHanlder(OnFileBrowseHanlder myfileBrowseHandler) {
        mFileBrowseHandler = myfileBrowseHandler;
    }
    /**
     * The context must be an Activity or the cast throws. If it also implements
     * OnFileBrowseHanlder, it replaces any handler set through initOnFileBrowseHanlder; otherwise
     * the ClassCastException is printed and the earlier handler stays. Preferences are re-read on
     * each attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mParentActivity = (Activity) context;
        OnFileBrowseHanlder fileBrowseHandler = null;
        
        try {
            fileBrowseHandler = (OnFileBrowseHanlder)context;
        } catch(ClassCastException e) {
            e.printStackTrace();
        }
        
        if(fileBrowseHandler != null) {
            mFileBrowseHandler = fileBrowseHandler;
        }
        loadPreferences();
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    
    }    
   
    @Override 
    public void onSaveInstanceState(Bundle outState) { 
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentDir", mCurrentDir);
    }
    @Override 
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The back item, id 202, appears only when a handler exists and agrees to show browse
        // menus; onOptionsItemSelected matches the same id.
        if(mFileBrowseHandler == null || !mFileBrowseHandler.shouldShowBrowseOptionMenus()) {
            return;
        }
        MenuItem upper = menu.add(Menu.NONE, 202, 202, R.string.back);
        upper.setIcon(R.drawable.ic_back_holo_dark);
        upper.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    @Override 
    public void onPrepareOptionsMenu(Menu menu) {
    }
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu route passes true, so going up is allowed even from the external storage root.
        if(item.getItemId() == 202) {
            handleUpperFolder(true);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Goes to the parent by cutting mCurrentDir at its last slash, e.g. "/sdcard/Download" becomes
     * "/sdcard", and "/sdcard" becomes the empty string, which is replaced by "/". Returns false
     * at "/", or when usingMenu is false and the current folder is already the external storage
     * root. Otherwise it returns true once it has asked for the parent listing, even if
     * refreshFilesViewInThread declined because a listing was busy.
     */
    public boolean handleUpperFolder(boolean usingMenu) {
        boolean ret = false;
        if(!usingMenu) {
            String rootFolder = MyUtils.getExternalDir(false);
            if(rootFolder != null && mCurrentDir != null) {
                if(mCurrentDir.equals(rootFolder)) {
                    return ret;
                }
            }
        }
        String tmpParentDir = null;
        if(!mCurrentDir.equals("/")) {
            mCurrentFile = "";
            // A path without any slash goes straight to the root.
            if(mCurrentDir.lastIndexOf("/") < 0) {
                tmpParentDir = "/";
            } else {
                tmpParentDir = mCurrentDir.substring(0, mCurrentDir.lastIndexOf("/"));
            }
            if(tmpParentDir == null || tmpParentDir.length() == 0) {
                tmpParentDir = "/";
            }
            refreshFilesViewInThread(tmpParentDir);
            ret = true;
        }
        return ret;
    }
    /**
     * Looks up the labels and list, installs the row tap handler, settles mCurrentDir, then
     * attaches an adapter and starts the first listing.
     */
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.file_browser_fragment, container, false);
        View layoutMain = mMainView;
        OnFileBrowseHanlder fileBrowseHandler = mFileBrowseHandler;
        ListView listView = null;
       
        mDirView = (TextView)mMainView.findViewById(R.id.browse_dir);              
        mSpaceView = (TextView)mMainView.findViewById(R.id.browse_free);                
        listView = (ListView)mMainView.findViewById(R.id.browse_file_list_id);
        mMainListView = listView;  
        
        initListViewClickHandler();
        
        mThis = this;
        // Saved state wins; the host's default download folder is used only when nothing was saved
        // and the current path is null or empty.
        if(savedInstanceState != null) {
            mCurrentDir = savedInstanceState.getString("mCurrentDir");
        } else if(mCurrentDir == null || mCurrentDir.length() == 0){
            if(mFileBrowseHandler != null) {
                mCurrentDir = mFileBrowseHandler.getDefaultDownloadFolder();
            }
        }
        
        // A layout without the list returns the view with no adapter and no listing.
        if(listView == null) {
            return mMainView;
        }
        // The adapter starts with the current mCurrentFileList, empty on first creation, and is
        // refilled when the listing thread reports back.
        mFileListAdapter = new fileListAdapter(mParentActivity, mCurrentFileList);
        mMainListView.setAdapter(mFileListAdapter);        

        if(!mIsRestored) {
            refreshFilesViewInThread(mCurrentDir);
        }
        mIsRestored = false;
        return mMainView;
    } 
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerForContextMenu(mMainListView);
    }    
    
    /**
     * Shared by row taps and the context menu; returns false for a null file or an unknown id, so
     * onContextItemSelected falls back to the default handling.
     */
    private boolean handleContextMenuClick(int menuItemId, File selectedFile) {
        if(selectedFile == null) {
            return false;
        }
        boolean retValue = true;
        switch (menuItemId) {
            case FILE_OPEN_ID:
                handleOpenFileItem(selectedFile);
                break;
            case FILE_REMOVE_ID:
                handleRemoveFileItem(selectedFile);
                break;
            default:
                retValue = false;
        }
        return retValue;
    }
    
    /**
     * Rebuilds the full path from mCurrentDir and the name, adding a slash only when needed, e.g.
     * "/mnt" plus "a.mp3" gives "/mnt/a.mp3" and "/" plus "mnt" gives "/mnt". Directories are
     * listed, names ending in .torrent go to the host, and other files are offered to other apps.
     */
    private void handleOpenFileItem(File selectedFile) {
        if(selectedFile == null) {
            return;
        }   
        String fileName = selectedFile.getName();
        String path = null;
        boolean isDir = selectedFile.isDirectory();
        if(mCurrentDir.equals("/")) {
            path = mCurrentDir + fileName;
        } else if(mCurrentDir.endsWith("/")) {
            path = mCurrentDir + fileName;
        } else {
            path = mCurrentDir + "/" + fileName;
        }
        
        mCurrentFile = "";
        mFileListAdapter.clearSelection();
        if(!isDir) {
            if(path.endsWith(".torrent")) {
                tryParseTorrent(path);
            } else {
                tryPlayMedia(path);
            }
        } else if(isDir) {
            refreshFilesViewInThread(path);
        }
    }

    /**
     * Deletes on a new thread, then posts a re-listing of mCurrentDir through mHandler so the
     * refresh starts from the handler's thread; if a listing is still running then, the refresh is
     * refused with the busy toast.
     */
    private void deleteFolderAsync(String folderName) {
        class DeleteFolderThread implements Runnable {
            String mTopFolder = null;
            public DeleteFolderThread(Object topFolder) {
                mTopFolder = (String)topFolder;
            }
            
            public void run() {
                // A null or empty path is ignored, so nothing is deleted and no refresh happens.
                if(mTopFolder == null || mTopFolder.length() == 0) {
                    return;
                }
                MyUtils.DeleteRecursive(mTopFolder);
                mHandler.post(new Runnable() {
                    public void run() {
                        refreshFilesViewInThread(mCurrentDir);
                    }
                });
            }
        }
        DeleteFolderThread deleteFolder = new DeleteFolderThread(folderName);
        new Thread(deleteFolder).start();
    }    
    /**
     * The file is kept in mToRemveFile because the dialog buttons run later; Remove deletes its
     * absolute path asynchronously, and both buttons clear the field.
     */
    private void handleRemoveFileItem(File selectedFile) {
        if(selectedFile == null) {
            return;
        }
        
        mToRemveFile = selectedFile;
        String fileName = mToRemveFile.getName();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mParentActivity);
        dialogBuilder.setIcon(R.drawable.ic_delete_holo_light);
        dialogBuilder.setTitle(getString(R.string.confirm_delete));                
        dialogBuilder.setMessage(getString(R.string.confirm_remove_files) + ":" + fileName);
        dialogBuilder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int whichButton) {
                if(mToRemveFile != null) {
                    deleteFolderAsync(mToRemveFile.getAbsolutePath());
                }
                mToRemveFile = null;
            }  
          });  
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int whichButton) {
                mToRemveFile = null;
                dialog.cancel();
            }  
          });        
        dialogBuilder.show();
    }
    
    private void initListViewClickHandler() {
        if(mMainListView == null) {
            return;
        }
        // A plain tap on a row is treated the same as choosing Open from the context menu.
        AdapterView.OnItemClickListener mListViewItemClick = new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                if(position >= 0 && mFileListAdapter != null) {
                    File selectedFile = null;
                    selectedFile = mFileListAdapter.getItem(position);
                    handleContextMenuClick(FILE_OPEN_ID, (File)selectedFile);
                }
            }            
        };
        mMainListView.setOnItemClickListener(mListViewItemClick);
    }            
  
    
    /**
     * Shows mCurrentDir and its free space; a free-space value of zero or below is shown as
     * unknown.
     */
    private void updateDirTip() {
        if(mCurrentDir == null || mDirView == null) {
            return;
        }
        mDirView.setText(mCurrentDir);
        
        long freeSpace = MyUtils.getFreeSpace(mCurrentDir);
        if(freeSpace > 0) {
            mSpaceView.setText(mParentActivity.getString(R.string.free_space) + MyUtils.fileSizeToString(freeSpace));
        } else {
            mSpaceView.setText(mParentActivity.getString(R.string.free_space) + mParentActivity.getString(R.string.unknown));
        }
    } 

    void invalidateListView() {
        if(mMainListView == null) {
            return;
        }
        if(mFileListAdapter != null) {
            mFileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The list the adapter currently shows; showFileListView replaces it as a whole after each
     * listing.
     */
    List<File> mCurrentFileList = new ArrayList<File>();
    /**
     * Result of the latest listing that is waiting to be shown; null when nothing is pending.
     */
    List<File> mTmpCurrentFileList = null;
    /**
     * refreshFilesViewInThread starts a new thread only when this one is null or has finished.
     */
    Thread mListFilesThread = null;
    
    /**
     * Runs on mHandler's thread. It takes the pending list under the lock, hands it to the adapter
     * and clears it, so a message that arrives without a new listing leaves the shown list as it
     * is.
     */
    private void showFileListView() { 
        updateDirTip();

        mShowingLock.lock();
        if(mFileListAdapter != null && mTmpCurrentFileList != null) {
            mCurrentFileList = mTmpCurrentFileList;
            mFileListAdapter.replace(mCurrentFileList);
        }
        mTmpCurrentFileList = null;
        mShowingLock.unlock();
        invalidateListView();
    }
    /**
     * Starts a background listing of tmpCurrentDir and returns true. Returns false for a null
     * path, or while the previous listing thread is alive, after showing a busy toast. Results are
     * committed only when the path is an existing directory; otherwise nothing is posted and the
     * folder and list stay unchanged. A directory whose listFiles returns null still commits, as
     * an empty list.
     */
    public boolean refreshFilesViewInThread(String tmpCurrentDir) {
        if(tmpCurrentDir == null) {
            return false;
        }
        if(mListFilesThread != null && mListFilesThread.isAlive()) {
            try {
                // A RuntimeException from showing the toast is printed, and false is still
                // returned.
                Toast.makeText(mParentActivity, mParentActivity.getString(R.string.busy_list_files), Toast.LENGTH_SHORT).show(); 
            } catch(RuntimeException e) {
                e.printStackTrace();
            }
            return false;
        }
        final String tmpDirPath = tmpCurrentDir;
        mListFilesThread = new Thread("listfile") {
            public void run() {
                File tmpSDCardDir = null;                
                final String path = tmpDirPath; 
                
                List<File> tmpFileList = null;
                
                tmpSDCardDir = new File(path);                                                  
                
                if(tmpSDCardDir.exists() && tmpSDCardDir.isDirectory()) {
                    tmpFileList = new ArrayList<File>();
                    File[] list = tmpSDCardDir.listFiles();
                    if(list != null) {
                       int count = list.length;
                       try {
                           // Directories come first, then files, each group ordered by lower-cased
                           // name, e.g. folder "Music", then "b.txt", then "C.mp3"; entries that
                           // are neither file nor directory compare equal to everything.
                           Arrays.sort(list, new Comparator<File>() {
                                public int compare(File f1, File f2) {
                                    // Ensure that directories appear above files,
                                    // and sort alphabetically
                                    if(f1.isDirectory() && f2.isDirectory() ||
                                            f1.isFile() && f2.isFile()) {
                                        return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());// case insensitive
                                    } else if(f1.isDirectory() && f2.isFile()) {
                                        return -1;
                                    } else if(f1.isFile() && f2.isDirectory()) {
                                        return 1;
                                    }
                                    return 0;
                                } 
                           }); 
                       } catch(IllegalArgumentException e) {
                           e.printStackTrace();
                       }
                        
                       for(int i=0; i < count; i++) {
                           // Directories are kept always, files only when mSelectFolder is false,
                           // and other entry types are dropped.
                           if(list[i].isDirectory() || ((!mSelectFolder && list[i].isFile()) ) ) {
                               tmpFileList.add(list[i]);
                           }
                       }
                    }
                    // Path and list are published together under the lock, before the message is
                    // sent, so showFileListView sees both.
                    mShowingLock.lock();
                    mTmpCurrentFileList = tmpFileList;
                    mCurrentDir = path;
                    mShowingLock.unlock();

                    postShowFileListView();
                }
            }
        };
        mListFilesThread.start();
        return true;
    }            
    private void postShowFileListView() {
        Message msg = new Message();
        msg.what = MSG_LIST_FILES_FOR_LISTVIEW_FINISHED;
        mHandler.sendMessage(msg);        
    }
    private void postCancel() {
        Message msg = new Message();
        msg.what = MSG_CANCEL;
        mHandler.sendMessage(msg);        
    }
    
    /**
     * Asks the package manager for default-capable activities for the intent. Returns false when
     * none match. With exactly one match, returns false if its package name is non-null and lacks
     * the checked substring; otherwise that single match counts only for types ending in /mp3,
     * /mp4 or /3gp. Two or more matches return true.
     */
    private boolean canViewMideaType(Intent intent, String dataType ) {
        List<ResolveInfo> ais = null;
        int size = 0;
        ais = mParentActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(ais == null) {
            return false;
        }
        
        size = ais.size();
        if(size == 0) {
            return false;
        } else if(size == 1) {
            String packageName = ais.get(0).activityInfo.packageName;
            if(packageName != null && (packageName == null || !packageName.contains("com.google.android"))){
                return false;
            } else {
                if(!dataType.endsWith("/mp3")
                        && !dataType.endsWith("/mp4")
                        && !dataType.endsWith("/3gp")) {
                    return false;
                }
            }
        }        
        return true;
    }
    private void tryPlayMedia(String filePath) {
        if(filePath == null) {
            return;
        }
        if(filePath.length() <= 0)
            return;
        Intent intent = new Intent(); 
        intent.setAction(android.content.Intent.ACTION_VIEW); 
        String fileType = "";
        int index = filePath.lastIndexOf(".");
        if(index > 0 && index < (filePath.length() - 1)) {
            fileType = filePath.substring(index + 1);
            fileType = MyUtils.getMimeTypeForExt(fileType);
        } else {
            fileType = "*/*";
        }      
        
        File file = new File(filePath);
        // From API 24 the file is shared through the FileProvider authority with read permission
        // granted, since passing file URIs to other apps can fail there; older versions use a
        // plain file URI.
        if (Build.VERSION.SDK_INT >= 24) {
            Uri contentUri = FileProvider.getUriForFile(mParentActivity, "com.TorvoVio.DroiDownloader.provider", file); 
            intent.setDataAndType(contentUri, fileType);  
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {
            Uri uri = Uri.fromFile(file);                          
            intent.setDataAndType(uri, fileType);
        }

        if(MyUtils.isMediaFiles(filePath) &&  !canViewMideaType( intent, fileType) ) {
            showAppInstallDlg(fileType);  
        } else {               
            try {
                startActivity(intent);
            } catch(ActivityNotFoundException e) {
                e.printStackTrace();
                if(!MyUtils.isMediaFiles(filePath)) {
                    Toast.makeText(mParentActivity, getString(R.string.need_app_to_open_type, fileType), Toast.LENGTH_SHORT).show(); 
                } else {
                    showAppInstallDlg(fileType);                
                }
            } catch(SecurityException e) {
                Toast.makeText(mParentActivity, e.toString(), Toast.LENGTH_SHORT).show();            
            }
        }
    }
    /**
     * 1 means the user chose never to see the install dialog; it is read from the default shared
     * preferences on attach and set by the dialog's neutral button.
     */
    private int mPrefNeverPromptAppInstall = 0;
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
        mPrefNeverPromptAppInstall = prefs.getInt("pref_never_prompt_app_install", 0);
    }
    /**
     * With the preference at 1, only a toast is shown. Otherwise the positive button opens a store
     * page through ACTION_VIEW, the neutral button saves the never-show choice both persistently
     * and in the field, and cancel just closes the dialog.
     */
    private void showAppInstallDlg(String fileType) {
        if(mPrefNeverPromptAppInstall == 1) {
            Toast.makeText(mParentActivity, getString(R.string.need_app_to_open_type, fileType), Toast.LENGTH_SHORT).show(); 
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mParentActivity);
       
        dialogBuilder.setTitle(getString(R.string.app_install));                
        dialogBuilder.setMessage(getString(R.string.need_app_to_open_type, fileType));
        dialogBuilder.setPositiveButton(getString(R.string.find_app), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {
                String url = "http://market.android.com/details?id=" + "com.TorvoVio.OnlinePlayer";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }  
          });  
        dialogBuilder.setNeutralButton(getString(R.string.never_show_again), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("pref_never_prompt_app_install", 1);
                editor.commit();
                mPrefNeverPromptAppInstall = 1;
            }  
          }); 
        dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {
                
            }  
          });        
        dialogBuilder.show();
    }
    private void tryParseTorrent(String path) {
        // With no handler set, opening a torrent does nothing.
        if(mFileBrowseHandler != null) {
            mFileBrowseHandler.onOpenTorrentFile(path);
        }
    }
    /**
     * The host opens torrent paths, supplies the folder used when no path is known, and decides
     * whether the back menu item is shown.
     */
    public interface OnFileBrowseHanlder {
        void onOpenTorrentFile(String torrentPath);
        String getDefaultDownloadFolder();
        boolean shouldShowBrowseOptionMenus();
    }
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(mFileListAdapter == null) {
            return;
        }       
        // Both items are added for any long-pressed row once the adapter exists;
        // onContextItemSelected resolves which row was pressed.
        menu.add(Menu.NONE, FILE_OPEN_ID, Menu.NONE, R.string.open_file);
        menu.add(Menu.NONE, FILE_REMOVE_ID, Menu.NONE, R.string.remove);
    }
    @Override 
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int id = item.getItemId();
        // Only ids 40 to 41 are handled here. The menu info's id is used as the adapter index; an
        // out-of-range index is printed and falls through to the default handling, as does an id
        // that handleContextMenuClick rejects.
        if(id >= FILE_OPEN_ID && id <= FILE_REMOVE_ID) {
            File selectedFile = null;
            if(mFileListAdapter != null) {
                try {
                    selectedFile = mFileListAdapter.getItem((int)info.id);
                } catch(IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                if(selectedFile != null) {
                    if(handleContextMenuClick(item.getItemId(), (File)selectedFile)) {
                        return true;
                    }
                }
            }            
        }
        return super.onContextItemSelected(item);
    }
    
}
