/*
 * Shows a dialog that lets the user walk the file system and pick either a file or the current
 * folder, then hands the chosen path to a registered listener. The caller sets the start folder,
 * listener, extension filter and folder mode through the setters before the dialog is shown. Each
 * folder change goes through refreshFilesViewInThread. A background thread lists and sorts the
 * entries into mTmpCurrentFileList, sets mCurrentDir and posts a message to mHandler, which swaps
 * the list into the adapter on the main thread. While one listing thread is alive, any further
 * request shows a toast and is dropped.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilePickerFragment extends DialogFragment {
	View mMainView = null;
	FragmentActivity mParentActivity = null;
	/**
	 * Folder being shown. Besides setCurrentPath and restored state, only the listing thread
	 * changes it, and only after it has read a folder that exists. So a failed navigation leaves
	 * it as it was.
	 */
	private	String mCurrentDir = MyUtils.getExternalDir(false);
	/**
	 * Bare name of the selected file, not a path; empty means nothing is chosen. It is joined to
	 * mCurrentDir when OK is pressed.
	 */
	private String mCurrentFile = "";
	/**
	 * When true, OK reports mCurrentDir itself, and listings leave out plain files.
	 */
	private boolean mSelectFolder = false;
	/**
	 * Suffix kept by a case-sensitive endsWith test; null keeps every file. For example ".zip"
	 * keeps "a.zip" but drops "a.ZIP".
	 */
	private String mFilterExt = null;
	/**
	 * When true, onCreateView skips its first listing. It is reset to false right after that check
	 * and after each finished listing.
	 */
	private boolean mIsRestored = false;
	private TextView mDirView = null;
	private TextView mSpaceView = null;
	private ListView mMainListView = null;
	private FilePickerFragment mThis = null;
	String TAG = "FileBrowserFragment";
	/**
	 * Message code posted by the listing thread; handleMessage acts on this code alone, so
	 * MSG_CANCEL (11) is ignored there.
	 */
	public static final int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;
	public static final int MSG_CANCEL = MSG_LIST_FILES_FOR_LISTVIEW_FINISHED + 1;
	private OnSelectPathChanged mSelectPathChangedListener = null;

    public interface OnSelectPathChanged {
        public void onSelectPathChanged(String path);
    }
    
    static FilePickerFragment newInstance() {
    	FilePickerFragment f = new FilePickerFragment();
        return f;
	}
    
    public void setCurrentPath(String path) {
    	mCurrentDir = path;
    }
    
    public void setSelectChangedListener(OnSelectPathChanged listener) {
    	mSelectPathChangedListener = listener;
    }
    
    public void setFilterExt(String ext) {
    	mFilterExt = ext;
    }
    
    public void setSelectFolder(boolean b) {
    	mSelectFolder = b;
    }

	

	   @Override
	    public void onAttach(Context context) {
	        super.onAttach(context);
	        mParentActivity = (FragmentActivity) context;
	    }  
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    } 
	    

		@Override
	public void onSaveInstanceState(Bundle outState) {  
	      super.onSaveInstanceState(outState);
	      // These keys are read back in onCreateView; the listener and the selected file are not
	      // stored.
	      outState.putString("mCurrentDir", mCurrentDir);
	      outState.putBoolean("mSelectFolder", mSelectFolder);
	      outState.putString("mFilterExt", mFilterExt);
	 }  
	    
	   @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                           Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.file_picker_fragment, container, false);
        mDirView = (TextView) mMainView.findViewById(R.id.browse_dir);
        mSpaceView = (TextView) mMainView.findViewById(R.id.browse_free);
        mMainListView = (ListView) mMainView.findViewById(R.id.browse_file_list_id);
        initListViewClickHandler();
        mThis = this;
        // Restored values overwrite anything set through the setters before recreation.
        if (savedInstanceState != null) {
        	mCurrentDir = savedInstanceState.getString("mCurrentDir");
        	mSelectFolder = savedInstanceState.getBoolean("mSelectFolder");
        	mFilterExt = savedInstanceState.getString("mFilterExt");
        }
        
        
        // Without the list view the fragment returns early, with no adapter and no button
        // handlers.
        if (mMainListView == null)
        	return mMainView;
        	
        mFileListAdapter = new fileListAdapter(mParentActivity, mCurrentFileList);
        mMainListView.setAdapter(mFileListAdapter);

        // Lists the start folder in the background; the list stays empty until the handler
        // delivers the result.
        if (!mIsRestored)
        	refreshFilesViewInThread(mCurrentDir);
        mIsRestored = false;
        
		((Button) mMainView.findViewById(R.id.browse_ok_id)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no listener set, OK does nothing and the dialog stays open.
				if (mSelectPathChangedListener != null) {
					if (mSelectFolder)
						mSelectPathChangedListener.onSelectPathChanged(mCurrentDir);
					else {
						// In file mode, OK needs a file tapped first; otherwise a toast is shown
						// and the dialog stays open.
						if (mCurrentFile == null || mCurrentFile.length() == 0) {
							Toast.makeText(mThis.mParentActivity, mThis.mParentActivity.getString(R.string.select_at_least_one_file), Toast.LENGTH_SHORT).show();
							return;
						}
						
						// Joins with exactly one separator: "/sdcard" and "a.zip" give
						// "/sdcard/a.zip", "/sdcard/" gives "/sdcard/a.zip".
						if (mCurrentDir.endsWith("/"))
							mSelectPathChangedListener.onSelectPathChanged(mCurrentDir + mCurrentFile);
						else
							mSelectPathChangedListener.onSelectPathChanged(mCurrentDir + "/" + mCurrentFile);
					}
					// getDialog() returns null when the fragment isn't hosted as a dialog; the
					// resulting NullPointerException is swallowed.
					try {
						getDialog().dismiss();
					} catch (NullPointerException e) {
						//ignore
					}
				}
			}
		});

       ((Button) mMainView.findViewById(R.id.browse_back_id)).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            	// Moves to the parent by cutting at the last "/": "/sdcard/Download" becomes
            	// "/sdcard", and "/sdcard" becomes "", which is turned into "/". The selection is
            	// cleared at once, but mCurrentDir only changes when the listing finishes.
            	if (mCurrentDir.equals("/"))
            		return;
            	mCurrentFile = "";
            	String newDir = null;
            	if (mCurrentDir.lastIndexOf("/") < 0) {
            		newDir = "/";
            	} else
            		newDir = mCurrentDir.substring(0, mCurrentDir.lastIndexOf("/"));
            	if (newDir == null || newDir.length() == 0) {
            			newDir = "/";
            	}
            	refreshFilesViewInThread(newDir);
          	}
       });
       
       ((Button) mMainView.findViewById(R.id.browse_cancel_id)).setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   try {
        		   getDialog().dismiss();
        	   } catch (NullPointerException e) {
        		   //ignore
        	   }
           	}
        });
       

       return mMainView;
	   }

	
	private void initListViewClickHandler() {
        if (mMainListView == null) {
        	return;
        }
        mMainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@SuppressWarnings("rawtypes")
			public void onItemClick(AdapterView l, View v, int position, long id) {

        		if (position < 0 )
        			return;

        		// Builds the full path with the same one-separator rule as OK, with "/" handled on
        		// its own: "/" plus "data" gives "/data".
        		File file = mFileListAdapter.getItem(position);
        		String fileName = file.getName();
        		boolean bDir = file.isDirectory();
 				String fullPath;
        		if (mCurrentDir.equals("/"))
        			fullPath = mCurrentDir + fileName;
        		else
        			if (mCurrentDir.endsWith("/"))
        				fullPath = mCurrentDir + fileName;
        			else
        				fullPath = mCurrentDir + "/" + fileName;

        		boolean allowOpen = true;
        		// Any tap drops the previous selection. A file tap marks that file and redraws in
        		// place without navigating; a folder tap lists that folder.
        		mCurrentFile = "";
        		mFileListAdapter.clearSelection();
 				if (bDir) {
       				allowOpen = true;
 				} else {
  					allowOpen = false;
  					mFileListAdapter.checkItem(file, true, false);
  					mCurrentFile = fileName;
  					
  					invalidateListView();
  					
 				}
 				if (allowOpen) {
 					refreshFilesViewInThread(fullPath);
 				}
 				
        }});
	}
	

	/**
	 * Free space of zero or less, which covers a failed lookup, is shown with the "unknown"
	 * string.
	 */
	private void updateDirTip() {
		if (mCurrentDir != null && mDirView != null) {
			mDirView.setText(mCurrentDir);
			long free = MyUtils.getFreeSpace(mCurrentDir);
			if (free > 0)
				mSpaceView.setText(mParentActivity.getString(R.string.free_space) + MyUtils.fileSizeToString(free));
			else
				mSpaceView.setText(mParentActivity.getString(R.string.free_space) + mParentActivity.getString(R.string.unknown));
		}
	}


	fileListAdapter mFileListAdapter = null;
 
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the creating thread's
	 * Looper, normally the main thread. This lets handleMessage touch views.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

     	   if (msg.what == MSG_LIST_FILES_FOR_LISTVIEW_FINISHED) {
     		   showFileListView();
     		   mIsRestored = false;
     	   }
        }
	};
	
	void invalidateListView() {
		 if (mMainListView == null)
			 return;
		 if (mFileListAdapter != null)
			 mFileListAdapter.notifyDataSetChanged();
		 mMainListView.invalidate();
	}
	
	/**
	 * The list the adapter shows. mTmpCurrentFileList is built by the listing thread, handed over
	 * in showFileListView and then set to null.
	 */
	List<File> mCurrentFileList = new ArrayList<File>(); //currentFileList
	List<File> mTmpCurrentFileList = null;

	/**
	 * Runs on the main thread after a listing. Only a non-null pending list replaces the adapter
	 * contents; the header and redraw happen either way.
	 */
	private void showFileListView() {
		updateDirTip();
		if (mFileListAdapter != null) {
			if (mTmpCurrentFileList != null) {
				mCurrentFileList = mTmpCurrentFileList;
				mFileListAdapter.replace(mCurrentFileList);
			}
		}
		mTmpCurrentFileList = null;
		invalidateListView();
	}

	Thread mListFilesThread = null;
	/**
	 * tmpDirPath becomes mCurrentDir only after the thread has read it.
	 */
	private void refreshFilesViewInThread(final String tmpDirPath) {

		if (mListFilesThread != null && mListFilesThread.isAlive()) {
			try {
				Toast.makeText(mParentActivity, mParentActivity.getString(R.string.busy_list_files), Toast.LENGTH_SHORT).show();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			return;
		}
		mListFilesThread = new Thread("listfile") {
			public void run() {
				String dirPath = tmpDirPath;
				File dir = new File(tmpDirPath);
				// A missing path or a plain file ends the thread without posting, so the view and
				// mCurrentDir stay unchanged.
				if (!dir.exists() || !dir.isDirectory())
					return;

				mTmpCurrentFileList = new ArrayList<File>();
				
				// listFiles returns null on an I/O error. The empty list is still posted, and the
				// folder becomes current with no entries.
				File[] files = dir.listFiles();

				if (files != null) {

					try {
						// Puts folders before files and sorts each group by lower-cased name. For
						// example, folder "B", file "a.txt" and folder "a" sort to "a", "B",
						// "a.txt". Entries that are neither files nor folders compare as equal to
						// anything.
						Arrays.sort(files, new Comparator<File>(){
						public int compare(File f1, File f2) {
							if ((f1.isDirectory() && f2.isDirectory()) || (f1.isFile() && f2.isFile()))
								return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase()) ; 
							else if (f1.isDirectory() && f2.isFile())
								return -1;
							else if (f1.isFile() && f2.isDirectory())
								return 1;
							else
								return 0;
							}
						 });
					}
					catch (IllegalArgumentException e) {  //comparision method violates its general contract!
						// The listing goes on with the array in whatever order the sort left it.
						e.printStackTrace();
					}
					
					for (int i = 0; i < files.length; i++) {
						// Folders are always kept. Files are kept only outside folder mode and
						// only when they pass the extension filter.
						if ( files[i].isDirectory() ||
							(!mSelectFolder && files[i].isFile() && (mFilterExt == null || (mFilterExt != null && files[i].getName().endsWith(mFilterExt))))) {
							// Stops without posting if showFileListView has already set the shared
							// list to null.
							if (mTmpCurrentFileList == null)
								return;
							mTmpCurrentFileList.add(files[i]);
						}
					}
                    
				} 

				mCurrentDir = dirPath;
				postShowFileListView();
		}};
		mListFilesThread.start();
		
	}
	
	/**
	 * Sends the message through mHandler so the view update runs on the handler's thread and not
	 * the listing thread.
	 */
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
}
