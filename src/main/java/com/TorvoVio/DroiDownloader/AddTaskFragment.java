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
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpGet;

/**
 * dialog for entering a download link, save name and destination folder, which reports the task to
 * the host activity through OnAddDownloadTask
 */
public class AddTaskFragment extends DialogFragment
{
	private static String TAG = "AddRssFragment";
	private View mMainView = null;
	FragmentActivity mParentActivity = null;
	private String mSaveName = null;
	private String mHttpLink = null;
	private EditText mSaveNameView = null;
	private EditText mHttpLinkView = null;
	private EditText mDestinationView = null;
	private TextView mFreeSpaceView = null;
	private String mDestination = "";
	private long mFreeSpace = 0;
	
	//for parent activities to implement
	public interface OnAddDownloadTask
	{
		//invoked when a new download task is decided to add
		void onAddDownloadTask(final String name, final String link, final String path);
		//invoked when this fragment wants to find the available download path
		String getDefaultDownloadFolder();
		//invoked when this fragment wants to find the available download link even empty is returned
		String getDefaultDownloadLink();
		//invoked when this fragment wants to find the available download name even empty is returned
		String getDefaultDownloadName();
		//invoked when this fragment wants to get the folder last choosen by users
		String onGetRecentDownloadFolder();
		//invoked when this fragment wants to save the recent download folder to parent fragment
		void onSetRecentDownloadFolder(final String folder);
	}
	
	OnAddDownloadTask mAddDownloadTask = null;
	
	//a direct way to init link and name, otherwise may load the wrong links and names
	public void initLinkAndName(final String link, final String name)
	{
		mSaveName = name;
		mHttpLink = link;
	}
	
	public AddTaskFragment() 
	{
	        // Empty constructor is required for DialogFragment
	        // Make sure not to add arguments to the constructor
	        // Use `newInstance` instead as shown below
	}

	/**
	 * link and name are not taken here; set them with initLinkAndName before the dialog is shown
	 */
	static AddTaskFragment newInstance() 
	{
		AddTaskFragment addRssFragment = new AddTaskFragment();
	    return addRssFragment;
	}

	@Override
	public void onAttach(Context __activity)
	{
		super.onAttach(__activity);
		//we've hold the context of the ACTIVITY not the fragment, and it is what can dismiss the current add download fragment
		mParentActivity = (FragmentActivity)__activity;
		//the parent activity is expected to receive the add download callbacks
		OnAddDownloadTask task = null;
		try
		{
			task = (OnAddDownloadTask) __activity;
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
			task = null;
		}
		
		if(task != null)
		{
			//activity supports setting callback
			mAddDownloadTask = task;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	   super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);
        // these keys must match the ones read back in onCreateView
        outState.putString("mSaveName", mSaveName);
        outState.putString("mDestination", mDestination);
        outState.putString("mHttpLink", mHttpLink);
    }

	   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	/*
    	 * find saved fragments and change its callback to current fragment instance
    	 */
    	if(savedInstanceState != null)
    	{
    		//read saved configuration
    		mSaveName = savedInstanceState.getString("mSaveName");
    		mDestination = savedInstanceState.getString("mDestination");
    		mHttpLink = savedInstanceState.getString("mHttpLink");
    		
    		// after a configuration change the framework recreates open pickers, but their
    		// listeners still point into the old instance of this fragment, so they are reattached
    		// here to keep path updates reaching this dialog
    		Fragment f = (mParentActivity.getSupportFragmentManager()).findFragmentByTag("AddTaskFragment_FilePickerFragment");
    		if(f != null)
    		{
    			mCurrentFolderPicker = (FilePickerFragment)f;
    			mCurrentFolderPicker.setSelectChangedListener(mPathChangedListener);
    		}
    		
    		Fragment bf = (mParentActivity.getSupportFragmentManager()).findFragmentByTag("AddTaskFragment_BrowseLocal");
    		if(bf != null)
    		{
    			FilePickerFragment fp = (FilePickerFragment)bf;
    			fp.setSelectChangedListener(mBrowseLocalListener);
    		}
    	}
    	else
    	{
    		//call two librabry functions to find the default parameters of the download task
    		if(mAddDownloadTask != null)
    		{
    			mDestination = mAddDownloadTask.getDefaultDownloadFolder();
    		}
    		else
    		{
    			mDestination = MyUtils.getDefaultSavePath(mParentActivity);
    		}
    	}
    	
    	// free space is computed before the views exist; zero or less is shown as unknown
    	mFreeSpace = MyUtils.getFreeSpace(mDestination);
    	
        getDialog().setTitle(R.string.add_task);
        mMainView = inflater.inflate(R.layout.http_download_dlg, container, false);
        initCtrlHandlers();
        return mMainView;
    }
    
    FilePickerFragment.OnSelectPathChanged mPathChangedListener = new FilePickerFragment.OnSelectPathChanged()
    {
		@Override
		public void onSelectPathChanged(String new_path)
		{
			mDestination = new_path;
			mDestinationView.setText(mDestination);
			//update free space
			mFreeSpace = MyUtils.getFreeSpace(mDestination);
			mFreeSpaceView.setText(getString(R.string.free_space) + ((mFreeSpace > 0)? MyUtils.fileSizeToString(mFreeSpace) : getString(R.string.unknown)));
		}
    	
    };
    private FilePickerFragment mCurrentFolderPicker = null;
    /*
     * return value indicates whether the call be successfully handled
     */
    private boolean showChangeDestDialogFragment() 
    {
    	// any picker already shown under the same tag is removed first, so only one exists; the
    	// back stack entry lets Back close the picker and return to this dialog
    	FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
        // Remove any existing fragments with the same tag
        Fragment prev = (mParentActivity.getSupportFragmentManager()).findFragmentByTag("AddTaskFragment_FilePickerFragment");
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the dialog
        // initialize a dialog fragment to pick up files or folders, we should let the parent active to response to 
        // this fragment
        ft.addToBackStack(null);
        mCurrentFolderPicker = FilePickerFragment.newInstance();
        String initial_path = mDestination;
        // when the parent implements the callback, the recently chosen folder wins over the
        // current destination as the picker's start path
        if(mAddDownloadTask != null) {
        	initial_path = mAddDownloadTask.onGetRecentDownloadFolder();
        }
        mCurrentFolderPicker.setCurrentPath(initial_path);
        mCurrentFolderPicker.setSelectFolder(true);
        mCurrentFolderPicker.setSelectChangedListener(mPathChangedListener);
        // show() may throw once the activity state is saved; the picker is then not shown, and the
        // method still returns true
        try {
        	mCurrentFolderPicker.show(ft, "AddTaskFragment_FilePickerFragment");
        }
        catch(IllegalStateException e)
        {
        	//ignore this
        }
        
        return true;
    }
    
    private FilePickerFragment mBrowseLocalPicker = null;
    FilePickerFragment.OnSelectPathChanged mBrowseLocalListener = new FilePickerFragment.OnSelectPathChanged(){

		@Override
		public void onSelectPathChanged(String new_path)
		{
			//when browse local changes its local path, reset the link and
			//the primary name of the file
			mHttpLink = new_path;
			mHttpLinkView.setText(mHttpLink);
			String new_name = new_path;
			// the name is the text after the last "/", e.g. "/sdcard/x/b.torrent" gives
			// "b.torrent"; a path ending in "/" keeps the whole path, a path without "/" is used
			// as is, and an empty path leaves the name empty
			if(mHttpLink.lastIndexOf("/") < mHttpLink.length() - 1)
			{
				new_name = mHttpLink.substring(mHttpLink.lastIndexOf("/") + 1);
			}
			mSaveName = new_name;
			mSaveNameView.setText(mSaveName);
			
		}
    	
    };
    private boolean showBrowseLocalDialogFragment()
    {
    	FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
        // Remove any existing fragments with the same tag
        Fragment prev = (mParentActivity.getSupportFragmentManager()).findFragmentByTag("AddTaskFragment_BrowseLocal");
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the dialog
        // initialize a dialog fragment to pick up files or folders, we should let the parent active to response to 
        // this fragment
        ft.addToBackStack(null);
        mBrowseLocalPicker = FilePickerFragment.newInstance();
        mBrowseLocalPicker.setCurrentPath(mDestination);
        mBrowseLocalPicker.setSelectFolder(false);
        mBrowseLocalPicker.setFilterExt(".torrent");
        mBrowseLocalPicker.setSelectChangedListener(mBrowseLocalListener);
        try
        {
        	mBrowseLocalPicker.show(ft, "AddTaskFragment_BrowseLocal");
        }
        catch(IllegalStateException e)
        {
        	//ignore this
        }
        
        return true;
    }
    
    private void initCtrlHandlers() 
    {
    	if(mMainView == null) { return; }
    	// link and name are filled from parent defaults only when still null, so values from
    	// initLinkAndName or the saved state are never overwritten
    	if(mHttpLink == null) 
    	{ 
    		if(mAddDownloadTask != null)
    			mHttpLink = mAddDownloadTask.getDefaultDownloadLink();
    		else
    			mHttpLink = "";
    	}
    	if(mSaveName == null) 
    	{ 
    		if(mAddDownloadTask != null)
    			mSaveName = mAddDownloadTask.getDefaultDownloadName();
    		else
				mSaveName = "";
    	}
    	mHttpLinkView = (EditText)mMainView.findViewById(R.id.http_link_id);
    	mHttpLinkView.setText(mHttpLink);
		mSaveNameView = (EditText)mMainView.findViewById(R.id.http_rename_edit_id);
		mSaveNameView.setText(mSaveName);
		mDestinationView = (EditText)mMainView.findViewById(R.id.download_direcotry_id);
		mFreeSpaceView = (TextView)mMainView.findViewById(R.id.free_space_id);
		
		//sync with saved parameters
		mDestinationView.setText(mDestination);
		mFreeSpaceView.setText(getString(R.string.free_space) + ((mFreeSpace > 0)? MyUtils.fileSizeToString(mFreeSpace) : getString(R.string.unknown)));
		
		((Button)mMainView.findViewById(R.id.browse_local_torrent)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showBrowseLocalDialogFragment();
			}
		});
		
		((Button)mMainView.findViewById(R.id.change_save_path)).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{	
				showChangeDestDialogFragment();
			}
		});
		
		((Button)mMainView.findViewById(R.id.http_download_id)).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				String url = mHttpLinkView.getText().toString();
				if(url == null || url.length() == 0)
				{
					Toast.makeText(mParentActivity, getString(R.string.url_not_valid), Toast.LENGTH_SHORT).show();
					return;
				}
				
				String path = mDestinationView.getText().toString();
				if(path == null || path.length() == 0)
				{
					Toast.makeText(mParentActivity, getString(R.string.path_not_valid), Toast.LENGTH_SHORT).show();
					return;
				}
				
				//check that the path is a usable folder
				File f = new File(path);
				// an existing non-directory is rejected; a missing folder is created together with
				// its parents
				if(f.exists())
				{
					if(!f.isDirectory())
					{
						Toast.makeText(mParentActivity, mParentActivity.getString(R.string.path_not_valid), Toast.LENGTH_LONG).show();
						return;
					}
					//this path is a valid folder
				}
				else
				{
					//create the path first
					if(!new File(path).mkdirs())
					{
						//if this path is invalid? 
						Toast.makeText(mParentActivity, mParentActivity.getString(R.string.path_not_valid), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				//record this folder
				mDestination = path;
				if(mAddDownloadTask != null) {
					mAddDownloadTask.onSetRecentDownloadFolder(mDestination);
				}
				
				//this folder is valid, we still should make combined path
				String _path = mDestination;
				// a non-HTTP link, such as a local torrent, needs no save name, so the task gets
				// the destination folder itself as its path
				String _name = MyUtils.cleanFileName(mDestination, "");
				if(MyUtils.isHttpURL(url))
				{
					//which needs the save name
					_name = mSaveNameView.getText().toString();
						if(_name == null || _name.length() == 0)
					{
						Toast.makeText(mParentActivity, getString(R.string.name_cannot_empty), Toast.LENGTH_SHORT).show();
						return;
					}
					// the separator is added only when missing, e.g. "/sdcard/Download" and
					// "a.zip" give "/sdcard/Download/a.zip"
					_path = _path + (mDestination.endsWith("/") ? "" : "/") + MyUtils.cleanFileName(_name, "");
				}
				
				if(mAddDownloadTask != null)
				{
					mAddDownloadTask.onAddDownloadTask(_name, url, _path);
				}
				
				//double check mMainView
				try {
					// getDialog() can return null, and the resulting NullPointerException is
					// swallowed
					getDialog().dismiss();
				}
				catch(NullPointerException e)
				{
					//do nothing
				}
			}
		});
		

		
		
		((Button)mMainView.findViewById(R.id.retrieve_name_id)).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				String http = mHttpLinkView.getText().toString();
				if(!MyUtils.isHttpURL(http))
				{
					Toast.makeText(mParentActivity, getString(R.string.url_not_valid), Toast.LENGTH_SHORT).show();
					return;
				}
				
				final String httpInThread = http;
				
				// the header request runs off the UI thread because it uses the network
				Thread ti = new Thread()
				{
					public void run() 
					{
						URL url = null;
						Http downloader = new Http(mParentActivity, false);
						
						try
						{
							url = new URL(httpInThread);
							
							HttpGet httpRequest = null;
							try 
							{
								httpRequest = new HttpGet(url.toString());
							} 
							catch (IllegalArgumentException e) 
							{
								e.printStackTrace();
								e.toString();
							}
							
							if(httpRequest == null)
							{
								//when request is not valid, we use its encoded file name
								String filename = null, encodedRes = null;
								if(httpInThread.lastIndexOf("/") < httpInThread.length() - 1)
								{
									filename = httpInThread.substring(httpInThread.lastIndexOf("/") + 1);
								}
								if(filename != null)
								{
									encodedRes = URLEncoder.encode(filename, "UTF-8");
								}
								
								if(encodedRes != null)
								{
									url = new URL(httpInThread.substring(0, httpInThread.lastIndexOf("/") + 1) + encodedRes);
								}
							}
						} 
						catch (UnsupportedEncodingException e) 
						{
							e.printStackTrace();
							e.toString();
						}
						catch (MalformedURLException e) 
						{
							e.printStackTrace();
							e.toString();
						}
						
						// url stays null only when the URL constructor threw, and the header
						// request is then skipped
						if(url == null)
						{
							return;
						}
						
						downloader.setCustomHeaders(new String[]{
								"Content-Disposition,attachment"
						});
						downloader.downloadWebpageHead(url, true);
					}
				};
				
				ti.start();
			}
		});

		((Button)mMainView.findViewById(R.id.http_cancel_id)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//double check mMainView
				try {
					getDialog().dismiss();
				}
				catch(NullPointerException e)
				{
					//do nothing
				}
			}
		});

    }
}
