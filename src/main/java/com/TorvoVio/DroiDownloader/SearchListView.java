/*
 * Shows one search result as a list row: the constructor inflates the search_row layout into this
 * LinearLayout, and the first setData call caches its child views in a ViewHolder. Later setData
 * calls rebind the same row to another result. When multi-select is off, the selection shows as a
 * highlighted background; when it is on, it shows as a visible checkbox. Checkbox changes go to
 * the owning SearchListAdapter together with the currently bound result.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TorvoVio.DroiDownloader.search.SearchResult;

import java.text.DateFormat;

public class SearchListView extends LinearLayout {

	private ViewHolder views;
	
	private SearchResult result;
	/**
	 * Starts false, so the constructor's setData shows the selection through the background and
	 * hides the checkbox.
	 */
	private boolean mShowMulti = false;
	
	private SearchListAdapter adapter;
	/**
	 * Reports the result held in the field, which setData keeps set to the result last passed to
	 * it.
	 */
	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() {		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			adapter.itemChecked(result, isChecked);
		}
	};
	
	public SearchListView(Context context, SearchListAdapter adapter, SearchResult result, boolean selected) {
		super(context);
		
		this.adapter = adapter;
		this.result = result;

		addView(inflate(context, R.layout.search_row, null));
		setData(result, selected);
	}
	
	public SearchResult getResult() {
		return result;
	}

	public void setShowMultiSelect(boolean showMulti) {
		this.mShowMulti = showMulti;
		// The holder is null only before the first setData; setData reads mShowMulti itself when
		// it binds.
		if (views != null) {
			if (mShowMulti) {
				views.check.setVisibility(View.VISIBLE);
			} else {
				views.check.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The view look-ups and the listener hookup happen only once, when the holder is null; every
	 * call after that only rewrites the cached views.
	 */
	void setData(SearchResult data, boolean selected) {
		this.result = data;
		if (views == null) {
			views = new ViewHolder();
			views.row_layout = (LinearLayout)findViewById(R.id.search_row_layout);
			views.check = (CheckBox)findViewById(R.id.result_check);
			views.check.setOnCheckedChangeListener(itemSelection);
			views.dateView = (TextView)findViewById(R.id.result_date);
			views.titleView = (TextView)findViewById(R.id.result_title);
			views.leechersView = (TextView)findViewById(R.id.result_leechers);
			views.seedsView = (TextView)findViewById(R.id.result_seeds);
			views.sizeView = (TextView)findViewById(R.id.result_size);
		}
		
		if (!mShowMulti) {
			views.check.setVisibility(View.GONE);
			if (selected) {
				views.row_layout.setBackgroundResource(R.drawable.list_item_highlight);
			} else {
				views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		} else {
			// setChecked fires itemSelection when the state changes, so rebinding reports to the
			// adapter; result is already updated above, so the report names the new result.
			views.check.setChecked(selected);
			views.check.setVisibility(View.VISIBLE);
		}
		
		views.titleView.setText(data.getTitle());
		views.sizeView.setText(data.getSize());
		// A negative count leaves the label empty; a count of 12 shows "L: 12". Seeds follow the
		// same rule.
		if (data.getLeechers() < 0) {
			views.leechersView.setText("");
		} else {
			views.leechersView.setText("L: " + String.valueOf(data.getLeechers()));
		}
		if (data.getSeeds() < 0) {
			views.seedsView.setText("");
		} else {
			views.seedsView.setText("S: " + String.valueOf(data.getSeeds()));
		}
		
		if (data.getAddedDate() != null) {
			// Uses the default locale's short date style; a null date hides the view so it takes
			// no space.
			views.dateView.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(data.getAddedDate()));
			views.dateView.setVisibility(View.VISIBLE);
		} else {
			views.dateView.setText("");
			views.dateView.setVisibility(View.GONE);
		}
	}

	private static class ViewHolder {
		LinearLayout row_layout;
		CheckBox check;
		TextView titleView;
		TextView dateView;
		TextView sizeView;
		TextView seedsView;
		TextView leechersView;
	}
}
