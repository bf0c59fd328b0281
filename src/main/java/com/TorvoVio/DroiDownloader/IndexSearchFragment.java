/*
 * Hosts the search screen by placing child fragments into its inflated layout. newInstance stores
 * an engine name and a result list on the instance, and onActivityCreated uses them to build the
 * children. On tablets a SearchIndexFragment goes into the index list container; on phones that
 * container is hidden. A SearchFragment always goes into the main layout and is seeded with the
 * stored results on first creation. Child references are written to the saved-state bundle by
 * onSaveInstanceState and read back by key in onActivityCreated, so both methods must use the same
 * keys.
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

import com.TorvoVio.DroiDownloader.search.SearchResult;
import com.TorvoVio.DroiDownloader.util.UIUtils;

import java.util.List;

public class IndexSearchFragment extends Fragment 
{    

    View mMainView = null;
    AppCompatActivity mParentActivity = null;

    IndexSearchFragment mThis = null;
    String TAG = "IndexTasksFragment";

    /**
     * Passed to the SearchFragment only when that child is newly created; after recreation the
     * child comes back from saved state instead.
     */
    private List<SearchResult> mCurrentResults = null;
    /**
     * Stays null when newInstance gets a null engine name.
     */
    private String mCurrentSearchEngine = null;

    private SearchIndexFragment mSearchIndexFragment = null;
    private SearchFragment mSearchFragment = null; 
    
    /**
     * Set in onAttach, which runs before onActivityCreated; it decides whether the index panel is
     * built or hidden.
     */
    private boolean mIsTablet = false;

    /**
     * The values live only in this instance's fields, not in a Bundle, so a fragment the system
     * recreates without this factory starts with them null.
     */
    static IndexSearchFragment newInstance(String searchEngine, List<SearchResult> oResults)
    {
    	IndexSearchFragment f = new IndexSearchFragment();
    	f.initArguments(searchEngine, oResults);
    	return f;
    }
    
    /**
     * A null engine name leaves mCurrentSearchEngine as it was. Results are stored as given,
     * including null.
     */
    private void initArguments(String szSearchEngine, List<SearchResult> oResults) {
    	if(szSearchEngine != null) {
    		mCurrentSearchEngine = szSearchEngine;
    	}
    	mCurrentResults = oResults;
	}

	@Override
    public void onAttach(Context activity) 
	{
        super.onAttach(activity);
        // Throws ClassCastException if the host is not an AppCompatActivity.
        mParentActivity = (AppCompatActivity) activity;
        mIsTablet = UIUtils.isTablet(getResources());
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    
    @Override
    public void onSaveInstanceState(Bundle b)
    {
    	super.onSaveInstanceState(b);
    	// Only children that were actually created get saved. On phones mSearchIndexFragment is
    	// never set, so only the search pane is stored.
    	if(mSearchIndexFragment != null) {
            mParentActivity.getSupportFragmentManager().putFragment(b, "SearchIndexFragment", mSearchIndexFragment);		
    	}
        if(mSearchFragment != null) {
            mParentActivity.getSupportFragmentManager().putFragment(b, "SearchFragment", mSearchFragment);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Inflate the layout for this fragment  
    	mMainView = inflater.inflate(R.layout.index_search_fragment, container, false);
        return mMainView;
    }
      
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
        FragmentTransaction ft = null;
       
        if(mIsTablet) {
	        ft = mParentActivity.getSupportFragmentManager().beginTransaction();
	        // On recreation the child is fetched from the bundle by key and only shown, so it is
	        // not added to the container a second time.
	        if (savedInstanceState != null) {
	        	mSearchIndexFragment = (SearchIndexFragment) mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "SearchIndexFragment");
		        ft.show(mSearchIndexFragment);
	        } else {
	        	mSearchIndexFragment = SearchIndexFragment.newInstance(mParentActivity);
				ft.add(R.id.search_index_list, mSearchIndexFragment,
						"SearchIndexFragment");
	        }
			ft.commit();
        } else {
        	// Phone path: GONE collapses the index container so it takes no space. The null check
        	// covers a layout that lacks the container.
        	FrameLayout idxList = (FrameLayout) mMainView.findViewById(R.id.search_index_list);
        	if(idxList != null) {
        		idxList.setVisibility(View.GONE);
        	}
        }
        
        // This transaction for the main search pane is separate from the tablet transaction and
        // runs on every device.
        ft = mParentActivity.getSupportFragmentManager().beginTransaction();
        if(savedInstanceState != null) {
        	mSearchFragment = (SearchFragment) mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "SearchFragment");
        	ft.show(mSearchFragment);
        } else {
        	mSearchFragment = SearchFragment.newInstance(MyUtils.getDefaultSavePath(mParentActivity));
        	// Results are set before the add so the new SearchFragment starts with them.
        	mSearchFragment.updateSearchResults(mCurrentResults);
        	ft.add(R.id.search_main_layout, mSearchFragment, "SearchFragment");
        }
        ft.commit();
	}

}
