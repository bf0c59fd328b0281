/*
 * Renders one search engine as a list row: its name, a spinner while fetching, a selected or plain
 * background and an optional more-actions button. The constructor inflates the row layout and
 * calls setData. The first call to setData collects the child views into a ViewHolder and wires
 * the button; later calls from the adapter only rebind the engine, spinner and background.
 */
package com.TorvoVio.DroiDownloader.search;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.TorvoVio.DroiDownloader.R;
import com.TorvoVio.DroiDownloader.RssActivity;

public class EngineListView extends LinearLayout {
	private EngineListAdapter mAdapter = null; 
	private SearchEngine mEngine;
	private boolean mHightLight = false;
	private String 	TAG = "EngineListView";
	/**
	 * Called with the row's current engine and the tapped button view.
	 */
	public interface OnEngineItemClickedListener { 
		void onEngineItemClickedListener(SearchEngine engine,View moreActions);
	}
	private OnEngineItemClickedListener clickedListener = null;

	public EngineListView(Context context, EngineListAdapter adapter, SearchEngine engine,
			OnEngineItemClickedListener engineListener,boolean mHightLight) {
		super(context);

		addView(inflate(context, R.layout.rssfeed_row, null));
		clickedListener = engineListener;
		mAdapter = adapter;
		setData(engine, mHightLight);
	}

	/**
	 * Sets the background directly; before the holder exists, only the flag is recorded.
	 */
	public void setHightLight(boolean higlight) {
		mHightLight = higlight;
		if(views!=null) {
			if(mHightLight) {
				views.row_layout.setBackgroundDrawable( new ColorDrawable(0xFF0000A0));
			}else {
				views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));	
			}
		}
	}

	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			mAdapter.itemChecked(mEngine,isChecked);
		}
	};
	public void setData(SearchEngine engine, boolean isSelected) {
		mEngine = engine;
		// The holder is built once per row, so findViewById and the listener wiring are skipped
		// when a recycled row is rebound.
		if (views == null) {

			views = new ViewHolder();
			views.row_layout = (RelativeLayout) findViewById(R.id.rssfeed_row_layout);
			views.nameView = (TextView) findViewById(R.id.rssfeed_title);
			views.statusView = (TextView) findViewById(R.id.rssfeed_status);
			views.loading = (ProgressBar) findViewById(R.id.feed_loading);
			views.statusDate = (TextView) findViewById(R.id.rssfeed_date);
			views.moreActions = ((ImageButton) findViewById(R.id.more_actions));
			// Keeps the button from taking focus, so taps on the rest of the row still reach the
			// list.
			views.moreActions.setFocusable(false);

			if(clickedListener!=null) {
				views.moreActions.setVisibility(View.VISIBLE);
				views.moreActions.setOnClickListener(new ImageButton.OnClickListener(){

					@Override
					public void onClick(View v) {
						if(clickedListener!=null) {
							clickedListener.onEngineItemClickedListener(mEngine,views.moreActions);
						}
					}

				});
			}else { 
				
				// INVISIBLE rather than GONE keeps the button's space in the row layout.
				views.moreActions.setVisibility(View.INVISIBLE);
			}
			RssActivity.getInstance().setSkinImageButtonBackground(views.moreActions);
		}

		views.nameView.setText(mEngine._name); 

		int status = mEngine.getCurrentStatus();
		// Only the three known states touch the spinner; any other value leaves it as the previous
		// binding set it.
		if (status == SearchEngine.STATUS_FETCHING) {
			views.loading.setVisibility(View.VISIBLE);
		} else if (status  == SearchEngine.STATUS_FETCHED) {
			views.loading.setVisibility(View.GONE);
		} else if (status  == SearchEngine.STATUS_FETCH_ERROR) {
			views.loading.setVisibility(View.GONE);
		}   
		// Both branches set the background, so a recycled row never keeps another engine's
		// highlight.
		if(isSelected) {
			views.row_layout.setBackgroundResource(R.drawable.list_item_highlight);
		}else { 
			
			views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));	
		}

		
	} 

	private static class ViewHolder {
		TextView nameView;
		TextView statusView;
		ProgressBar loading;
		TextView statusDate;
		RelativeLayout row_layout;
		ImageButton moreActions;
	} 
	private ViewHolder views;
}
