/*
 * A list row that shows one file: the constructor inflates the file_row layout into this
 * LinearLayout and calls setData. setData stores the View lookups in a ViewHolder the first time,
 * then fills in the name, size, icon, modification date and selection state. It can be called
 * again to reuse the row for another File. In multi-select mode the checkbox is shown and carries
 * the highlight flag; otherwise the highlight is drawn as the row background. Checkbox changes go
 * to the adapter's itemChecked together with the File currently bound.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class fileListView extends LinearLayout {
	
	/**
	 * Holds the findViewById results, so rebinding a reused row does not search the view hierarchy
	 * again.
	 */
	private static class ViewHolder {
		CheckBox check;
		LinearLayout row_layout;
		TextView dateView;
		TextView titleView;
		TextView sizeView;
		ImageView iconView;
	}
	private static String TAG = "fileListView";
	/**
	 * Null until the first setData call; setShowMultiSelect only records the mode while this is
	 * null.
	 */
	private ViewHolder views;
	private boolean mShowMulti = false;
	/**
	 * Replaced by every setData call, so the listener always reports the file the row currently
	 * shows.
	 */
	private File result;
	private Context mContext = null;
	private fileListAdapter adapter;
	/**
	 * Reports user check changes to the adapter. setData detaches it while setting the checked
	 * state, so those changes are not reported as selections.
	 */
	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		    boolean checked;
			checked = isChecked;
			adapter.itemChecked(result, checked);
		}
	};

	public fileListView(Context context,fileListAdapter adpt,File param,boolean highlite) {
        super(context);
        mContext = context;
        adapter = adpt;
        result = param;
        // Inflated without a root and then added as a child, so that the findViewById calls in
        // setData find the row's views.
        addView(inflate(context,R.layout.file_row, null));
        setData(param,highlite);
	}
	
	/**
	 * Only shows or hides the checkbox; the checked state and the background stay as they are
	 * until the next setData call.
	 */
	public void setShowMultiSelect(boolean visible){
		mShowMulti = visible;
		if(views==null)return;
		
		if(mShowMulti){
			views.check.setVisibility(View.VISIBLE);
		}else{
			views.check.setVisibility(View.GONE);
		}
	}
	
	void setData(File child,boolean highlite) {
		 result = child;
	        if (views == null) {
	        	views = new ViewHolder();
	            views.check = (CheckBox)findViewById(R.id.result_check);
	            views.row_layout = (LinearLayout)findViewById(R.id.file_row_layout);
	            views.dateView = (TextView)findViewById(R.id.result_date);
	            views.titleView = (TextView)findViewById(R.id.result_title);
	            views.sizeView = (TextView)findViewById(R.id.result_size);
	            views.iconView = (ImageView)findViewById(R.id.result_icon);
	        }
	        // The listener is removed before setChecked and put back afterwards, so these changes
	        // made by code never reach adapter.itemChecked.
	        views.check.setOnCheckedChangeListener(null);
	        if(!mShowMulti){
	        	views.check.setChecked(false);
	        	views.check.setVisibility(View.GONE);
	        	// In single-select mode the highlight flag only chooses the background.
	        	if(highlite){
	        		views.row_layout.setBackgroundResource(R.drawable.list_item_highlight);
	        	}else{
	        		views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	        	}
	        }else{
	        	// In multi-select mode the highlight flag becomes the checked state, and the
	        	// background is always transparent.
	        	views.check.setChecked(highlite);
	        	views.row_layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	        	views.check.setVisibility(View.VISIBLE);	        	
	        }
	        views.check.setOnCheckedChangeListener(itemSelection);
	        views.titleView.setText(child.getName());
			// Reset to visible because a reused row may have hidden these for an earlier
			// zero-length file.
			views.iconView.setVisibility(View.VISIBLE);
			views.sizeView.setVisibility(View.VISIBLE);
			if(child.isDirectory()){
				views.iconView.setImageResource(R.drawable.ic_folder_holo_light);
				views.sizeView.setText("");
			}else{
				// A file whose length is 0 (File.length also returns 0 for a missing file) gets no
				// size text and no icon; INVISIBLE keeps their space so the columns stay aligned.
				if(child.length()>0){
					views.sizeView.setText(MyUtils.fileSizeToString(child.length()));
				if(child.getName().endsWith(".torrent")){
					views.iconView.setImageResource(R.drawable.ic_fmt_bt_holo_light);
				}else if(MyUtils.isMediaFiles(child.getName())){
					views.iconView.setImageResource(R.drawable.ic_fmt_media_holo_dark);
				}else{
					views.iconView.setImageResource(R.drawable.ic_fmt_unknown_holo_light);
				}
				}else{
					views.iconView.setVisibility(View.INVISIBLE);
					views.sizeView.setVisibility(View.INVISIBLE);
				}
			}
			Date ddt = new Date(child.lastModified());
			// Omits the year and uses the default time zone; for example, 5 March at 14:07 shows
			// as "03-05 14:07".
			SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm");
			views.dateView.setText(fmt.format(ddt));
	}
	
}
