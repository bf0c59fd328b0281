/*
 * Lets the user browse the file system in a dialog and pick either a folder or a file, chosen by a
 * boolean read from XML attributes. Folder listings are built on a background thread that sorts
 * and filters the entries, sets the current folder and posts the list to a Handler. That Handler
 * swaps the list into the adapter and refreshes the path and free-space labels. Only one listing
 * thread runs at a time. The chosen path is persisted as the folder, or as folder plus "/" plus
 * file name, and the folder, mode and file survive state saves through a custom Parcelable.
 */
package com.TorvoVio.DroiDownloader.uictrls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.TorvoVio.DroiDownloader.MyUtils;
import com.TorvoVio.DroiDownloader.R;
import com.TorvoVio.DroiDownloader.fileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilePickerPreference extends DialogPreference {	
	Context mContext = null;
	View mMainView = null;
	FragmentActivity mParentActivity = null;
	/**
	 * Starts at the external storage folder; replaced by the persisted value in onSetInitialValue
	 * or by a restored state.
	 */
	private String mCurrentDir = MyUtils.getExternalDir(false);
	/**
	 * Name of the selected file inside mCurrentDir; empty means no file is chosen, which the OK
	 * button refuses in file mode.
	 */
	private String mCurrentFile = "";
	private boolean mSelectFolder = true;
	/**
	 * Tells onCreateDialogView to skip reloading the persisted path, because
	 * onRestoreInstanceState already started a listing of the restored folder.
	 */
	private boolean mIsRestored = false;
	private TextView mDirView = null;
	private TextView mSpaceView = null;
	private ListView mMainListView = null;
	FilePickerPreference mThis = null;
	String TAG = "FilePickerPreference";
	
	fileListAdapter mFileListAdapter = null;

	public static final int MSG_LIST_FILES_FOR_LISTVIEW_FINISHED = 10;
	public static final int MSG_CANCEL = 11;
	/**
	 * Listing threads and the back-key listener post here, so adapter and view changes run on the
	 * thread that created the preference.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {	
			switch(msg.what){
			case MSG_LIST_FILES_FOR_LISTVIEW_FINISHED:
				// The list built by the listing thread; showFileListView applies it and then
				// clears this field.
				mTmpCurrentFileList = (List<File>) msg.obj;
				
				showFileListView(); 
				mIsRestored = false;
				break;
			case MSG_CANCEL:
				cancelDialog();
				break;
			}
		}    	
	};
	
	public FilePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		
		// Read parameters from attributes
		TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.FilePickerPreference);
		
		// Attribute index 0 is the folder/file switch; when it is absent the field keeps its
		// initial true (folder mode).
		if(a.hasValue(0) == true)// true for folder
			mSelectFolder = a.getBoolean(0, false);
		
		a.recycle();	
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// Save the instance state so that it will survive screen orientation changes and other events that may temporarily destroy it
    	final Parcelable superState = super.onSaveInstanceState();
    	
    	// Carries folder, mode and file name alongside the parent's state.
    	final MySavedState myState = new MySavedState(superState);
		
    	myState.setCurrentDir(mCurrentDir);
    	myState.setIsFolder(mSelectFolder);
    	myState.setCurrentFile(mCurrentFile);
    	
		return myState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Set before the listing starts so a later onCreateDialogView does not overwrite the
		// restored folder with the persisted one.
		mIsRestored = true;
		
		// Restore the instance state
		MySavedState myState = (MySavedState)state;
		super.onRestoreInstanceState(myState.getSuperState());
		
		this.mCurrentDir = myState.getCurrentDir();
		this.mSelectFolder = myState.isFolder();
		this.mCurrentFile = myState.getCurrentFile();
		
		// The listed entries are applied only if the adapter already exists when the message
		// arrives.
		refreshFilesViewInThread(mCurrentDir);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		
		super.onPrepareDialogBuilder(builder);
		
		// No default dialog buttons; the layout provides its own
		builder.setNegativeButton(null, null);
		builder.setPositiveButton(null, null);	
		// Not cancelable, so the back key goes to the key listener below, which routes it through
		// the handler to cancelDialog.
		builder.setCancelable(false);
		
		builder.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					postCancel();
				}
				// Returning false leaves the key event unconsumed.
				return false;
			}			
		});
	}
	
	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMainView = inflater.inflate(R.layout.preference_file_piker, null);
		
		mDirView = (TextView) mMainView.findViewById(R.id.select_dir);
		mSpaceView = (TextView) mMainView.findViewById(R.id.select_free);
		mMainListView = (ListView) mMainView.findViewById(R.id.select_file_list_id);
		initListViewClickHandler();
		
		mThis = this;
		
		// The adapter starts with the last applied list, which is empty until a listing has
		// finished.
		mFileListAdapter = new fileListAdapter(mContext, mCurrentFileList);		
		mMainListView.setAdapter(mFileListAdapter);
		
		// A fresh dialog reloads the persisted path into mCurrentDir and mCurrentFile, then lists
		// that folder.
		if(!mIsRestored)
		{
			onSetInitialValue(true,null);
			refreshFilesViewInThread(mCurrentDir);			// Load files list
		}
		mIsRestored = false;	
		
		((Button)mMainView.findViewById(R.id.select_ok_id)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// A path the change listener refuses is not persisted, and the dialog stays open.
				if(mSelectFolder)
				{
					// In folder mode the value offered to the listener is the current folder
					// itself.
					if(!callChangeListener(mCurrentDir))
						return;
				}
				else
				{
					// File mode needs a clicked file; without one a toast asks for it and the
					// dialog stays open.
					if((mCurrentFile.length()<=0))
					{
						Toast.makeText(mContext, mContext.getString(R.string.please_select_file), Toast.LENGTH_SHORT).show();
						return;
					}
					else if(!callChangeListener(mCurrentDir + "/" + mCurrentFile))
						return;
				}
				
				savePersist();
				
				// getDialog can return null, which the catch absorbs.
				try{mThis.getDialog().dismiss();}
				catch(NullPointerException  e){}
			}
		});
		
		((Button)mMainView.findViewById(R.id.select_back_id)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The root has no parent, so back does nothing there.
				if(mCurrentDir.equals("/"))
					return;
				
				// The file choice belonged to the folder being left, so it is cleared.
				mCurrentFile = "";
				
				String lastDir = "/";
				// Example: "/mnt/sdcard" gives "/mnt"; "/mnt" cuts at index 0 and gives "", which
				// the empty check below turns into "/".
				if(mCurrentDir.lastIndexOf("/") < 0)
					lastDir = "/";
				else
					lastDir = mCurrentDir.substring(0, mCurrentDir.lastIndexOf("/"));
				if(lastDir == null || lastDir.length() == 0)
					lastDir = "/";
				
				// mCurrentDir changes only when the listing thread finishes, and only if the
				// parent exists as a directory.
				refreshFilesViewInThread(lastDir);				
			}
		});
		
		((Button)mMainView.findViewById(R.id.select_cancel_id)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				cancelDialog();
			}
		});
		
		return mMainView;
	}

	/**
	 * Closes the dialog without persisting anything.
	 */
	private void cancelDialog() {
		try{mThis.getDialog().dismiss();}
		catch(NullPointerException  e){}
		
		try {
			mThis.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if(positiveResult)
		{
			// Writes the folder only, with no file name and no change-listener check.
			persistString(mCurrentDir);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as a string, the same type this preference persists.
		return a.getString(index);
	}
	
	/**
	 * File mode stores folder, "/" and file, so "/sdcard" and "a.txt" give "/sdcard/a.txt"; folder
	 * mode stores the folder alone.
	 */
	private void savePersist(){
		// Save value if possible
		if( ! mSelectFolder)
			persistString(mCurrentDir + "/" + mCurrentFile);
		else
			persistString(mCurrentDir);
	}
	
    @Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    	
    	if(restoreValue)
    	{
    		// Falls back to the external storage folder when nothing is persisted.
    		String persistedPath = getPersistedString(MyUtils.getExternalDir(false));
    		 
    		// Set folder and file, depending of whether it is folder or file preference selector
    		if( ! mSelectFolder )
			{
				// If preference is file picker, separate filename and folder
				// from the persisted path
				
				int pos = persistedPath.lastIndexOf("/");
				// Example: "/sdcard/a.txt" has its last "/" at 7, giving folder "/sdcard" and file
				// "a.txt"; "/a.txt" has it at 0, so the whole string becomes the folder.
				if(pos <= 0 || pos == persistedPath.length()-1)	// If "/" is missing, leading or at the end: use the path as folder
					mCurrentDir = persistedPath;
				else
				{
					mCurrentFile = persistedPath.substring(pos+1);
					mCurrentDir = persistedPath.substring(0,pos);
				}
			}
			else
			{
				mCurrentDir = getPersistedString(MyUtils.getExternalDir(false));
			}
    	}
    	else
    		savePersist();
    }
    
    private void initListViewClickHandler()
	{
		mMainListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id){
				
				if(position < 0)
					return;
				
				File theFile =   mFileListAdapter.getItem(position);
				String fileName = theFile.getName();
				
				boolean bFolder = theFile.isDirectory();
				String newdir;
				// Joins folder and name without doubling the slash: "/" and "sdcard" give
				// "/sdcard"; "/sdcard" and "Download" give "/sdcard/Download".
				if(mCurrentDir.equals("/"))
					newdir =  mCurrentDir + fileName;
				else if(mCurrentDir.endsWith("/"))
					newdir = mCurrentDir + fileName;
				else
					newdir = mCurrentDir +  "/"   + fileName;
				
				mCurrentFile = "";
				// Keeps at most one checked entry at a time.
				mFileListAdapter.clearSelection();		
				
				if(!bFolder)
				{	
					// A file click marks the entry and records its name; the folder stays the
					// same.
					mFileListAdapter.checkItem(theFile, true, false);
					mCurrentFile = fileName;		
					
					invalidateListView();					
				}
				else if(bFolder)
					refreshFilesViewInThread(newdir);
			}
		});
	}
	
	private void updateDirTip()
	{
		// The handler can call this before the dialog view exists; the labels are then left alone.
		if(null == mCurrentDir || null == mDirView) return;
		mDirView.setText(mCurrentDir);
		
		long freeSpace = MyUtils.getFreeSpace(mCurrentDir);
		// A free-space result of zero or less is shown as unknown.
		if(freeSpace > 0)
			mSpaceView.setText(mContext.getString(R.string.free_space) + MyUtils.fileSizeToString(freeSpace));
		else
			mSpaceView.setText(mContext.getString(R.string.free_space) + mContext.getString(R.string.unknown));
	}
	
	void invalidateListView(){
		if(null == mMainListView) return;
		
		if(null!=mFileListAdapter)
			mFileListAdapter.notifyDataSetChanged();
		mMainListView.invalidate();
	}
	
	private void showFileListView(){
		updateDirTip();
		if(null!=mFileListAdapter && null!=mTmpCurrentFileList){
			
			// Kept so an adapter built later in onCreateDialogView starts with the last listing.
			mCurrentFileList = mTmpCurrentFileList;
			
			mFileListAdapter.replace(mCurrentFileList);
		}
		mTmpCurrentFileList = null;
		invalidateListView();
	}	
	
	List<File> mCurrentFileList = new ArrayList<File>();
	List<File> mTmpCurrentFileList = null;
	Thread mListFilesThread = null;
	
	private void refreshFilesViewInThread(final String newdir)	// List the files and folders of the given folder
	{
		// A request made while a listing thread is still alive is dropped after the toast.
		if(mListFilesThread!=null && mListFilesThread.isAlive()){
			try{
				Toast.makeText(mContext, mContext.getString(R.string.busy_list_files), Toast.LENGTH_SHORT).show();
			}
			catch(RuntimeException e){
				e.printStackTrace();
			}
			return;
		}
		
		mListFilesThread = new Thread("listfile"){
			@Override
			public void run(){

				String tmpDirPath = newdir;
				
				File tmpDir = new File(tmpDirPath);
				
				// A missing path or a plain file ends the thread without posting, so mCurrentDir
				// and the list keep their old values.
				if(!tmpDir.exists() || !tmpDir.isDirectory())
				{
					return;
				}
				
				final List<File> tmpList = new ArrayList<File>();
				
				File[] files = tmpDir.listFiles();	// Lists all files and folders of a current selected folder, as long it is a directory					
				if(files!= null)
				{
					try{
						// Folders come first, then files, each group ordered by lower-cased name;
						// e.g. folder "b", file "A.txt" and folder "a" sort as "a", "b", "A.txt".
						Arrays.sort(files, new Comparator<File>() { // sort the files					
							@Override
							public int compare(File f1, File f2) {					
								if((f1.isDirectory() && f2.isDirectory()) || (f1.isFile() && f2.isFile())){
									return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
								} else if (f1.isDirectory() && f2.isFile()) {
									return -1;
								} else if (f1.isFile() && f2.isDirectory()) {
									return 1;
								}
								return 0;
							}  
						});	
					}catch(IllegalArgumentException e){
						e.printStackTrace();
					}
						
					for (int i = 0; i < files.length; i++) {
					    // Keep folders, and files too when picking a file,
					    // so user can go deeper in folders or select a file
						if((files[i].isDirectory()) || (!mSelectFolder && files[i].isFile()))						
						{							
							tmpList.add(files[i]);
						}										
					}	
				}
				
				// Set from the listing thread, after the path is known to be a directory.
				mCurrentDir = tmpDirPath;	
				
				// When listFiles returns null the list posted here is empty, so the view shows an
				// empty folder.
				postShowFileListView(tmpList);
			}			
		};
		mListFilesThread.start();
	}
	
	private void postShowFileListView(List<File> list){
		Message msg = new Message();
		msg.what = MSG_LIST_FILES_FOR_LISTVIEW_FINISHED;
		msg.obj = list;
		// The handler casts obj back to a List of File.
		mHandler.sendMessage(msg);
	}
	
	private void postCancel(){
		Message msg = new Message();
		msg.what = MSG_CANCEL;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * The parcel holds the mode as 1 or 0, then folder, then file; the reading constructor must
	 * read them in the order writeToParcel writes them.
	 */
	private static class MySavedState extends Preference.BaseSavedState {
        private boolean mIsfolder = true;
        private String mCurrDir = "";
        private String mCurrFile = "";
        
        public MySavedState(Parcel source) {
            super(source);
            
            mIsfolder = (source.readInt() == 1);
            mCurrDir = source.readString();
            mCurrFile = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            
            dest.writeInt(mIsfolder ? 1 : 0);
            dest.writeString(mCurrDir);
            dest.writeString(mCurrFile);
        }

        @Override
        public int describeContents() {
            return 0;
        }
        
        public MySavedState(Parcelable superState) {
			super(superState);
		}
        
        public boolean isFolder(){return mIsfolder;}
        public String getCurrentDir(){return mCurrDir;}
        public String getCurrentFile(){return mCurrFile;}
        public void setIsFolder(boolean bIsFolder){mIsfolder = bIsFolder;}
        public void setCurrentDir(String sFolder){mCurrDir = sFolder;}
        public void setCurrentFile(String sFile){mCurrFile = sFile;}
        
        /**
         * Android rebuilds the saved state through this CREATOR when the Parcel is read back.
         */
        public static final Parcelable.Creator<MySavedState> CREATOR = new Parcelable.Creator<MySavedState>() {
            @Override
			public MySavedState createFromParcel(Parcel in) {
                return new MySavedState(in);
            }

            @Override
			public MySavedState[] newArray(int size) {
                return new MySavedState[size];
            }
        };
    }
}
