/*
 * Dialog that lets the user pick which of a torrent's files to download. Callers create it with
 * newInstance, then pass flat, index-aligned path and size arrays through initArguments and
 * optionally a listener; the values are reapplied from the saved Bundle after recreation. Each
 * view creation builds a TorrentFilesTree from those arrays, and the list shows one directory of
 * that tree at a time, held in two parallel vectors whose index i matches adapter row i. Checkbox
 * changes write status 1 (selected) or 3 into the tree and refresh the summary. The download
 * button turns the tree's statuses into a 0/1 array for the listener.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SelectFilesFragment extends DialogFragment {
	
	private String TAG = "SelectFilesFragment";
	
	private View mMainView = null;
	private Activity mParentActivity = null;
	
	private String mCurrentDir = null;
	
	private String[] mSelectTorrentFileList = null;
	private long[] mSelectTorrentSizeList = null;
	
	/**
	 * When non-null, this selection is used instead of the preference filter; after a save it
	 * holds 1 for selected files and 0 for the others.
	 */
	private int[] mInitfilePriorities = null;
	
	private TorrentFilesTree mSelectFilesTree = null;
	
	/**
	 * Parallel to mCurrentListSizes and to the adapter rows; a negative size in the sizes vector
	 * marks that row as a directory.
	 */
	private Vector<String> mCurrentListFiles = new Vector<String>();
	private Vector<Long> mCurrentListSizes = new Vector<Long>();
	
	/**
	 * Set while a bulk button changes many rows, so each per-row callback skips the summary
	 * rebuild; the summary is rebuilt once at the end.
	 */
	private boolean mTempDisableRefreshSelectTotal = false;
	
	/**
	 * A value of 0 turns off the free-space check; a negative value triggers the
	 * free_space_check_failed message. For mMaxSingleFileSize, 0 turns off the per-file check.
	 */
	private long mStorageTotalMaxSpace = 0;
	private long mMaxSingleFileSize = 0;
	
	private OnSelectFilesChanged mSelectChangedListener = null;
	public interface OnSelectFilesChanged {
		public void onSelectFilesChanged(int numFiles, long totalSize, int[] fileSelects);
	}
	
	private TfileListAdapter mFilesAdapter = null;
	private ListView mFileListView = null;
	
	private Torrent mDetailsTorrent = null;	
	
	static SelectFilesFragment newInstance() {
		return new SelectFilesFragment();
	}
	
	/**
	 * The arrays are kept as given, not copied; files and sizes must be the same length and
	 * index-aligned.
	 */
	public void initArguments(Torrent torrent, String[] files, long[] sizes, int[] priorities, long freeSpace, long maxSingleFileSize) {
		mDetailsTorrent = torrent;
		mSelectTorrentFileList = files;
		mSelectTorrentSizeList = sizes;
		mInitfilePriorities = priorities;
		
		mStorageTotalMaxSpace = freeSpace;
		mMaxSingleFileSize = maxSingleFileSize;
	}
	
	public void setSelectChangeListener(OnSelectFilesChanged listener) {
		mSelectChangedListener = listener;
	}
	
	public SelectFilesFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mParentActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reads the tree, so a view must have been created first. Statuses collapse to priorities:
		// {1,3,1} becomes {1,0,1}, which initSelectFiles then applies on restore.
		mCurrentDir = mSelectFilesTree.getCurrentDirectroy();
		outState.putString("mCurrentDir", mCurrentDir);
		outState.putStringArray("mSelectTorrentFileList", mSelectTorrentFileList);
		outState.putLongArray("mSelectTorrentSizeList", mSelectTorrentSizeList);
		int[] selList = mSelectFilesTree.getSelectStatusList();
		int[] curPriorities = new int[selList.length];
		for (int i = 0; i < selList.length; i++) {
			curPriorities[i] = (selList[i] == 1) ? 1 : 0;
		}
		outState.putIntArray("mInitfilePriorities", curPriorities);
		outState.putLong("mStorageTotalMaxSpace", mStorageTotalMaxSpace);
		outState.putLong("mMaxSingleFileSize", mMaxSingleFileSize);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mMainView = inflater.inflate(R.layout.select_torrent_files_dlg, container, false);
		
		// Saved values override anything set by initArguments, because initArguments is not called
		// again after recreation.
		if (savedInstanceState != null) {
			mCurrentDir = savedInstanceState.getString("mCurrentDir");
			mSelectTorrentFileList = savedInstanceState.getStringArray("mSelectTorrentFileList");
			mSelectTorrentSizeList = savedInstanceState.getLongArray("mSelectTorrentSizeList");
			mInitfilePriorities = savedInstanceState.getIntArray("mInitfilePriorities");
			mStorageTotalMaxSpace = savedInstanceState.getLong("mStorageTotalMaxSpace");
			mMaxSingleFileSize = savedInstanceState.getLong("mMaxSingleFileSize");
		}
		
		getDialog().setTitle(R.string.select_torrent_files);
		
		initViewHandlers();
		
		return mMainView;
	}
	
	private void initViewHandlers() {
		
		final TextView sizeView = (TextView)mMainView.findViewById(R.id.select_tfiles_size_id);
		
		// The tree is rebuilt every time the view is created. Its selection comes from the
		// priorities (the saved selection after a rotate) or the filter, not from the previous tree.
		mSelectFilesTree = new TorrentFilesTree(mSelectTorrentFileList, mSelectTorrentSizeList);
		
		mCurrentListFiles = new Vector<String>();
		mCurrentListSizes = new Vector<Long>();
		
		/**
		 * Apply initial selection
		 */
		if (mInitfilePriorities != null) {
			mSelectFilesTree.initSelectFiles(mInitfilePriorities);
		} else {
			mSelectFilesTree.initAutoSelectFiles(DroiDownloader.mPrefSelectFilter);
		}
		
		/**
		 * Restore last dir after rotate
		 */
		if (mCurrentDir != null) {
			mSelectFilesTree.enterDirectroy(mCurrentDir);
		}
		
		for (int i = 0; i < mSelectTorrentSizeList.length; i++) {
			long size = mSelectTorrentSizeList[i];
		}
		
		// This runs after enterDirectroy, so the first rows come from the restored directory
		// rather than the root.
		List<TfileItem> tfileList = getCurrentFileList();
		
		SelectableArrayAdapter.OnSelectedChangedListenerEx checkListener = new SelectableArrayAdapter.OnSelectedChangedListenerEx() {
			
			@Override
			public void onSelectedResultsChangedEx(int position, boolean nowSelect) {
				if (mCurrentListFiles == null || mSelectFilesTree == null) {
					return;
				}
				
				if (position < 0 || position >= mCurrentListFiles.size()) {
					return;
				}
				
				String fileName = mCurrentListFiles.get(position);
				Long size = mCurrentListSizes.get(position);
				// A checked row maps to tree status 1 and an unchecked row to 3; for a directory,
				// selectFile receives the directory flag.
				boolean isDir = size < 0L;
				int selected = nowSelect ? 1 : 3;
				mSelectFilesTree.selectFile(fileName, selected, isDir);
				
				if (!mTempDisableRefreshSelectTotal) {
					refreshSelectSummaryEx(sizeView);
				}
			}
		};
		
		mFilesAdapter = new TfileListAdapter(mParentActivity, tfileList, checkListener);
		mFileListView = (ListView)mMainView.findViewById(R.id.select_tfiles_list_id);
		mFileListView.setAdapter(mFilesAdapter);
		
		// Replaces the rows built above and sets each checkbox from the tree's current status.
		refreshtFileList(mFilesAdapter, mFileListView);
		refreshSelectSummaryEx(sizeView);
		
		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the shared vectors; clicking a plain file does nothing, and
				// only a directory row changes the listing.
				String fileName = mCurrentListFiles.get(position);
				if (mSelectFilesTree.isDirectory(fileName)) {
					mSelectFilesTree.enterDirectroy(fileName);
					refreshtFileList(mFilesAdapter, mFileListView);
				}
			}
		});
		
		ImageButton folderUpButton = (ImageButton)mMainView.findViewById(R.id.upper_folder_id);
		folderUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is rebuilt only when upperDir reports success.
				boolean succ = mSelectFilesTree.upperDir();
				if (succ) {
					refreshtFileList(mFilesAdapter, mFileListView);
				}
			}
		});
		
		ImageButton autoButton = (ImageButton)mMainView.findViewById(R.id.select_auto_id);
		autoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Directories keep their current tree status. A file is unchecked when its
				// extension is one of the comma-separated filter's entries. With filter
				// "nfo,txt", "a.txt" matches "txt" and is unchecked. Files with no extension, or
				// when the filter is empty, are checked.
				mTempDisableRefreshSelectTotal = true;
				
				// For each visible row, a file defaults to 1 (checked), and a directory copies its
				// current status from the tree.
				for (int i = 0; i < mFilesAdapter.getCount(); i++) {
					String fileName = mCurrentListFiles.get(i);
					Long size = mCurrentListSizes.get(i);
					boolean isDir = size < 0L;
					
					int selectCurFile = 1;
					if (isDir) {
						int selStatus = mSelectFilesTree.getSelectStatus(fileName, isDir);						
						selectCurFile = selStatus;
					} else {
						String selectFilter = DroiDownloader.mPrefSelectFilter;
						if (selectFilter.length() > 0) {
							int posLastDot = fileName.lastIndexOf(".");
							// A trailing dot gives no extension, so "a." stays checked. Wrapping
							// both sides in commas stops partial matches: ",xt," is not in
							// ",nfo,txt,". The match is case-sensitive, so "A.TXT" stays checked.
							if (posLastDot >= 0 && posLastDot < fileName.length() - 1) {
								String ext = fileName.substring(posLastDot + 1, fileName.length());
								if (("," + selectFilter + ",").contains("," + ext + ",")) {
									selectCurFile = 3;
								}
							}
						}
					}
					
					// Statuses 1 and 2 both display as checked; 3 and any other value display as
					// unchecked.
					boolean nowSelect = (selectCurFile == 1) || (selectCurFile == 2);
					if (!nowSelect) {
						if (isDir) {
							mFilesAdapter.checkItem(mFilesAdapter.getItem(i), false, false);
						} else {
							mFilesAdapter.checkItem(mFilesAdapter.getItem(i), false, true);
						}
					} else {
						if (isDir) {
							mFilesAdapter.checkItem(mFilesAdapter.getItem(i), true, false);
						} else {
							mFilesAdapter.checkItem(mFilesAdapter.getItem(i), true, true);
						}
					}
				}
				
				// Redraws the visible rows so they show the new check states.
				mFileListView.invalidateViews();
				mTempDisableRefreshSelectTotal = false;
				
				refreshSelectSummaryEx(sizeView);
			}
		});
		
		ImageButton selectAllButton = (ImageButton)mMainView.findViewById(R.id.select_all_id);
		selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTempDisableRefreshSelectTotal = true;
				
				for (int i = 0; i < mFilesAdapter.getCount(); i++) {
					mFilesAdapter.itemChecked(mFilesAdapter.getItem(i), true);
				}				
	
				mFileListView.invalidateViews();
				mTempDisableRefreshSelectTotal = false;
				
				refreshSelectSummaryEx(sizeView);
			}
		});
		
		ImageButton selectNoneButton = (ImageButton)mMainView.findViewById(R.id.select_none_id);
		selectNoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTempDisableRefreshSelectTotal = true;
				
				for (int i = 0; i < mFilesAdapter.getCount(); i++) {
					mFilesAdapter.itemChecked(mFilesAdapter.getItem(i), false);
				}				
	
				mFileListView.invalidateViews();
				mTempDisableRefreshSelectTotal = false;
				
				refreshSelectSummaryEx(sizeView);
			}
		});
		
		Button btnSelTorrents = (Button)mMainView.findViewById(R.id.select_tfiles_download_id);
		btnSelTorrents.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectFilesTree == null) {
					return;
				}
				
				// When a torrent was supplied, it must be active and not HTTP; a null torrent
				// skips this check.
				if (mDetailsTorrent != null && (!mDetailsTorrent.isActive() || mDetailsTorrent.isHttp())) {
					Toast.makeText(mParentActivity, getString(R.string.task_need_active_torrent), Toast.LENGTH_SHORT).show();
					return;
				}
				
				int[] selList = mSelectFilesTree.getSelectStatusList();
				long totalSize = 0;
				int totalFiles = 0;
				
				// Assumes the status list has the same length and order as the original size
				// array.
				for (int i = 0; i < mSelectTorrentSizeList.length; i++) {
					if (selList[i] == 1) {
						// Only a warning: the oversized file is still counted and the flow
						// continues.
						if (mMaxSingleFileSize > 0L && mSelectTorrentSizeList[i] > mMaxSingleFileSize) {
							Toast.makeText(mParentActivity, getString(R.string.file_size_too_large), Toast.LENGTH_SHORT).show();
						}
						// Example: sizes {100,200,300} with statuses {1,3,1} give totalSize 400,
						// totalFiles 2 and fileSels {1,0,1}.
						totalSize += mSelectTorrentSizeList[i];
						totalFiles++;
					}
				}
				
				if (totalFiles == 0) {
					Toast.makeText(mParentActivity, getString(R.string.select_at_least_one_file), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Exceeding the free space or a failed space check only shows a message; the
				// listener is still called.
				if (mStorageTotalMaxSpace > 0L && totalSize > mStorageTotalMaxSpace) {
					Toast.makeText(mParentActivity, getString(R.string.total_size_exceed_free_space), Toast.LENGTH_SHORT).show();
				} else if (mStorageTotalMaxSpace < 0L) {
					Toast.makeText(mParentActivity, getString(R.string.free_space_check_failed), Toast.LENGTH_SHORT).show();
				}				
				
				int[] fileSels = new int[mSelectTorrentSizeList.length];
				for (int i = 0; i < mSelectTorrentSizeList.length; i++) {
					if (selList[i] == 1) {
						fileSels[i] = 1;
					} else {
						fileSels[i] = 0;
					}
				}
					
				if (mSelectChangedListener != null) {
					mSelectChangedListener.onSelectFilesChanged(totalFiles, totalSize, fileSels);
				}							
				
				try {
					// getDialog() returns null when the fragment isn't shown as a dialog; the
					// resulting NullPointerException is swallowed.
					getDialog().dismiss();
				} catch (NullPointerException e) {
					
				}
			}
		});
		
		Button btnSelectCancel = (Button)mMainView.findViewById(R.id.select_tfiles_cancel_id);
		btnSelectCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				try {
					getDialog().dismiss();
				} catch (NullPointerException e) {
					
				}
			}
		});
	}
	
	/**
	 * Refills the shared vectors in place, so every index-based handler sees the new directory
	 * only after this runs; the returned items have the same order.
	 */
	private List<TfileItem> getCurrentFileList() {
		mCurrentListFiles.clear();
		mCurrentListSizes.clear();
		mSelectFilesTree.listFiles(mCurrentListFiles, mCurrentListSizes);
		
		List<TfileItem> tfileList = new ArrayList<TfileItem>();
		
		for (int i = 0; i < mCurrentListFiles.size(); i++) {
			TfileItem item = new TfileItem(mCurrentListFiles.get(i), mCurrentListSizes.get(i).longValue());
			tfileList.add(item);
		}
		
		return tfileList;
	}
	
	/**
	 * Produces "(selected/total,selectedSize/totalSize)", with both sizes formatted by
	 * MyUtils.fileSizeToString and all counts taken from the tree.
	 */
	private void refreshSelectSummaryEx(TextView sizeView) {
		long selectSize = mSelectFilesTree.getSelectedFilesSize();
		long totalSize = mSelectFilesTree.getTotalFilesSize();
		String summary = "(" + 
				mSelectFilesTree.getSelectedNumber() + 
				"/" + 
				mSelectFilesTree.getTotalNumber() + 
				"," +
				MyUtils.fileSizeToString(selectSize) +
				"/" +
				MyUtils.fileSizeToString(totalSize) + 
				")";
		sizeView.setText(summary);
	}
	
	/**
	 * Each checkbox is set from the tree rather than from earlier row state, so statuses set in
	 * one directory appear correctly when it is listed again.
	 */
	private void refreshtFileList(TfileListAdapter filesList, ListView fileListView) {
		filesList.replace(getCurrentFileList());
		for (int i = 0; i < filesList.getCount(); i++) {
			String fileName = mCurrentListFiles.get(i);
			Long size = mCurrentListSizes.get(i);
			boolean isDir = size < 0L;
			
			int selectCurFile = mSelectFilesTree.getSelectStatus(fileName, isDir);
			
			boolean nowSelect = (selectCurFile == 1) || (selectCurFile == 2);
			if (!nowSelect) {
				filesList.checkItem(filesList.getItem(i), false, false);
			} else {
				filesList.checkItem(filesList.getItem(i), true, false);
			}
		}
		
		fileListView.invalidateViews();
	}
}
