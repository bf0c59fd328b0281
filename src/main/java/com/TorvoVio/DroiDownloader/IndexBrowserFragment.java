/*
 * Hosts a file browser and, on tablets only, a side index list, both as nested fragments added to
 * this fragment's layout through the activity's fragment manager. The start folder comes from
 * newInstance and is kept across recreation through saved state. On recreation, both nested
 * fragments are fetched back from the saved Bundle with getFragment and shown rather than added
 * again. On phones the index container is hidden and only the browser is added.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.TorvoVio.DroiDownloader.util.UIUtils;

public class IndexBrowserFragment extends Fragment {
	View mMainView = null;
	AppCompatActivity mParentActivity = null;
	/**
	 * Default start folder, replaced by the newInstance argument and by restored state.
	 */
	private	String mCurrentDir = MyUtils.getExternalDir(false);
	private	IndexBrowserFragment mThis = null;
	String TAG = "IndexBrowserFragment";
	private FileIndexFragment mFileIndexFragment = null;
	private FileBrowserFragment mBrowserFragment = null;
	private boolean mIsTablet = false;
	
	static IndexBrowserFragment newInstance(String initDir) {
		IndexBrowserFragment f = new IndexBrowserFragment();
		f.initArguments(initDir);
        return f;
	}

	private void initArguments(String initDir) {
		mCurrentDir = initDir;
	}

	
	   @Override
	    public void onAttach(Context context) {
	        super.onAttach(context);
	        mParentActivity = (AppCompatActivity) context;
			// Decides once, at attach time, whether the index pane is created or hidden.
			mIsTablet = UIUtils.isTablet(getResources());
	    }
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        if (savedInstanceState != null)
	        	mCurrentDir = savedInstanceState.getString("mCurrentDir");
	    } 
	    
	    @Override
	    public void onSaveInstanceState(Bundle outState) {  
	      super.onSaveInstanceState(outState);
	      
	      outState.putString("mCurrentDir", mCurrentDir);
			// Saved under the same tags used when they were added; onActivityCreated reads them
			// back with getFragment.
			if (mFileIndexFragment != null)
				mParentActivity.getSupportFragmentManager().putFragment(outState, "FileIndexFragment", mFileIndexFragment);
			if (mBrowserFragment != null)
				mParentActivity.getSupportFragmentManager().putFragment(outState, "FileBrowserFragment", mBrowserFragment);

	 }  
	    
	   @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                           Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.index_browser_fragment, container, false);

	       return mMainView;
	   }
	   
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (mIsTablet) {
				FragmentTransaction fragmentTransaction = mParentActivity.getSupportFragmentManager().beginTransaction();

				// After recreation the saved index fragment is shown again instead of adding a
				// second copy.
				if (savedInstanceState != null) {
					mFileIndexFragment = (FileIndexFragment)
							mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "FileIndexFragment");
					fragmentTransaction.show(mFileIndexFragment);
				} else {
					mFileIndexFragment = FileIndexFragment.newInstance(mParentActivity);
					fragmentTransaction.add(R.id.browse_index_list, mFileIndexFragment, "FileIndexFragment");
				}
				fragmentTransaction.commit();
			} else {
				// On phones the index container is hidden, so the browser is the only visible
				// content.
				FrameLayout indexLayout = (FrameLayout) mMainView.findViewById(R.id.browse_index_list);
				if (indexLayout != null)
					indexLayout.setVisibility(View.GONE);
			}

			// The browser gets its own transaction, committed separately from the index one.
			FragmentTransaction fragmentTransaction = mParentActivity.getSupportFragmentManager().beginTransaction();
			if (savedInstanceState != null) {
				mBrowserFragment = (FileBrowserFragment)
						mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "FileBrowserFragment");
				fragmentTransaction.show(mBrowserFragment);
			} else {
				// A new browser starts at the folder given to newInstance.
				mBrowserFragment = FileBrowserFragment.newInstance(mCurrentDir);
				fragmentTransaction.add(R.id.browse_main_layout, mBrowserFragment, "FileBrowserFragment");
			}
			fragmentTransaction.commit();
		}

}
