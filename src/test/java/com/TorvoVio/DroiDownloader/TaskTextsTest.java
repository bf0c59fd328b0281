/*
 * Builds tasks with the same constructor arguments TasksFragment uses, wraps them in LocalTorrent
 * and checks the texts the task list shows, read from the app's own string resources under
 * Robolectric. One test takes a single task through downloading, seeding, paused and finished,
 * reading the texts after each change. Others check the retry text of an HTTP task, the order that
 * TorrentsComparator gives the list adapter, and the tracker countdown format.
 */
package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The task list's texts and order, from tasks built as TasksFragment builds them. */
@RunWith(RobolectricTestRunner.class)
public class TaskTextsTest {
	/**
	 * The application's resources, so that expected words such as "peers" or "Paused" come from
	 * the app's strings.
	 */
	private final Resources res = RuntimeEnvironment.getApplication().getResources();

	/** As TasksFragment.onDownloadProcess makes a new task from the service's report. */
	static Torrent task(String id, String url, int status, long size, float percent, int downRate, int upRate,
			int totalPeers, int connectPeers) {
		// The bytes done are size times percent, cut to a long: 1048576 * 0.25 gives 262144. The
		// status int goes through TorrentStatus.mapLibTorrentCode; below, codes 3, 5, 8 and 4
		// build the tasks named downloading, seeding, paused and finished. connectPeers fills two
		// slots.
		return new Torrent(0, id, url, id, TorrentStatus.mapLibTorrentCode(status), "/sdcard/Download", downRate,
				upRate, 0, connectPeers, connectPeers, totalPeers, -1, (long) (size * percent), 0, size, percent,
				0.0f, id, new Date(), 0.0f, 0, 0);
	}

	@Test
	public void statusTextsOfDownloadingSeedingPausedAndFinishedTasks() {
		// A task at a quarter of 1 MiB, with no rates or peers yet.
		Torrent t = task("a", "magnet:?xt=urn:btih:aa", 3, 1048576, 0.25f, 0, 0, 0, 0);
		// The next report, with the arguments in the order TasksFragment passes them on.
		t.updateValues(TorrentStatus.mapLibTorrentCode(3), 2048, 1024, 0, 3, 3, 10, 524288, 100, 1048576, 0.5f,
				0.5f, 7, 2, 0);
		// Made once: the asserts after later updates to t still see those updates through this
		// same lt.
		LocalTorrent lt = LocalTorrent.fromTorrent(t);
		// The connection text is "connected of total", here 3 and 10 from the report above.
		assertEquals("3 of 10 peers", lt.getProgressConnectionText(res));
		// Both rates pass through MyUtils.fileSizeToString, each followed by "/s".
		assertEquals("Down " + MyUtils.fileSizeToString(2048) + "/s Up " + MyUtils.fileSizeToString(1024) + "/s",
				lt.getProgressSpeedText(res));
		// 512 KiB left at 2 KiB/s
		assertEquals("ETA " + MyUtils.getTime(256, false), lt.getProgressEtaRatioText(res));

		// For a seeding task the same peer text, 2 of 4, gets a "Seeding, " prefix, and the task
		// can still be paused.
		t.updateValues(TorrentStatus.Seeding, 0, 512, 0, 2, 2, 4, 1048576, 200, 1048576, 1.0f, 1.0f, 7, 2, 0);
		assertEquals("Seeding, 2 of 4 peers", lt.getProgressConnectionText(res));
		assertTrue(t.canPause());

		// For a paused task the connection text is only the status and the speed text is empty.
		t.setStatusCode(TorrentStatus.Paused);
		assertEquals("Paused", lt.getProgressConnectionText(res));
		assertEquals("", lt.getProgressSpeedText(res));
		assertTrue(t.canResume());

		t.setStatusCode(TorrentStatus.Finished);
		// For a finished task the speed line shows the time string given here, and the task can be
		// downloaded again but not paused.
		t.updateValuesOnFinished("/sdcard/Download", "2026-12-17 10:00:00");
		assertEquals("Downloaded", lt.getProgressConnectionText(res));
		assertEquals("2026-12-17 10:00:00", lt.getProgressSpeedText(res));
		assertTrue(t.canRedownload());
		assertFalse(t.canPause());
	}

	@Test
	public void httpTaskShowsItsRetries() {
		// An http URL with -1 for both peer counts; one incErrorRetry adds "(retry 1)" to the
		// status text.
		Torrent t = task("h", "http://127.0.0.1/file.bin", 3, 1000, 0.1f, 100, 0, -1, -1);
		t.incErrorRetry();
		assertTrue(t.isHttp());
		assertEquals("Downloading (retry 1)", LocalTorrent.fromTorrent(t).getProgressConnectionText(res));
	}

	@Test
	public void tasksSortByStatusAndSpeedThroughTheListAdapter() {
		Torrent downloading = task("d", "magnet:?d", 3, 100, 0.5f, 10, 0, 0, 0);
		Torrent seeding = task("s", "magnet:?s", 5, 100, 1.0f, 30, 0, 0, 0);
		Torrent paused = task("p", "magnet:?p", 8, 100, 0.2f, 0, 0, 0, 0);
		Torrent done2 = task("f2", "magnet:?f2", 4, 100, 1.0f, 0, 0, 0, 0);
		Torrent done1 = task("f1", "magnet:?f1", 4, 100, 1.0f, 0, 0, 0, 0);
		// done1 gets an earlier finish time than done2, though done2 comes first in the list given
		// to the adapter.
		done2.updateValuesOnFinished("/sdcard", "2026-12-02 08:00:00");
		done1.updateValuesOnFinished("/sdcard", "2026-12-01 08:00:00");
		TorrentListAdapter adapter = new TorrentListAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<Torrent>(Arrays.asList(downloading, seeding, done2, paused, done1)), null, null);

		// Ascending by status gives paused, seeding, the two finished tasks, then downloading; the
		// finished pair comes out as done1 then done2, not in input order.
		sort(adapter, TorrentsSortBy.Status, false);
		assertEquals(Arrays.asList(paused, seeding, done1, done2, downloading), adapter.getAllItems());
		// Reversed flips the order end to end: downloading first, paused last.
		sort(adapter, TorrentsSortBy.Status, true);
		assertEquals(downloading, adapter.getItem(0));
		assertEquals(paused, adapter.getItem(4));
		// By speed the fastest comes first even unreversed: seeding at 30, then downloading at 10,
		// the others at 0.
		sort(adapter, TorrentsSortBy.DownloadSpeed, false);
		assertEquals(Arrays.asList(seeding, downloading), adapter.getAllItems().subList(0, 2));
	}

	/** As TasksFragment.sortTorrents does it. */
	private static void sort(TorrentListAdapter adapter, TorrentsSortBy by, boolean reversed) {
		// Sorts the adapter's list in place, then hands it back through replace.
		List<Torrent> list = adapter.getAllItems();
		Collections.sort(list, new TorrentsComparator(by, reversed));
		adapter.replace(list);
	}

	@Test
	public void trackerCountdownCarriesFullHoursAndMinutes() {
		// The last argument is a count of seconds: 3725 is 3600 + 120 + 5, so "01:02:05"; 3600 and
		// 60 check that a full hour or minute carries into the next field.
		assertEquals("01:02:05", new Tracker("t", 0, "udp://t", 0, 1, 0, 3725).getStatusText(res));
		assertEquals("01:00:00", new Tracker("t", 0, "udp://t", 0, 1, 0, 3600).getStatusText(res));
		assertEquals("00:01:00", new Tracker("t", 0, "udp://t", 0, 1, 0, 60).getStatusText(res));
	}
}
