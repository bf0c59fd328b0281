/*
 * Builds one row of the RSS feed list from an inflated layout and binds a feed's settings to it.
 * The row shows the title, the new and total counts, the last time, a loading spinner driven by
 * the feed's fetch status, and a highlight background. The constructor stores the adapter and the
 * optional more-actions listener before the first setData call, which looks up the child views
 * once and caches them. The row can later be rebound to another feed by calling setData again.
 */
package com.TorvoVio.DroiDownloader.rss;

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

public class RssFeedListView extends LinearLayout {
	private RssFeedSettings mFeedSetting;
	private static class ViewHolder{
		RelativeLayout row_layout;
		TextView nameView;
		TextView statusView;
		TextView statusDate;
		ProgressBar loading;
		ImageButton moreActions;
	}
	private ViewHolder views;
	private RssFeedListAdapter mAdapter=null;
	private boolean mHightLight=false;
	private String TAG="RssFeedListView";
	private OnRssSettingItemClickedListener clickedListener = null;
	/**
	 * Forwards a checkbox toggle to the adapter with whichever feed is bound when the toggle
	 * happens, so it stays correct after the row is rebound.
	 */
	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			mAdapter.itemChecked(mFeedSetting,isChecked);
			
		}
	};
	/**
	 * The listener must be assigned before setData runs, because only the first setData decides
	 * whether the more-actions button is shown and wired; passing null hides the button for the
	 * life of the row.
	 */
	public RssFeedListView(Context context,  RssFeedListAdapter adapter, RssFeedSettings rssFeedSettings,OnRssSettingItemClickedListener l, boolean hightLight) {
		super(context);
		View rowView = inflate(context, R.layout.rssfeed_row,null);
		addView(rowView);
		clickedListener = l;
		mAdapter = adapter;
		setData(rssFeedSettings,hightLight);
	}
	/**
	 * Before the first bind there are no cached views, so only the flag is stored. After that it
	 * switches the row between a solid opaque color and transparent.
	 */
	public void setHightLight(boolean hightLight){
		mHightLight = hightLight;
		if(views!=null){
			if(mHightLight){
				views.row_layout.setBackgroundDrawable(new ColorDrawable(0xff0000a0));
			}
			else{
				views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		}
		
	}
	public void setData(RssFeedSettings feedSetting, boolean highLight){
		mFeedSetting = feedSetting;
		// Child lookups and the click wiring happen only on the first call. The click handler
		// reads mFeedSetting at click time, so it reports the feed bound at that moment.
		if(views == null){
			views = new ViewHolder();
			views.row_layout = (RelativeLayout)findViewById(R.id.rssfeed_row_layout);
			views.nameView = (TextView)findViewById(R.id.rssfeed_title);
			views.statusView = (TextView)findViewById(R.id.rssfeed_status);
			views.loading = (ProgressBar)findViewById(R.id.feed_loading);
			views.statusDate = (TextView)findViewById(R.id.rssfeed_date);
			views.moreActions = (ImageButton)findViewById(R.id.more_actions);
			// Keeps the button from taking focus so the row itself can still receive list item
			// clicks.
			views.moreActions.setFocusable(false);
			if(clickedListener != null) {
                views.moreActions.setVisibility(View.VISIBLE);
                views.moreActions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickedListener != null) {
                            clickedListener.onRssSettingItemClickedListener(mFeedSetting, views.moreActions);
                        }
                    }
                });
            } else {
			    views.moreActions.setVisibility(View.INVISIBLE);
            }

			// Relies on RssActivity.getInstance() returning an instance on the first bind, since
			// the result is used without a null check.
			RssActivity.getInstance().setSkinImageButtonBackground(views.moreActions);
		}
		views.nameView.setText(mFeedSetting.getName());
		// For example, a feed with 3 new items out of 10 shows the prefix string followed by 3/10.
		views.statusView.setText(getResources().getString(R.string.news_and_total)+mFeedSetting.getNewCount()+"/"+mFeedSetting.getTotal());
		views.statusDate.setText(mFeedSetting.getLastTime());
		// A status outside the three constants leaves the spinner as it was after the previous
		// bind.
		int status = mFeedSetting.getCurrentStatus();
		if (status == RssFeedSettings.STATUS_FETCHING) {
			views.loading.setVisibility(View.VISIBLE);
		} else if (status == RssFeedSettings.STATUS_FETCHED) {
			views.loading.setVisibility(View.GONE);
		} else if (status == RssFeedSettings.STATUS_FETCH_ERROR) {
			views.loading.setVisibility(View.GONE);
		}
		if(highLight){
			views.row_layout.setBackgroundResource(R.drawable.list_item_highlight);
		}
		else{
			views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}
	public interface OnRssSettingItemClickedListener{
		void onRssSettingItemClickedListener(RssFeedSettings settings, View clickedView);
	}
}
