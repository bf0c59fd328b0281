/*
 * Builds the task screen from child fragments: a task index on tablets, the task list, and a
 * details pane. For each child, onActivityCreated either creates it and adds it to a container or,
 * on recreation, fetches it from the saved bundle under the key that onSaveInstanceState wrote.
 * Where the details pane goes depends on mIsTablet and mPrefPhoneDetailsView. It gets its own
 * container, or it is added hidden to the main layout. Containers left unused are then set to
 * GONE. mIsTablet is read in onAttach, which the lifecycle runs before onActivityCreated.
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

public class IndexTasksFragment extends Fragment 
{

    Context mContext = null;
    View mMainView = null;
    AppCompatActivity mParentActivity = null;  

    private TaskIndexFragment mIndexFragment = null;
    private TasksFragment mFragmentTask = null;
    private DetailsFragment mFragmentDetails = null;
    private IndexTasksFragment mThis = null;

    private boolean mIsTablet = false;
    /**
     * While true, details share the main task layout and start hidden, and the tablet details
     * container is collapsed.
     */
    private boolean mPrefPhoneDetailsView = true;

    String TAG = "IndexTasksFragment";
    
    static IndexTasksFragment newInstance()
    {
    	IndexTasksFragment f = new IndexTasksFragment();
        return f;
    }

    @Override
    public void onAttach(Context activity)
	{
        super.onAttach(activity);
        // Throws ClassCastException if the host is not an AppCompatActivity.
        mParentActivity = (AppCompatActivity) activity;
        mContext = activity;
        // Read once per attach; every layout decision in onActivityCreated branches on it.
        mIsTablet = UIUtils.isTablet(getResources());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
 
    }
    
    @Override
    public void onSaveInstanceState(Bundle b)
    {
    	super.onSaveInstanceState(b);
    	// Each child is saved only if it was created. These keys must match the getFragment calls
    	// in onActivityCreated.
    	if(mIndexFragment != null) {
	    	mParentActivity.getSupportFragmentManager().putFragment(b,
					"TaskIndexFragment", mIndexFragment);
        }
        if(mFragmentTask != null) {
            mParentActivity.getSupportFragmentManager().putFragment(b, "TasksFragment", mFragmentTask);
        }
        if(mFragmentDetails != null) {
            mParentActivity.getSupportFragmentManager().putFragment(b, "DetailsFragment", mFragmentDetails);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Inflate the layout for this fragment  
    	mMainView = inflater.inflate(R.layout.index_task_fragment, container, false);
        return mMainView;
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Only tablets get the index child. On phones its container is hidden at the end of
		// onActivityCreated.
		if(mIsTablet) {

			// Put the TaskIndexFragment fragment in the index list
			FragmentTransaction ft = mParentActivity.getSupportFragmentManager()
					.beginTransaction();
			// On recreation the existing child is restored by key and shown instead of being added
			// again.
			if (savedInstanceState != null) {
				mIndexFragment = (TaskIndexFragment) mParentActivity.getSupportFragmentManager()
						.getFragment(savedInstanceState, "TaskIndexFragment");
				ft.show(mIndexFragment);
			} else {
				mIndexFragment = TaskIndexFragment
						.newInstance(mParentActivity);
				ft.add(R.id.task_index_list, mIndexFragment,
						"TaskIndexFragment");
			}
			ft.commit();
		}

		// Put the TasksFragment fragment in the main layout
		FragmentTransaction ft = mParentActivity.getSupportFragmentManager().beginTransaction();
		if(savedInstanceState != null) {
			mFragmentTask = (TasksFragment) mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "TasksFragment");
			ft.show(mFragmentTask);
		} else {
			// The task list always goes into the main layout, created with argument 0 on first
			// run.
			mFragmentTask = TasksFragment.newInstance(0);
			ft.add(R.id.task_main_layout, mFragmentTask, "TasksFragment");
		}
		ft.commit();

		// Put the DetailsFragment fragment in the proper layout
		ft = mParentActivity.getSupportFragmentManager().beginTransaction();
		if(savedInstanceState != null) {
			mFragmentDetails = (DetailsFragment) mParentActivity.getSupportFragmentManager().getFragment(savedInstanceState, "DetailsFragment");
			// On restore, visibility is worked out again from the current flags rather than from
			// any saved state.
			if(mIsTablet && !mPrefPhoneDetailsView)
				ft.show(mFragmentDetails);
			else
				ft.hide(mFragmentDetails);
		} else {
			mFragmentDetails = DetailsFragment.newInstance();
			// Details get their own pane only on a tablet with the preference off. Otherwise they
			// are added to the main layout and hidden in the same transaction, so they never
			// appear over the task list when created.
			if(mIsTablet && !mPrefPhoneDetailsView)
				ft.add(R.id.task_details_layout, mFragmentDetails, "DetailsFragment");
			else {
				ft.add(R.id.task_main_layout, mFragmentDetails, "DetailsFragment");	
				ft.hide(mFragmentDetails);
			}
		}
		ft.commit();
		
		// After the transactions, containers whose fragments are not used are collapsed. The null
		// checks allow layouts that lack a container.
		if(!mIsTablet)
		{
			FrameLayout idxList = (FrameLayout) mMainView.findViewById(R.id.task_index_list);
			if(idxList != null) {
				idxList.setVisibility(View.GONE);
			}
			
			FrameLayout detailsList = (FrameLayout) mMainView.findViewById(R.id.task_details_layout);
			if(detailsList != null) {
				detailsList.setVisibility(View.GONE);
			}
		} else {
			// Tablet with phone-style details: the details went into the main layout, so their
			// side container stays empty and is collapsed.
			if(mPrefPhoneDetailsView) {
				FrameLayout detailsList = (FrameLayout) mMainView.findViewById(R.id.task_details_layout);
				if(detailsList != null) {
					detailsList.setVisibility(View.GONE);
				}
			}
		}
	}
}
