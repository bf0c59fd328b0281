package com.TorvoVio.DroiDownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Makes the screens' bindService(DroiDownloaderService) connect under Robolectric: the service is
 * created and answers the intent the screens bind with.
 */
class ServiceBinding {
	static ServiceController<DroiDownloaderService> serve() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent();
		intent.setClassName("com.TorvoVio.DroiDownloader", "com.TorvoVio.DroiDownloader.DroiDownloaderService");
		ServiceController<DroiDownloaderService> controller =
				Robolectric.buildService(DroiDownloaderService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, DroiDownloaderService.class), controller.get().onBind(intent));
		return controller;
	}
}
