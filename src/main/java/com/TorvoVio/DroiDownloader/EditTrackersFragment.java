/*
 * A dialog for editing a torrent's tracker list: URL and tier pairs that can be added, changed and
 * removed before being sent to the host activity. The caller supplies the starting trackers and
 * the torrent through setInitTrackers and setDetailsTorrent before the view is created.
 * onCreateView copies those parallel arrays into a TrackerListAdapter, which then holds the live
 * list, and releases the arrays. onSaveInstanceState rebuilds the arrays from the adapter so that
 * a recreated dialog starts from the edited list. OK sends the list as URL and tier arrays to the
 * activity, which must implement OnTrackersChanged.
 */
package com.TorvoVio.DroiDownloader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class EditTrackersFragment extends DialogFragment {
	private String TAG = "EditTrackersFragment";
	private View mMainView = null;
	private Activity mParentActivity = null;
	
	/**
	 * These three arrays are parallel and of equal length; they hold the list only until
	 * onCreateView copies them into the adapter.
	 */
	private int[] mTrackerIndexList = null;
	private String[] mTrackerUrlList = null;
	private int[] mTrackerTierList = null;
	
	private OnTrackersChanged mTrackersChangedListener = null;
	
	private ListView mTrackerListView = null;
	private ImageButton mAddButton = null;
	private ImageButton mEditButton = null;
	private ImageButton mDelButton = null;
	private Button mOkButton = null;
	private Button mCancelButton = null;
	private EditText mEditUrl = null;
	private EditText mEditTier = null;
	
	private TrackerListAdapter mTrackerListAdapter = null;
	
	private String mTorrentId = null;
	
	/**
	 * This field is not put in the bundle; only mTorrentId survives recreation, so a recreated
	 * dialog stops at OK's active-torrent check.
	 */
	private Torrent mDetailsTorrent = null;
	
	/**
	 * A value of -1 means no row is selected; a row click sets it and delete resets it.
	 */
	private int mCurrentSelectPos = -1;

    public interface OnTrackersChanged {
        void onUpdateTorrentTrackers(String targetTorrent, String[] TrackerUrlList, int[] TrackerTierList, int SetDefault, int UseDefault);
    }

    static EditTrackersFragment newInstance() {
	    return new EditTrackersFragment();
    }
	
	/**
	 * This must be called before the view is created to take effect; a null list leaves any
	 * earlier arrays untouched.
	 */
	public void setInitTrackers(List<Tracker> srcList) {
		int cnt;
		Tracker tt;
		
		if (srcList != null) {
			cnt = srcList.size();
			mTrackerIndexList = new int[cnt];
			mTrackerUrlList = new String[cnt];
			mTrackerTierList = new int[cnt];
		for (int i=0; i<srcList.size(); i++) {
			tt = srcList.get(i);
			mTrackerIndexList[i] = tt.getTrackerIndex();
			mTrackerUrlList[i] = tt.getTrackerUrl();
			mTrackerTierList[i] = tt.getTier();
		}
		}		
	}

	/**
	 * A null torrent leaves mTorrentId unchanged; initTable builds rows only when an id is known.
	 */
	public void setDetailsTorrent(Torrent torrent) {
		mDetailsTorrent = torrent;
		if (mDetailsTorrent != null)
			mTorrentId = mDetailsTorrent.getUniqueID();
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		mParentActivity = (Activity) context;
		
		// If the host does not implement the interface, the listener stays null, and OK then
		// validates the list but neither reports it nor dismisses.
		OnTrackersChanged ouc = null;
		try {
			ouc = (OnTrackersChanged) context;
		} catch (ClassCastException e) {
			e.printStackTrace();
			ouc = null;
		}
		
		if (ouc != null) mTrackersChangedListener = ouc;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (mTrackerListAdapter != null) {
        	int cnt = mTrackerListAdapter.getCount();
        	// The arrays are rebuilt from the adapter so that edits survive; indices are
        	// renumbered by position, so trackers with indices 3 and 7 are saved as 0 and 1.
        	mTrackerIndexList = new int[cnt];
        	mTrackerUrlList = new String[cnt];
        	mTrackerTierList = new int[cnt];
        	for (int i=0; i<cnt; i++) {
        		mTrackerIndexList[i] = i;
        		mTrackerUrlList[i] = mTrackerListAdapter.getItem(i).getTrackerUrl();
        		mTrackerTierList[i] = mTrackerListAdapter.getItem(i).getTier();
        	}
        }
        
        outState.putString("mTorrentId", mTorrentId);
        outState.putIntArray("mTrackerIndexList", mTrackerIndexList);
        outState.putStringArray("mTrackerUrlList", mTrackerUrlList);
        outState.putIntArray("mTrackerTierList", mTrackerTierList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	// Restored arrays replace any passed in through setInitTrackers.
    	if (savedInstanceState != null) {
    		mTorrentId = savedInstanceState.getString("mTorrentId");
    		mTrackerIndexList = savedInstanceState.getIntArray("mTrackerIndexList");
    		mTrackerUrlList = savedInstanceState.getStringArray("mTrackerUrlList");
    		mTrackerTierList = savedInstanceState.getIntArray("mTrackerTierList");
    	}
    	
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(R.layout.edit_tracker_dlg, container, false);

        View tv = mMainView;
		
        getDialog().setTitle(R.string.edit_trackers);
        
    	mTrackerListView = (ListView) mMainView.findViewById(R.id.tracker_list_id);
    	mAddButton = (ImageButton) mMainView.findViewById(R.id.add_tracker_id);
    	mEditButton = (ImageButton) mMainView.findViewById(R.id.edit_tracker_id);
    	mDelButton = (ImageButton) mMainView.findViewById(R.id.del_tracker_id); 
    	mOkButton = (Button) mMainView.findViewById(R.id.set_tracker_id);
    	mCancelButton = (Button) mMainView.findViewById(R.id.set_cancel_id);
    	mEditUrl = (EditText) mMainView.findViewById(R.id.tracker_url_id);
    	mEditTier = (EditText) mMainView.findViewById(R.id.tracker_tier_id);
    	
		// initTable reads the arrays, so it must run before they are cleared below; the click
		// handlers look up the adapter only when clicked, so they can be wired first.
		initViewHandlers();
		initListViewClickHandler();
		initTable();
		
		// set to null to release memory, copy values to table item
		mTrackerIndexList = null;
		mTrackerUrlList = null;
		mTrackerTierList = null;
        
        return mMainView;
    }
    
    private void initViewHandlers() {
    	mAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTrackerListAdapter == null)
					return;
				
				// check if empty
				String newUrl = mEditUrl.getText().toString().trim();
				if (newUrl.length() == 0) {
					Toast.makeText(mParentActivity, getString(R.string.tracker_url_cannot_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// check if valid value
				int newTier = -1;
				try {
					newTier = Integer.valueOf(mEditTier.getText().toString());
				} catch (NumberFormatException e) {
				}
				if (newTier < 0) {
					Toast.makeText(mParentActivity, getString(R.string.tracker_tier_should_integer), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// check if already in list
				for (int i=0; i<mTrackerListAdapter.getCount(); i++) {
					if (mTrackerListAdapter.getItem(i).getTrackerUrl().equals(newUrl)) {
						Toast.makeText(mParentActivity, getString(R.string.tracker_already_in_list), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// add to table
				Tracker newTracker = new Tracker(mTorrentId, 0, newUrl, newTier, 0, 0, -10);
				mTrackerListAdapter.add(newTracker);
				
				invalidateListView();
			}
    	});
    	
    	mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// check if empty
				String newUrl = mEditUrl.getText().toString().trim();
				if (newUrl.length() == 0) {
					Toast.makeText(mParentActivity, getString(R.string.tracker_url_cannot_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// check if valid value
				int newTier = -1;
				try {
					newTier = Integer.valueOf(mEditTier.getText().toString());
				} catch (NumberFormatException e) {
				}
				if (newTier < 0) {
					Toast.makeText(mParentActivity, getString(R.string.tracker_tier_should_integer), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// check if already in list
				if ((mCurrentSelectPos >= 0) && (mCurrentSelectPos < mTrackerListAdapter.getCount())) {
					for (int i=0; i<mTrackerListAdapter.getCount(); i++) {
						if (mCurrentSelectPos != i) {
							if (mTrackerListAdapter.getItem(i).getTrackerUrl().equals(newUrl)) {
								Toast.makeText(mParentActivity, getString(R.string.tracker_already_in_list), Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}			
					
					Tracker newTracker = mTrackerListAdapter.getItem(mCurrentSelectPos);
					newTracker.updateUrl(newUrl);
					// The adapter's own Tracker object is changed in place, so refreshing the list
					// is enough to show the edit.
					newTracker.updateValues(newTier, 0, 0, -10);
					
					invalidateListView();
				}
			}
    	});
    	    	
    	mDelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// check selection
				if ((mCurrentSelectPos >= 0) && (mCurrentSelectPos < mTrackerListAdapter.getCount())) {
					// The selection is cleared because rows after the removed one shift down by
					// one position.
					mTrackerListAdapter.remove(mTrackerListAdapter.getItem(mCurrentSelectPos));
					mCurrentSelectPos = -1;
					invalidateListView();
				}
			}
    	});
    	
    	mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTrackerListAdapter == null) {
					Toast.makeText(mParentActivity, getString(R.string.tracker_list_cannot_empty), Toast.LENGTH_SHORT).show();
					return;
				}

				int size = mTrackerListAdapter.getCount();
				
				if (size == 0) {
					Toast.makeText(mParentActivity, getString(R.string.tracker_list_cannot_empty), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The list can only be applied to an active torrent that is not an HTTP item.
				if ((mDetailsTorrent == null) || !mDetailsTorrent.isActive() || mDetailsTorrent.isHttp()) {
					Toast.makeText(mParentActivity, getString(R.string.task_need_active_torrent), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The URLs and tiers are copied out in adapter order as parallel arrays; the
				// dialog closes only after the listener has been called.
				if (mTrackersChangedListener != null) {
					String[] newTrackerUrl = null;
					int[] newTrackerTier = null;
					
					newTrackerUrl = new String[size];
					newTrackerTier = new int[size];
					
					for (int i=0; i<size; i++) {
						newTrackerUrl[i] = mTrackerListAdapter.getItem(i).getTrackerUrl();
						newTrackerTier[i] = mTrackerListAdapter.getItem(i).getTier();
					}
					
					mTrackersChangedListener.onUpdateTorrentTrackers(mTorrentId, newTrackerUrl, newTrackerTier, 0, 0);
					
			    	// The NullPointerException from a missing dialog is swallowed so that the
			    	// click cannot crash.
			    	try {
			    		getDialog().dismiss();
			    	}
			    	catch(NullPointerException npe) { }
				}
			}
    	});
    	
    	mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	try {
		    		getDialog().dismiss();
		    	}
		    	catch(NullPointerException npe) { }
			}
    	});
    }
    
	private void initTable() {
		List<Tracker> trackerList = new ArrayList<Tracker>();
		
		// Without a torrent id the table starts empty even if arrays were supplied.
		if (mTorrentId != null) {
			if ((mTrackerIndexList != null) && (mTrackerUrlList != null) && (mTrackerTierList != null)) {
				for (int i=0; i<mTrackerIndexList.length; i++) {
					trackerList.add(new Tracker(mTorrentId, mTrackerIndexList[i], mTrackerUrlList[i], mTrackerTierList[i], 0, 0, -10));
				}
			}
		}

    	// listAdapter
    	mTrackerListAdapter = new TrackerListAdapter(mParentActivity, trackerList, null);
    	
		// listView set adapter
    	mTrackerListView.setAdapter(mTrackerListAdapter);
	}
	
    private void initListViewClickHandler() {
    	if (mTrackerListView == null) return;
    	mTrackerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if ((position < 0) ) {
					return; 
				}

				Tracker item = (Tracker) mTrackerListAdapter.getItem(position);
				
				mCurrentSelectPos = position;
				
				String currentUrl = item.getTrackerUrl();
				int currentTier = item.getTier();
				
				mEditUrl.setText(currentUrl);
				mEditTier.setText(String.valueOf(currentTier));
				
				// Clearing first and then checking the clicked item leaves exactly one highlighted
				// row, matching mCurrentSelectPos.
				mTrackerListAdapter.clearSelection();
				mTrackerListAdapter.checkItem(item, true, false);
				
				invalidateListView();
			}
    	});
    }

    /**
     * Called after every list or selection change; it notifies the adapter and then redraws the
     * view.
     */
    void invalidateListView() {
    	if (mTrackerListView == null) return;

    	if (mTrackerListAdapter != null) mTrackerListAdapter.notifyDataSetChanged();
    	mTrackerListView.invalidate();
    }
}
