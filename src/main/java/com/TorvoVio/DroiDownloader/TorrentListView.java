/*
 * Shows one Torrent row from torrent_row: name, size, ETA and ratio, peers, speed, a
 * TorrentProgressBar, a more-actions button and a multi-select checkbox. The adapter sets the
 * highlight and multi-select flags, and setData looks the views up once, caches them in a
 * ViewHolder and fills them from the torrent and a LocalTorrent built from it. Checkbox changes go
 * to the adapter and button clicks go to the listener, each with whichever torrent is bound when
 * the event fires. updateView refreshes only the speed text between full binds.
 */
package com.TorvoVio.DroiDownloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("ResourceAsColor")
public class TorrentListView extends LinearLayout {
	private Torrent mTorrent;
	private ViewHolder views;
	private TorrentListAdapter mAdapter = null;
	private boolean mHightLight = false;
	private String TAG = "TorrentListView";
	private boolean mShowMulti = false;

	private static class ViewHolder {
		TextView name;
		TextView progressSize;
		TextView progressEtaRatio;
		TextView progressPeers;
		TextView progressSpeed;
		TorrentProgressBar pb;
		ImageButton moreActions;
		LinearLayout row_layout;
		CheckBox checkBox;
	}

	private OnTorrentItemClickedListener clickedListener = null;

	public interface OnTorrentItemClickedListener {
		void onTorrentItemClickedListener(Torrent item, View v);
	}

	public TorrentListView(Context context, TorrentListAdapter adapter,
			Torrent data, boolean checked, OnTorrentItemClickedListener listener, boolean ischecked) {
		super(context);
		View v = inflate(context, R.layout.torrent_row, null);
		addView(v);
		// The listener and adapter are stored before setData because setData ends with setChecked,
		// which calls itemSelection, and through it mAdapter, whenever the state changes.
		clickedListener = listener;
		mAdapter = adapter;

		setData(data,checked,ischecked);
	}

	/**
	 * If the views already exist, the checkbox is shown or removed at once; otherwise only the
	 * flag is stored and the next setData applies it. GONE also frees the checkbox's space in the
	 * layout.
	 */
	public void setShowMultiSelect(boolean showFlag) {
		mShowMulti = showFlag;
		if (views != null) {
			if (mShowMulti) {
				views.checkBox.setVisibility(View.VISIBLE);
			} else {
				views.checkBox.setVisibility(View.GONE);
			}
		}
	}

	public void setHightLight(boolean hightLight) {
		mHightLight = hightLight;
	}

	public void setData(Torrent torrent, boolean limit, boolean checked) {
		mTorrent = torrent;
		// A fresh LocalTorrent is built on each bind, and all the formatted texts below come from
		// it.
		LocalTorrent localTorrent = LocalTorrent.fromTorrent(torrent);

		if (views == null) {
			views = new ViewHolder();
			views.row_layout = (LinearLayout) findViewById(R.id.task_row_layout);
			views.name = (TextView) findViewById(R.id.name);
			views.progressSize = (TextView) findViewById(R.id.progress_size);
			views.progressEtaRatio = (TextView) findViewById(R.id.progress_eta_ratio);
			views.pb = (TorrentProgressBar) findViewById(R.id.progressbar);
			views.progressPeers = (TextView) findViewById(R.id.progress_peers);
			views.progressSpeed = (TextView) findViewById(R.id.progress_speed);
			views.checkBox = (CheckBox) findViewById(R.id.result_check);
			views.moreActions = (ImageButton) findViewById(R.id.more_actions);
			views.moreActions.setOnClickListener(moreActionsClick);
			views.checkBox.setOnCheckedChangeListener(itemSelection);
			
		}
		if (mShowMulti) {
			views.checkBox.setVisibility(View.VISIBLE);
		} else {
			views.checkBox.setVisibility(View.GONE);
		}
		views.name.setText(torrent.getName());
		// Each text sits in its own try block, so a NullPointerException from one getter leaves
		// only that field with its previous text and the rest still update.
		try {
			views.progressSize.setText(localTorrent
					.getProgressSizeText(getResources(), false));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		try {
			views.progressEtaRatio.setText(localTorrent
					.getProgressEtaRatioText(getResources()));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		// HTTP downloads that are seeding or finished show a full bar. Others show the downloaded
		// percentage times 100, truncated by the cast, so 0.425 gives 42.
		if (torrent.isHttp()
				&& (torrent.getStatusCode() == TorrentStatus.Seeding
				|| torrent.getStatusCode() == TorrentStatus.Finished)) {
			views.pb.setProgress(100);
		} else {
			views.pb.setProgress((int) (torrent.getDownloadedPercentage() * 100));
		}
		// The bar is drawn as active only while the torrent can pause and is not queued.
		views.pb
				.setActive(torrent.canPause()
						&& torrent.getStatusCode() != TorrentStatus.Queued);
		views.pb.invalidate();
		
		try {
			views.progressPeers
					.setText(localTorrent.getProgressConnectionText(getResources()));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		try {
			views.progressSpeed.setText(localTorrent
					.getProgressSpeedText(getResources()));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Set last, with the listener already attached. On a rebound row, a changed state is
		// reported to the adapter for the newly bound mTorrent, while an unchanged state triggers
		// no callback.
		views.checkBox.setChecked(checked);
	}

	private CompoundButton.OnCheckedChangeListener itemSelection = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			mAdapter.itemChecked(mTorrent, isChecked);
		}
	};

	// The row's more_actions button hands the bound torrent to the listener (the quick-action bar).
	private View.OnClickListener moreActionsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (clickedListener != null) {
				clickedListener.onTorrentItemClickedListener(mTorrent, v);
			}
		}
	};

	/**
	 * Updates only the speed text. It does nothing before the first setData, or when no torrent is
	 * bound.
	 */
	public void updateView() {
		LocalTorrent localTorrent = LocalTorrent.fromTorrent(mTorrent);
		if (views != null) {
			if (mTorrent != null) {
				views.progressSpeed.setText(localTorrent
						.getProgressSpeedText(getResources()));
			}
		}
	}
}
