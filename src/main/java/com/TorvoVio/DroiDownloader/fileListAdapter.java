/*
 * Adapts a list of File entries to fileListView rows. It passes the selection state supplied by
 * SelectableArrayAdapter and a multi-select display flag to each row.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.TorvoVio.DroiDownloader.util.SelectableArrayAdapter;

import java.io.File;
import java.util.List;

public class fileListAdapter extends SelectableArrayAdapter<File> {
String TAG = "TfileListAdapter";

/**
 * Read on every getView call, so changing it affects each row the next time that row is bound.
 */
private boolean mShowMultiSelect = false;

	public fileListAdapter(Context context, List<File> files) {
		super(context, files);
	}
	
	public fileListAdapter(Context context, List<File> entrys, OnSelectedChangedListenerEx l) {
		super(context, entrys, l);
	}
	
	public void setShowMultiSelect(boolean multiSelect){
		mShowMultiSelect = multiSelect;
	}
	
	public boolean getShowMultiSelect(){
		return mShowMultiSelect;
	}
	
	/**
	 * Builds a new row when there is no recycled view, else reuses convertView; both paths reapply
	 * the flag and the data so a recycled row shows the current file.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent, boolean isSelected){
		View curView;
        if (convertView == null) {
        	File curFile = getItem(position);
			
        	fileListView fView = new fileListView(getContext(), this, curFile, isSelected);
        	fView.setShowMultiSelect(mShowMultiSelect);
        	fView.setData(curFile, isSelected);
			
			curView = fView;
        }
        else {
        	File curFile = getItem(position);
			
        	// The cast relies on recycled views having been created by this adapter as
        	// fileListView.
        	fileListView fView = (fileListView)convertView;
        	fView.setShowMultiSelect(mShowMultiSelect);
        	fView.setData(curFile, isSelected);
			
			curView = fView;
        }
        return curView;
	}
}
