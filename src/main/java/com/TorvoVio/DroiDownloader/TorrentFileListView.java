/*
 * Shows one TorrentFile row from torrentfile_row: a checkbox, the name, downloaded and total size
 * with progress, a priority icon and a more-actions button. The first setData looks the views up
 * and caches them in a ViewHolder, and later calls from the adapter only rebind mFile and the
 * shown values. Checkbox changes go to the adapter's itemChecked, and button clicks go to the
 * listener, each with whichever file is bound when the event fires.
 */
package com.TorvoVio.DroiDownloader;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TorrentFileListView extends LinearLayout {
	private TorrentFile mFile;
	private ViewHolder views;
	private TorrentFileListAdapter adapter;

	OnTorrentFileClickedListener clickedListener = null;

	public interface OnTorrentFileClickedListener {
		void onTorrentFileClickedListener(TorrentFile item, View v);
	}

	private static class ViewHolder {
		CheckBox check;
		TextView name;
		TextView progressSize;
		ImageView priorityView;
		ImageButton moreActions;
	}

	public TorrentFileListView(Context context, TorrentFileListAdapter adapter,
			TorrentFile data, boolean checked,
			OnTorrentFileClickedListener listener) {
		super(context);
		this.adapter = adapter;
		this.clickedListener = listener;

		View v = inflate(context, R.layout.torrentfile_row, null);
		addView(v);
		setData(data, checked);
	}

	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			adapter.itemChecked(mFile, isChecked);
		}
	};

	public void setData(TorrentFile data, boolean checked) {
		mFile = data;
		// Runs on the first bind only; the listeners attached here read mFile when they fire, so
		// they still report the right file after the row is recycled.
		if (views == null) {
			views = new ViewHolder();
			views.check = (CheckBox) findViewById(R.id.check);
			views.name = (TextView) findViewById(R.id.name);
			views.progressSize = (TextView) findViewById(R.id.progress_size);

			views.priorityView = (ImageView) findViewById(R.id.priority);

			views.moreActions = (ImageButton) findViewById(R.id.more_actions);
			// Kept unfocusable so that a focusable child does not take focus away from the list
			// row.
			views.moreActions.setFocusable(false);

			// With no listener the button is made INVISIBLE rather than GONE, so it still takes up
			// its space in the row.
			if (clickedListener != null) {
				views.moreActions.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (clickedListener != null) {
							clickedListener.onTorrentFileClickedListener(mFile,
									views.moreActions);
						}
					}
				});
			} else {
				views.moreActions.setVisibility(View.INVISIBLE);
			}

			views.check.setOnCheckedChangeListener(itemSelection);
		}
		// Set on every bind, so a recycled row shows this file's state; the listener reports it
		// for mFile, which already is this file.
		views.check.setChecked(checked);

		views.name.setText(data.getName());
		views.progressSize.setText(data.getDownloadedAndTotalSizeText() + "("
				+ data.getProgressText() + ")");
		// Several priority levels share each of the four icons; for example LowPlus shows the low
		// icon and Middle the normal one. A value with no case here leaves the image the view
		// already shows.
		switch (data.getPriority()) {
		case Off:
			views.priorityView.setImageResource(R.drawable.icon_priority_off);
			break;
		case Low:
		case LowPlus:
			views.priorityView.setImageResource(R.drawable.icon_priority_low);
			break;
		case Normal:
		case NormalPlus:
		case Middle:
			views.priorityView
					.setImageResource(R.drawable.icon_priority_normal);
			break;
		case High:
		case HighMinus:
			views.priorityView.setImageResource(R.drawable.icon_priority_high);
			break;
		}
	}
}
