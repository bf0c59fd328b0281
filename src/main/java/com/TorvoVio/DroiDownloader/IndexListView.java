/*
 * A list row that shows an action's icon and title and uses a highlight background when it is
 * selected.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.TorvoVio.QuickActionsLib.ActionItem;

public class IndexListView extends LinearLayout {

	private ViewHolder views;
	private static String TAG = IndexListView.class.getSimpleName();
    private ActionItem mAction = null;
	Context mContext = null;
	private View mMainView = null;
	
	public IndexListView(Context context, ActionItem recieved, boolean isSelected) {
		super(context);
		// The layout must be inflated and added as a child before setData, because setData finds
		// its views by id inside it.
		mMainView = inflate(context, R.layout.action_item_vertical_tab, null);
		addView(mMainView);
		mAction = recieved;
		mContext = context;
		setData(mAction, isSelected);
	}
	
	public void setData(ActionItem recieved, boolean isSelected) {

		// Views are looked up once and cached in the holder for later setData calls.
		if (views == null){
			views = new ViewHolder();
			views.actionImageView = (ImageView) findViewById(R.id.iv_icon);
			views.actionImageView.setFocusable(false);
			views.actionTextView = (TextView) findViewById(R.id.tv_title);
		}
		views.actionImageView.setImageDrawable(recieved.getIcon());
		views.actionTextView.setText(recieved.getTitle());

		// Both branches set the background, so a reused row never keeps an old highlight.
		if (isSelected) {
			mMainView.setBackgroundResource(R.drawable.list_item_highlight);
		} else {
			mMainView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}

	private static class ViewHolder {
		TextView actionTextView;
		ImageView actionImageView;
	}

}
