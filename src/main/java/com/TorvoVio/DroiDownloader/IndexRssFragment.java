/*
 * Combines an RSS index fragment and an RSS content fragment inside one container. On tablets the
 * index sits in its own pane and the content is shown beside it. On phones the index pane is
 * hidden and the index fills the main layout. The content is added to that same main layout but
 * kept hidden. Both nested fragments are saved with putFragment and fetched back after recreation,
 * and their visibility is set again for the device type.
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

public class IndexRssFragment extends Fragment {
	View mMainView = null;
	AppCompatActivity mParentActivity = null;
	IndexRssFragment mThis = null;
	String TAG = "IndexRssFragment";
	private RssIndexFragment mRssIndexFragment = null;
	private RssFragment mRssFragment = null;
	private boolean mIsTablet = false;

	static IndexRssFragment newInstance() {
		return new IndexRssFragment();
	}

	
	   @Override
	    public void onAttach(Context context) {
	        super.onAttach(context);
	        mParentActivity = (AppCompatActivity) context;
			mIsTablet = UIUtils.isTablet(getResources());
	    }
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    } 
	    
	    @Override
	    public void onSaveInstanceState(Bundle outState) {  
	      super.onSaveInstanceState(outState);
			// Saved under the same tags used when adding; onActivityCreated reads them back with
			// getFragment.
			if (mRssIndexFragment != null)
				mParentActivity.getSupportFragmentManager().putFragment(outState, "RssIndexFragment", mRssIndexFragment);
			if (mRssFragment != null)
				mParentActivity.getSupportFragmentManager().putFragment(outState, "RssFragment", mRssFragment);
			
	 }  
	    
	   @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                           Bundle savedInstanceState) {
		mMainView = inflater.inflate(R.layout.index_rss_fragment, container, false);

	       return mMainView;
	   }

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Phones never use the side pane, so it is collapsed before any fragment is placed.
			if (!mIsTablet) {
				FrameLayout indexLayout = (FrameLayout) mMainView.findViewById(R.id.rss_index_list);
				if (indexLayout != null)
					indexLayout.setVisibility(View.GONE);
			}

			FragmentTransaction fragmentTransaction = mParentActivity.getSupportFragmentManager().beginTransaction();
			// On recreation the index is shown again from saved state, with no new instance added.
			if (savedInstanceState != null) {
				mRssIndexFragment = (RssIndexFragment)
						mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "RssIndexFragment");
				fragmentTransaction.show(mRssIndexFragment);
			} else {
				mRssIndexFragment = RssIndexFragment.newInstance(mParentActivity);
				// The container is chosen by device type: the side pane on tablets, the main
				// layout on phones.
				if (mIsTablet)
					fragmentTransaction.add(R.id.rss_index_list, mRssIndexFragment, "RssIndexFragment");
				else
					fragmentTransaction.add(R.id.rss_main_layout, mRssIndexFragment, "RssIndexFragment");
			}
			fragmentTransaction.commit();

			// A second transaction places the content fragment after the index transaction is
			// committed.
			fragmentTransaction = mParentActivity.getSupportFragmentManager().beginTransaction();
			if (savedInstanceState != null) {
				mRssFragment = (RssFragment)
						mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "RssFragment");
				// Restored content is visible next to the index on tablets and hidden on phones,
				// where the index occupies the main layout.
				if (mIsTablet)
					fragmentTransaction.show(mRssFragment);
				else
					fragmentTransaction.hide(mRssFragment);
			} else {
				mRssFragment = RssFragment.newInstance();
				// On phones this shares rss_main_layout with the index and starts hidden.
				fragmentTransaction.add(R.id.rss_main_layout, mRssFragment, "RssFragment");
				if (mIsTablet)
					fragmentTransaction.show(mRssFragment);
				else
					fragmentTransaction.hide(mRssFragment);
			}
			fragmentTransaction.commit();
		}

}
