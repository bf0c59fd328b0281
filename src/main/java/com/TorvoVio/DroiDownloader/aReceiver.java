/*
 * Relays system broadcasts to the app. Power connect and disconnect events and battery updates go
 * to DroiDownloaderService.postHandleBatteryLevelChange. Connectivity changes go to
 * postNetworkStatusChange on the service and on the main DroiDownloader instance.
 */
package com.TorvoVio.DroiDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

public class aReceiver extends BroadcastReceiver {
final String TAG="aReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {

		String intentAction = intent.getAction();
		if (intentAction.equals(Intent.ACTION_POWER_CONNECTED)) {
			// -1 is passed as the level because a plug event carries only the charging status.
			DroiDownloaderService.getInstance().postHandleBatteryLevelChange(true, -1);
		}
	    else
	    if (intentAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
	    	DroiDownloaderService.getInstance().postHandleBatteryLevelChange(false, -1);
	    }
	    else
	    if (intentAction.equals(Intent.ACTION_BATTERY_CHANGED)) {
	    	// A missing extra gives -1, and any plug type other than AC or USB counts as not
	    	// connected.
	    	int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	    	boolean connected = (plugged==BatteryManager.BATTERY_PLUGGED_AC || plugged==BatteryManager.BATTERY_PLUGGED_USB);
	    	// A missing level extra is reported as 0.
	    	int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
	    	DroiDownloaderService.getInstance().postHandleBatteryLevelChange(connected, batteryLevel);
	    }
	    else
	    if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Each singleton is notified only if it currently exists.
			if (DroiDownloaderService.getInstance() != null) {
				DroiDownloaderService.getInstance().postNetworkStatusChange();
			}
			if (DroiDownloader.getInstance() != null) {
				DroiDownloader.getInstance().postNetworkStatusChange();
			}
		}
   }
}
