/*
 * Shows a dialog that lets the user confirm adding a torrent, with its title and comment, a
 * destination folder with that folder's free space, and a count and size of the files chosen for
 * download. The host calls initArguments with the torrent's details before showing it, and
 * onAttach takes the host activity as OnAddDownloadTask, which supplies default and recent folders
 * and receives the finished request. Two child dialogs report back through listener fields: the
 * folder picker updates mDestination and free space, and the file selector updates mFilePriorities
 * and the counts. All of this state goes into the Bundle in onSaveInstanceState and is read back
 * in onCreateView, which also reconnects the listeners to any child dialog that survived
 * recreation.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class AddTorrentFragment extends DialogFragment {
	private static String TAG = "AddTorrentFragment";
    
	/* Interface for activity to implement */
	public interface OnAddDownloadTask {
		void onAddHttpDownload(String url, String destination, String title);
		void onAddTorrentDownload(String filePath, String destination, String title, int [] filePriorities, String destDir);
        String onGetRecentDownloadFolder();
        void onSetRecentDownloadFolder(String dir);
        String getDefaultDownloadFolder();
	}

	static AddTorrentFragment newInstance() {
		AddTorrentFragment dialog = new AddTorrentFragment();
		return dialog;
	}
	
	TextView mTorrentNameView = null;
	TextView mTorrentCommentView = null;
	EditText mDestinationView = null;
	TextView mFreeSpaceView = null;
	TextView mSelectCountView = null;
	TextView mSelectSizeView = null;
	FragmentActivity mParentActivity = null;
	
	private String mTorrentId;
	private String mTorrentPath;
	private String mTorrentTitle;
	private String mTorrentDesc;
	/**
	 * The file names and sizes are parallel arrays with one entry per file in the torrent.
	 */
	private String[] mTorrentFileList;
	private long[] mTtorrentSizeList;
	/**
	 * Read at the same indexes as the size list, where a value above zero marks a file as
	 * selected; null means no selection was made yet, so every file counts.
	 */
	private int[] mFilePriorities = null;
	private String mDestination = "";
	private long mFreeSpace = 0;
	/**
	 * The single-file check below needs a positive limit, so -1 leaves it off.
	 */
	private long mMaxSingleFileSize = -1;
	private OnAddDownloadTask mOnAddDownloadTask = null;
	
	/**
	 * Must run before the dialog is shown, because these values are plain fields rather than
	 * fragment arguments and survive recreation only through onSaveInstanceState.
	 */
	public void initArguments(String torrentId, String torrentPath, String torrentTitle, String torrentComment, String[] torrentFileList, long[] fileSizeList) {
		mTorrentId = torrentId;
		mTorrentPath = torrentPath;
		mTorrentTitle = torrentTitle;
		mTorrentDesc = torrentComment;
		mTorrentFileList = torrentFileList;
		mTtorrentSizeList = fileSizeList;
	}

	@Override
	public void onAttach(Context activity) {
	    super.onAttach(activity);
	    mParentActivity = (FragmentActivity) activity;

	    OnAddDownloadTask callback = null;
	    try {
	    	callback = (OnAddDownloadTask) activity;
	    } catch (ClassCastException e) {
	        // The hosting activity does not implement OnAddDownloadTask
	    	e.printStackTrace();
	    }
	    // When the host does not implement the interface the callback stays null and every use of
	    // it below is skipped.
	    if (callback != null) {
	        mOnAddDownloadTask = callback;
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	}

	/**
	 * Touches the views, so it relies on onCreateView having run first; a free space of zero or
	 * less is shown as unknown.
	 */
	FilePickerFragment.OnSelectPathChanged mPathChangedListener = new FilePickerFragment.OnSelectPathChanged() {
		public void onSelectPathChanged(String newSelect) {
			mDestination = newSelect;
			mDestinationView.setText(newSelect);
			mFreeSpace = MyUtils.getFreeSpace(mDestination);
			mFreeSpaceView.setText(getString(R.string.free_space) + (mFreeSpace > 0? MyUtils.fileSizeToString(mFreeSpace): getString(R.string.unknown)));
		}
	};
	
	private FilePickerFragment mCurrentFolderPicker = null;
	private boolean showChangeDestDialogFragment() {
		// Any earlier picker with the same tag is removed in the same transaction, so only one is
		// open, and the back stack entry lets Back close it.
		FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
		Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment_FilePickerFragment");
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);

		mCurrentFolderPicker = FilePickerFragment.newInstance();
		// The picker opens at the host's recent download folder when a host callback exists,
		// otherwise at the current destination.
		String fileFilter = mDestination;
		if (mOnAddDownloadTask != null)
			fileFilter = mOnAddDownloadTask.onGetRecentDownloadFolder();
		mCurrentFolderPicker.setCurrentPath(fileFilter);
		mCurrentFolderPicker.setSelectFolder(true);
		mCurrentFolderPicker.setSelectChangedListener(mPathChangedListener);
		// show throws IllegalStateException when the activity's state is already saved; the picker
		// then simply does not appear.
		try {
			mCurrentFolderPicker.show(ft, "AddTorrentFragment_FilePickerFragment");
		} catch (IllegalStateException e) {
			
		}
		
		return true;
	}
	
	SelectFilesFragment.OnSelectFilesChanged mSelectFilesChangedListener = new SelectFilesFragment.OnSelectFilesChanged() {
		public void onSelectFilesChanged(int selectCount, long totalSize, int[] filePriorities) {
			// Example: sizes 100, 200 and 300 with two selected shows 2/3; the whole size, 600, is
			// summed here, while the selected total comes from the selector.
			mSelectCountView.setText(selectCount + "/" + mTtorrentSizeList.length);
        	long wholeSize = 0;
        	for (int i=0; i<mTtorrentSizeList.length; i++) {
        		wholeSize += mTtorrentSizeList[i];
        	}

        	mSelectSizeView.setText(MyUtils.fileSizeToString(totalSize)+"/"+MyUtils.fileSizeToString(wholeSize));
        	// Kept for the download checks, for the next time the selector opens and for saved
        	// state.
        	mFilePriorities = filePriorities;
        }
	};
	
	private boolean showSelectFilesFragment() {
		FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
		Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment_SelectFilesFragment");
		if (prev != null) {
		    ft.remove(prev);
		}
		ft.addToBackStack(null);

		SelectFilesFragment selectFilesFragment = SelectFilesFragment.newInstance();
		// Passing the current priorities lets a reopened selector show the earlier choices; free
		// space and the size limit go along as well.
		selectFilesFragment.initArguments(null, mTorrentFileList, mTtorrentSizeList, mFilePriorities, mFreeSpace, mMaxSingleFileSize);
		selectFilesFragment.setSelectChangeListener(mSelectFilesChangedListener);
		try {
			selectFilesFragment.show(ft, "AddTorrentFragment_SelectFilesFragment");
		} catch (IllegalStateException e) {
			
		}
		return true;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// A non-null Bundle means the fragment is being recreated, so the fields set by
		// initArguments and by the child dialogs are restored from the keys written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			mTorrentId = savedInstanceState.getString("mTorrentId");
			mTorrentPath = savedInstanceState.getString("mTorrentPath");
			mTorrentTitle = savedInstanceState.getString("mTorrentTitle");
			mTorrentDesc = savedInstanceState.getString("mTorrentDesc");
			mTorrentFileList = savedInstanceState.getStringArray("mTorrentFileList");
			mTtorrentSizeList = savedInstanceState.getLongArray("mTtorrentSizeList");
			mDestination = savedInstanceState.getString("mDestination");
			mFreeSpace = savedInstanceState.getLong("mFreeSpace");
			mMaxSingleFileSize = savedInstanceState.getLong("mMaxSingleFileSize");
			mFilePriorities = savedInstanceState.getIntArray("mFilePriorities");
		
			FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
			Fragment prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment_FilePickerFragment");
			// Child dialogs restored by the fragment manager are given this instance's listeners
			// so that their results reach the new views.
			if (prev != null) {
				mCurrentFolderPicker = (FilePickerFragment)prev;
				mCurrentFolderPicker.setSelectChangedListener(mPathChangedListener);
			}
			
			prev = mParentActivity.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment_SelectFilesFragment");
			if (prev != null) {
				((SelectFilesFragment)prev).setSelectChangeListener(mSelectFilesChangedListener);
			}
		} else {
			// On a first opening the destination comes from the host, or from MyUtils when there
			// is no host callback.
			if (mOnAddDownloadTask != null) {
			    mDestination = mOnAddDownloadTask.getDefaultDownloadFolder();
			} else {
				mDestination = MyUtils.getDefaultSavePath(mParentActivity);
			}
		}
		// Free space is read again from disk rather than kept from the saved value, since it may
		// have changed.
		mFreeSpace = MyUtils.getFreeSpace(mDestination);
		MyUtils.GetFsType(mDestination);
		
        getDialog().setTitle(R.string.add_torrent);

        final View v = inflater.inflate(R.layout.add_torrent_dlg, container, false);
        
        mTorrentNameView = (TextView) v.findViewById(R.id.download_name_id);
        mTorrentCommentView = (TextView) v.findViewById(R.id.download_comment_id);
        mDestinationView = (EditText) v.findViewById(R.id.download_direcotry_id);
        mFreeSpaceView = (TextView) v.findViewById(R.id.free_space_id);
        mSelectCountView = (TextView) v.findViewById(R.id.select_files_count_id);
        mSelectSizeView = (TextView) v.findViewById(R.id.select_file_size_id);
        
        mTorrentNameView.setText(mTorrentTitle);
        mTorrentCommentView.setText(mTorrentDesc);
        mDestinationView.setText(mDestination);
        mFreeSpaceView.setText(getString(R.string.free_space) + (mFreeSpace > 0? MyUtils.fileSizeToString(mFreeSpace): getString(R.string.unknown)));
        
        //calculate selected files' information.
        int selectCount = 0;
        long selectedSize = 0;
        long wholeSize = 0;
        // Example: sizes 100, 200 and 300 with priorities 0, 1 and 1 give 2 selected of 3 and 500
        // of 600.
        if (mFilePriorities != null && mTtorrentSizeList != null) {
        	for (int i=0; i< mTtorrentSizeList.length; i++) {
        		wholeSize += mTtorrentSizeList[i];
        		if (mFilePriorities[i] > 0) {
        			selectCount++;
        			selectedSize += mTtorrentSizeList[i];
        		}
        	}
        } else if (mTtorrentSizeList != null) {
        	selectCount = mTtorrentSizeList.length;
        	for (int i=0; i<mTtorrentSizeList.length; i++) {
        		wholeSize += mTtorrentSizeList[i];
        	}
        	selectedSize = wholeSize;
        }
        // With no size list the two labels keep whatever text the layout gives them.
        if (mTtorrentSizeList != null) {
        	mSelectCountView.setText(selectCount + "/" + mTtorrentSizeList.length);
        	mSelectSizeView.setText(MyUtils.fileSizeToString(selectedSize)+"/"+MyUtils.fileSizeToString(wholeSize));
        }
        
        Button changePathButton = (Button)v.findViewById(R.id.change_save_path);
        changePathButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showChangeDestDialogFragment();
        	}
        });
        
        Button selectButton = (Button)v.findViewById(R.id.select_files);
        selectButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		showSelectFilesFragment();
        	}
        });
        // INVISIBLE hides the select button but keeps its space in the layout.
        if (mTorrentFileList == null) {
        	selectButton.setVisibility(View.INVISIBLE);
        }
        
        Button downloadButton = (Button)v.findViewById(R.id.download_id);
        downloadButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		String torrentDestination = mDestinationView.getText().toString();
        		// An empty field is refused before any file system access.
        		if (torrentDestination == null || torrentDestination.length()==0) {
        			Toast.makeText(mParentActivity, getString(R.string.path_not_valid), Toast.LENGTH_SHORT).show();
        			return;
        		}        		
        		File file = new File(torrentDestination);
        		if (file.exists()) {
        			if (!file.isDirectory()) {
        				Toast.makeText(mParentActivity, mParentActivity.getString(R.string.path_not_valid), Toast.LENGTH_LONG).show();
        				return;
        			}
        		} else {
        			file = new File(torrentDestination);
        		    // mkdirs also creates missing parent folders; if it fails the download is
        		    // refused.
        		    if (!file.mkdirs()) {
        		    	Toast.makeText(mParentActivity, mParentActivity.getString(R.string.path_not_valid), Toast.LENGTH_SHORT).show();
        		    	return;
        		    }
        		}
        		// The typed text wins over the last picked folder, and free space is read for it.
        		mDestination = torrentDestination;
        		mFreeSpace = MyUtils.getFreeSpace(mDestination);
        		
        		// The folder is stored as recent before the size checks, so it is remembered even
        		// if a check below refuses the download.
        		if (mOnAddDownloadTask != null) mOnAddDownloadTask.onSetRecentDownloadFolder(mDestination);
        		
        		long wholeSize = 0;
        		long max_file_size = 0;
        		// The largest file is taken only among selected files, matching the total.
        		if (mFilePriorities != null && mTtorrentSizeList != null) {
        			for (int i=0; i<mTtorrentSizeList.length; i++) {
        				if (mFilePriorities[i] > 0) {
        					wholeSize += mTtorrentSizeList[i];
        					if (mTtorrentSizeList[i] > max_file_size) {
        						max_file_size = mTtorrentSizeList[i];
        					}
        				}
        			}
        		} else if (mTtorrentSizeList != null) {
        			for (int i=0; i<mTtorrentSizeList.length; i++) {
        				wholeSize += mTtorrentSizeList[i];
        				if (mTtorrentSizeList[i] > max_file_size) 
        					max_file_size = mTtorrentSizeList[i];
        			}
        		}
        		// mFreeSpace was just read for the folder in the field, typed or picked.
        		// Example: 5 GB free and 6 GB selected refuses the
        		// download.
        		if (mFreeSpace > 0 && wholeSize > mFreeSpace) {
        			Toast.makeText(mParentActivity, getString(R.string.total_size_exceed_free_space), Toast.LENGTH_SHORT).show();
        			return;
        		}
        		// This check only shows a message and does not stop the download.
        		if (mMaxSingleFileSize > 0 && max_file_size > mMaxSingleFileSize) {
        			Toast.makeText(mParentActivity, getString(R.string.file_size_too_large), Toast.LENGTH_SHORT).show();
        		}
        		
        		//warn about torrents with many files.
        		if (mTtorrentSizeList != null && mTtorrentSizeList.length > 500) {
        			Toast.makeText(mParentActivity, getString(R.string.too_many_files_in_torrent), Toast.LENGTH_LONG).show();
        		}
        		
        		// The torrent path, id, title, priorities and destination folder go to the host in
        		// the order shown; dismiss is wrapped because getDialog returns null when the
        		// fragment has no dialog.
        		if (mOnAddDownloadTask != null) {
        			mOnAddDownloadTask.onAddTorrentDownload(mTorrentPath, mTorrentId, mTorrentTitle, mFilePriorities, mDestination);
        			try {
            		    getDialog().dismiss();
            		} catch (NullPointerException e) {}
        		}
        	}
        });

        Button cancelButton = (Button)v.findViewById(R.id.cancel_id);
        cancelButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		try {
        		    getDialog().dismiss();
        		} catch (NullPointerException e) {}
        	}
        });

        return v;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // These keys must match the ones onCreateView reads back.
	    super.onSaveInstanceState(outState);
	    outState.putString("mTorrentId", mTorrentId);
	    outState.putString("mTorrentPath", mTorrentPath);
	    outState.putString("mTorrentTitle", mTorrentTitle);
	    outState.putString("mTorrentDesc", mTorrentDesc);
	    outState.putStringArray("mTorrentFileList", mTorrentFileList);
	    outState.putLongArray("mTtorrentSizeList", mTtorrentSizeList);
	    outState.putString("mDestination", mDestination);
	    outState.putLong("mFreeSpace", mFreeSpace);
	    outState.putLong("mMaxSingleFileSize", mMaxSingleFileSize);
	    outState.putIntArray("mFilePriorities", mFilePriorities);
	}
	
}
