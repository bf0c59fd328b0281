package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DroiDownloaderServiceTest {
	private ServiceController<DroiDownloaderService> controller;
	private IaDownloaderService service;

	/** Starts the service and binds it the way the screens do. */
	@Before
	public void bind() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent();
		intent.setClassName("com.TorvoVio.DroiDownloader", "com.TorvoVio.DroiDownloader.DroiDownloaderService");
		controller = Robolectric.buildService(DroiDownloaderService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, DroiDownloaderService.class), controller.get().onBind(intent));
		app.startService(intent);
		final IBinder[] bound = new IBinder[1];
		app.bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) { bound[0] = binder; }
			public void onServiceDisconnected(ComponentName name) { }
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		service = IaDownloaderService.Stub.asInterface(bound[0]);
	}

	@After
	public void stop() {
		controller.get().stopSelf();
	}

	@Test
	public void serviceStartsInForegroundAndTakesCallbacks() throws Exception {
		assertNotNull(service);
		assertEquals(18, shadowOf(controller.get()).getLastForegroundNotificationId());
		assertTrue(ShadowLibTorrent.sessionStarted);
		service.registerCallback(null);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
