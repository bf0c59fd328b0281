/*
 * Implements each ApiPlatformAdapter operation by calling the platform API directly. Strict mode
 * only logs the thread and VM violations it detects. Stopping the foreground state removes the
 * notification and also cancels it by id. Preference edits are saved in the background with apply.
 */
package com.TorvoVio.DroiDownloader.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.StrictMode;

/**
 * ApiPlatformAdapter for API 21 and above (the app's minimum).
 */
public class PlatformAdapter implements ApiPlatformAdapter {

	@Override
	public void enableStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
	}

	@Override
	public void startForeground(Service service, NotificationManager nManager, int uid,
			Notification notification) {
		service.startForeground(uid, notification);
	}

	@Override
	public void stopForeground(Service service, NotificationManager nManager, int uid) {
		service.stopForeground(true);
		nManager.cancel(uid);
	}

	@Override
	public void applyPreferenceChanges(SharedPreferences.Editor editor) {
		editor.apply();
	}

	@Override
	public boolean stopHandlerThread(HandlerThread handlerThread) {
		// quitSafely lets messages already due be handled before the thread's looper stops.
		return handlerThread.quitSafely();
	}
}
