/*
 * Builds one list row for a TfileItem by inflating tfile_row into this LinearLayout and filling it
 * once from the constructor. The row keeps the item it was built with, and its checkbox reports
 * every change to the adapter's itemChecked for that item.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TfileListView extends LinearLayout {

	private TfileItem result;
	private TfileListAdapter adapter;

	public TfileListView(Context context, TfileListAdapter adapter,
			TfileItem result, boolean checked) {
		super(context);
		this.adapter = adapter;
		this.result = result;

		View v = inflate(context, R.layout.tfile_row, null);
		addView(v);
		setData(result, checked);
	}

	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			adapter.itemChecked(result, isChecked);
		}
	};

	private void setData(TfileItem data, boolean checked) {
		CheckBox check = (CheckBox) findViewById(R.id.result_check);
		// The state is set before the listener is attached, so this initial value is not reported
		// back to the adapter.
		check.setChecked(checked);
		check.setOnCheckedChangeListener(itemSelection);

		TextView fileDate = (TextView) findViewById(R.id.result_date);
		TextView fileName = (TextView) findViewById(R.id.result_title);
		TextView fileSize = (TextView) findViewById(R.id.result_size);
		ImageView fileIcon = (ImageView) findViewById(R.id.result_icon);

		fileName.setText(data.getTitle());

		// A positive size is shown as text from MyUtils.fileSizeToString and the icon is hidden; a
		// size of zero or less hides the size text and leaves the icon as laid out.
		if (data.getSize() > 0) {
			String sizeString = MyUtils.fileSizeToString(data.getSize());
			fileSize.setText(sizeString);
			fileIcon.setVisibility(View.INVISIBLE);
		} else {
			fileSize.setVisibility(View.INVISIBLE);
		}
	}
}
