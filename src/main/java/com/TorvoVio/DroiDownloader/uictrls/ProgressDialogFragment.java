package com.TorvoVio.DroiDownloader.uictrls;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * An indeterminate progress dialog with a title and message, shown while a job runs and removed
 * when it ends.
 */
public class ProgressDialogFragment extends DialogFragment {
	private static final String TAG = "ProgressDialogFragment";

	public static void showProgressDialog(FragmentActivity activity, String title, String message) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		fragment.setArguments(args);
		fragment.setCancelable(false);
		fragment.show(activity.getSupportFragmentManager(), TAG);
	}

	/**
	 * Throws IllegalStateException when the activity already saved its state.
	 */
	public static void removeProgressDialog(FragmentActivity activity) {
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		if (fragment != null) {
			((DialogFragment) fragment).dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(getArguments().getString("title"));
		dialog.setMessage(getArguments().getString("message"));
		dialog.setIndeterminate(true);
		return dialog;
	}
}
