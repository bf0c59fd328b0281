/*
 * Runs the download service against a local HttpServer whose handlers send the whole file, send
 * part of it and then hang, answer 404, or ignore Range requests. Each test binds the service
 * through BoundService, queues tasks through IaDownloaderService and waits on the callback events
 * it records, while the server logs each request's path and Range header. Before binding, the
 * preferences point downloads at a per-test temporary folder and allow two tries one second apart.
 * Teardown releases the hanging responses, joins every live HTTP worker thread and handles its
 * last reports on the main looper before stopping the service.
 */
package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.TorvoVio.DroiDownloader.mydb.TaskDbItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The service as the screens use it: bound by its class name, driven through IaDownloaderService,
 * answering through IaDownloaderCbk; files come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class DroiDownloaderServiceTest {
	/**
	 * 64 KB, so the /data/hold/ handlers can stop at exactly 32768 bytes and then send one more
	 * KB.
	 */
	private static final byte[] DATA = new byte[64 * 1024];
	static {
		// Each byte depends on its position, and the i / 251 term shifts every 256-byte block:
		// byte 1 is 31, and byte 251 is (7781 + 1) mod 256 = 102. A part written at the wrong
		// offset therefore fails assertArrayEquals.
		for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 31 + i / 251);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/** Requests the server saw: path and Range header. */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Counted down in stop(), which lets every held response return; hold() gives up after 10 s on
	 * its own.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private File dir;
	/**
	 * Constructed with the test instance, so FileProvider's static cache is cleared before each
	 * test.
	 */
	private final BoundService client = new BoundService();
	private IaDownloaderService service;

	@Before
	public void startServer() throws Exception {
		dir = Files.createTempDirectory("dl").toFile();
		// Port 0 lets the system choose a free port, and base reads it back once the server is up.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /data/*: DATA with Range support; a first request of /data/hold/* sends half, then one more
		// KB after a second (one progress tick), then waits. /data/*/whole/*: Range is ignored.
		server.createContext("/data/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// A request with no Range header is logged with the word null. The service's first
			// request sends "bytes=0-", which is why the resume test expects that text.
			requests.add(ex.getRequestURI().getRawPath() + " " + range);
			boolean whole = range == null || ex.getRequestURI().getPath().contains("/whole/");
			// Every non-digit is stripped, so "bytes=33792-" gives 33792.
			int from = whole ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.getResponseHeaders().add("Accept-Ranges", "bytes");
			if (!whole)
				ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
			// The length declared is whatever is left, e.g. 65536 - 33792 = 31744 bytes with
			// status 206.
			ex.sendResponseHeaders(whole ? 200 : 206, DATA.length - from);
			OutputStream out = ex.getResponseBody();
			// Only a request starting at zero is held, so a resume of the same /data/hold/ path
			// takes the normal path below and gets the rest.
			if ((range == null || range.equals("bytes=0-")) && ex.getRequestURI().getPath().startsWith("/data/hold/")) {
				out.write(DATA, 0, DATA.length / 2);
				out.flush();
				BoundService.sleep(1100);
				out.write(DATA, DATA.length / 2, 1024);
				out.flush();
				// The response stays open after 33792 of its 65536 bytes, so the service keeps the
				// task running until it pauses it or release fires.
				hold(ex);
				return;
			}
			out.write(DATA, from, DATA.length - from);
			ex.close();
		});
		// A status with length 0 makes HttpServer send a chunked body, so the error page still
		// goes out after a 404.
		server.createContext("/missing", ex -> {
			requests.add(ex.getRequestURI().getPath());
			// an error page, which is not the file
			ex.sendResponseHeaders(404, 0);
			ex.getResponseBody().write("<html>Not Found</html>".getBytes());
			ex.close();
		});
		// /plain/*: no Range support, sends 1 KB and waits.
		server.createContext("/plain/", ex -> {
			// 65536 bytes are declared but only 1 KB is sent, and there is no Accept-Ranges
			// header, so the task stays in progress for the whole test.
			ex.sendResponseHeaders(200, DATA.length);
			ex.getResponseBody().write(DATA, 0, 1024);
			ex.getResponseBody().flush();
			hold(ex);
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// commit() writes synchronously, so the service sees these values when it is bound later
		// in each test.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_default_download_path_key", dir.getPath())
				.putString("pref_max_error_retry_key", "2")
				.putString("pref_error_retry_interval_key", "1").commit();
	}

	@After
	public void stop() throws Exception {
		// Release comes before server.stop so held handlers finish and their worker threads can
		// end.
		release.countDown();
		server.stop(0);
		// the downloads still held end now; their reports are handled here, not in the next test
		for (boolean running = true; running; shadowOf(Looper.getMainLooper()).idle()) {
			running = false;
			for (DownloadItem item : new ArrayList<DownloadItem>(
					(Vector<DownloadItem>) ReflectionHelpers.getField(client.controller.get(), "mDownloadQueue")))
				if (item instanceof DownloadItemHttp && ((DownloadItemHttp) item).mThread != null
						&& ((DownloadItemHttp) item).mThread.isAlive()) {
					((DownloadItemHttp) item).mThread.join();
					running = true;
				}
		}
		client.stop();
	}

	private void hold(HttpExchange ex) {
		try {
			release.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
		ex.close();
	}

	@Test
	public void downloadsAFileOverHttp() throws Exception {
		service = client.bind();
		// Binding as the screens do puts the service in the foreground, and the shadow records the
		// id of its notification.
		assertEquals(18, shadowOf(client.controller.get()).getLastForegroundNotificationId());
		String url = base + "/data/file.bin";
		String id = MyUtils.toMd5(url);
		// a task's id is its url's MD5, two hex digits a byte
		assertEquals("0cc175b9c0f1b6a831c399e269772661", MyUtils.toMd5("a"));
		String path = dir + "/file.bin";
		assertEquals(0, service.QueueDownload(url, "file.bin", path));
		// The prefix matches a process report whose state argument reads 0.
		client.await("onDownloadProcess " + id + " 0");
		client.await("onDownloadFinished " + id);
		assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));
		client.idleDb();
		TaskDbItem task = client.row(id);
		assertEquals(4, task.download_state);
		assertEquals(url, task.download_url);
		assertEquals(path, task.download_path);
		// a download done within its first second still finishes with its size
		assertEquals((long) DATA.length, client.last("onDownloadFinished")[3]);
		assertEquals(DATA.length, task.download_total_size);
		assertEquals(DATA.length, task.download_downloaded_size);
	}

	@Test
	public void failedDownloadsAreReportedWithTheTaskIdAndRetried() throws Exception {
		service = client.bind();
		String missing = base + "/missing";
		String invalid = "http://127.0.0.1:abc/file.bin";
		// two tries each (pref_max_error_retry_key 2, one second apart), then no more; one task at a
		// time, since a retry restarts the first task in error
		assertEquals(0, service.QueueDownload(missing, "missing", dir + "/missing"));
		// Each failed try is one error event, so two events mean both tries ran.
		client.await("onDownloadError " + MyUtils.toMd5(missing), 2);
		assertEquals(0, service.QueueDownload(invalid, "invalid", dir + "/invalid"));
		client.await("onDownloadError " + MyUtils.toMd5(invalid), 2);
		// The looper's clock moves well past the one-second retry interval and then idles again
		// after a real pause, so a third try would show up in the counts below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		BoundService.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, client.count("onDownloadError " + MyUtils.toMd5(missing)));
		assertEquals(2, client.count("onDownloadError " + MyUtils.toMd5(invalid)));
		// The invalid URL has port abc and never reaches the server, so only the two /missing
		// requests are logged.
		assertEquals(Arrays.asList("/missing", "/missing"), requests);
		client.idleDb();
		assertEquals(10, client.row(MyUtils.toMd5(missing)).download_state);
	}

	/** Queues a /data/hold/ file into dir and pauses it once half has come; returns its task id. */
	private String queueAndPauseAtHalf(String url, String name) throws Exception {
		String id = MyUtils.toMd5(url);
		assertEquals(0, service.QueueDownload(url, name, dir + "/" + name));
		// The state argument reads 3 and progress 0.5, i.e. 32768 of 65536 bytes have arrived.
		client.await("onDownloadProcess " + id + " 3 0.5");
		assertEquals(0, service.pauseTorrent(id));
		client.await("onDownloadProcess " + id + " 8");
		return id;
	}

	private void resumeToTheEnd(String id) throws Exception {
		BoundService.sleep(100); // the worker thread ends right after its paused report
		assertEquals(0, service.resumeTorrent(id));
		client.await("onDownloadFinished " + id);
	}

	@Test
	public void pausedDownloadResumesFromTheBytesOnDisk() throws Exception {
		service = client.bind();
		// The space makes DownloadItemHttp re-encode the URL; progress still reaches the task.
		String path = dir + "/my file.bin";
		String id = queueAndPauseAtHalf(base + "/data/hold/my file.bin", "my file.bin");
		long onDisk = new File(path).length();
		// The extra KB sent after the pause in the handler makes the part 33792 bytes, more than
		// half.
		assertTrue(onDisk > DATA.length / 2);
		resumeToTheEnd(id);
		// The raw path shows the space sent as +. The resume asks for exactly the bytes after the
		// ones on disk.
		assertEquals(Arrays.asList("/data/hold/my+file.bin bytes=0-", "/data/hold/my+file.bin bytes=" + onDisk + "-"),
				requests);
		assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void aResumeThatTheServerAnswersWithTheWholeFileReplacesThePart() throws Exception {
		service = client.bind();
		// A /whole/ path answers a Range request with 200 and the full file, so the file matches
		// DATA only if the part is replaced, not appended to.
		resumeToTheEnd(queueAndPauseAtHalf(base + "/data/hold/whole/w.bin", "w.bin"));
		assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "w.bin").toPath()));
	}

	@Test
	public void aPausedDownloadsProgressAndStateOutliveTheService() throws Exception {
		service = client.bind();
		String id = queueAndPauseAtHalf(base + "/data/hold/part.bin", "part.bin");
		long onDisk = new File(dir + "/part.bin").length();
		client.idleDb();
		// idleDb runs first so the paused state reaches the database before the first service is
		// destroyed. The new BoundService then reads the same database.
		client.controller.destroy();
		BoundService restarted = new BoundService();
		restarted.bind();
		TaskDbItem task = restarted.row(id);
		assertEquals(12, task.download_state);
		assertEquals(onDisk, task.download_downloaded_size);
		assertEquals(DATA.length, task.download_total_size);
		restarted.stop();
	}

	@Test
	public void aUrlQueuedTwiceIsRefused() throws Exception {
		service = client.bind();
		String url = base + "/plain/a.bin";
		assertEquals(0, service.QueueDownload(url, "a.bin", dir + "/a.bin"));
		// The second QueueDownload of the same URL returns -1 and shows a toast; the first task
		// keeps running.
		assertEquals(-1, service.QueueDownload(url, "a.bin", dir + "/a.bin"));
		assertEquals(app.getString(R.string.download_already_queued), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyATasksOwnServerMarksItResumable() throws Exception {
		// With one active download allowed, b.bin stays waiting while a.bin runs.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_max_active_download_key", "1").commit();
		service = client.bind();
		String active = MyUtils.toMd5(base + "/plain/a.bin");
		String waiting = MyUtils.toMd5(base + "/plain/b.bin");
		assertEquals(0, service.QueueDownload(base + "/plain/a.bin", "a.bin", dir + "/a.bin"));
		assertEquals(0, service.QueueDownload(base + "/plain/b.bin", "b.bin", dir + "/b.bin"));
		// a screen's own download from a server that can resume
		Http http = new Http(app, false);
		http.setConvertFormat(false, "", "", false);
		// A download from a server that supports Range, made outside the service, must leave both
		// queued tasks' download_extra empty.
		assertEquals(0, http.download(new URL(base + "/data/page.html"), dir.getPath(), "page.html", false, false));
		client.idleDb();
		assertEquals("", client.row(active).download_extra);
		assertEquals("", client.row(waiting).download_extra);
	}
}
