package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.mydb.TaskDbItem;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * DroiDownloaderService bound the way the screens bind it, with a registered callback that records
 * what the service reports.
 */
class BoundService {
	final Application app = RuntimeEnvironment.getApplication();
	/** Callbacks the service made: method name and first argument (onDownloadProcess: also state, progress). */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** The arguments of each callback, in the order of events. */
	final List<Object[]> args = Collections.synchronizedList(new ArrayList<Object[]>());
	ServiceController<DroiDownloaderService> controller;
	IaDownloaderService service;

	BoundService() {
		// FileProvider keeps the folders it serves in a static cache, and each test has its own.
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	/** The intent the screens start and bind the service with. */
	static Intent intent() {
		return new Intent().setClassName("com.TorvoVio.DroiDownloader", "com.TorvoVio.DroiDownloader.DroiDownloaderService");
	}

	/** Creates the service and makes the screens' bindService connect to it. */
	void serve() {
		Intent intent = intent();
		controller = Robolectric.buildService(DroiDownloaderService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, DroiDownloaderService.class), controller.get().onBind(intent));
	}

	/**
	 * A server on 127.0.0.1, not started: /data/* sends all of data; /hold/* half of it, one more KB
	 * a second later (a progress tick), then waits for release; a Range request gets the rest.
	 */
	static HttpServer dataServer(byte[] data, CountDownLatch release) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			boolean hold = from == 0 && ex.getRequestURI().getPath().startsWith("/hold/");
			ex.getResponseHeaders().add("Accept-Ranges", "bytes");
			if (range != null)
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
			OutputStream out = ex.getResponseBody();
			out.write(data, from, hold ? data.length / 2 : data.length - from);
			out.flush();
			if (hold) {
				sleep(1100);
				out.write(data, data.length / 2, 1024);
				out.flush();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			ex.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		return server;
	}

	/** Starts the service and binds it the way the screens do, then registers a callback. */
	IaDownloaderService bind() throws Exception {
		serve();
		Intent intent = intent();
		app.startService(intent);
		final IBinder[] bound = new IBinder[1];
		app.bindService(intent, new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) { bound[0] = binder; }
			public void onServiceDisconnected(ComponentName name) { }
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		service = IaDownloaderService.Stub.asInterface(bound[0]);
		final Binder cbkBinder = new Binder();
		service.registerCallback((IaDownloaderCbk) Proxy.newProxyInstance(IaDownloaderCbk.class.getClassLoader(),
				new Class<?>[] { IaDownloaderCbk.class }, (proxy, method, a) -> {
					if (method.getName().equals("asBinder")) return cbkBinder;
					synchronized (events) {
						events.add(method.getName() + (a == null ? "" : " " + a[0]
								+ (method.getName().equals("onDownloadProcess") ? " " + a[4] + " " + a[7] : "")));
						args.add(a);
					}
					return null;
				}));
		idleDb();
		return service;
	}

	/** Stops the service and the engine's progress thread, as leaving the app does. */
	void stop() {
		if (libTorrent.getInstance() != null) libTorrent.getInstance().shutdown(0);
		if (controller != null) controller.get().stopSelf();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Runs the main looper (its clock moving 100 ms a round) until done holds, at most 10 s. */
	void until(String what, Check done) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.holds()) return;
			sleep(20);
		}
		fail(what + " not in " + events);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Runs the main looper until n events start with prefix. */
	void await(String prefix, int n) throws Exception {
		until(n + " x " + prefix, () -> count(prefix) >= n);
	}

	void await(String prefix) throws Exception {
		await(prefix, 1);
	}

	/** The arguments of the last event starting with prefix, or null. */
	Object[] last(String prefix) {
		synchronized (events) {
			for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).startsWith(prefix)) return args.get(i);
		}
		return null;
	}

	void clear() {
		synchronized (events) {
			events.clear();
			args.clear();
		}
	}

	int count(String prefix) {
		int n = 0;
		synchronized (events) {
			for (String e : events) if (e.startsWith(prefix)) n++;
		}
		return n;
	}

	/** Waits until the service's database thread has done what was posted to it. */
	void idleDb() {
		shadowOf(Looper.getMainLooper()).idle();
		HandlerThread db = ReflectionHelpers.getField(controller.get(), "mOperateDbThread");
		shadowOf(db.getLooper()).idle();
	}

	TaskDbItem row(String id) {
		MyDbAdapter db = new MyDbAdapter(app);
		assertTrue(db.open());
		return db.fetchDownloaded(id);
	}
}
