/*
 * Opens MyDbAdapter on the Robolectric app's database before each test, then takes a
 * downloaded-task row and a search-engine row through create, update, fetch, list and delete,
 * checking what each call returns.
 */
package com.TorvoVio.DroiDownloader.mydb;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyDbAdapterTest {
	private MyDbAdapter db;

	@Before
	public void open() {
		db = new MyDbAdapter(RuntimeEnvironment.getApplication());
		assertTrue(db.open());
	}

	@Test
	public void downloadedTaskIsWrittenUpdatedReadAndDeleted() {
		// Creating a new id returns 1.
		assertEquals(1, db.createDownloadedItem("id1", "file.bin", "", 100, 0, "http://h/file.bin", "/sd/file.bin",
				"2026", 0, 3, "CanResume"));
		// A second create with the same id returns -1.
		assertEquals(-1, db.createDownloadedItem("id1", "other", "", 1, 0, "u", "p", "t", 0, 0, ""));
		// Updates the row by its id; the fetch below shows the new size 100 and state 4.
		db.updateDownloadedItem("id1", "file.bin", "", 100, 100, "http://h/file.bin", "/sd/file.bin", "2026", 0, 4,
				"CanResume");
		TaskDbItem item = db.fetchDownloaded("id1");
		assertEquals("file.bin", item.download_title);
		assertEquals(100, item.download_downloaded_size);
		assertEquals(4, item.download_state);
		assertEquals(1, db.fetchDownloaded().size());
		// Delete is true while the row exists, false once it is gone, and fetch then returns null.
		assertTrue(db.deleteDownloadedItem("id1"));
		assertNull(db.fetchDownloaded("id1"));
		assertFalse(db.deleteDownloadedItem("id1"));
	}

	@Test
	public void searchEngineIsWrittenUpdatedReadAndDeleted() {
		// Returns the new row's id, above 0; the other engine calls take it as a string key.
		long id = db.createEngineItem("Engine", "http://h/search?q=%s", 1, "torrent", "title", "link", "size",
				"magnet", "seeders", "leechers");
		assertTrue(id > 0);
		String key = String.valueOf(id);
		assertEquals("Engine", db.fetchEngine(key)._name);
		// Replaces every field of the engine; the checks cover the key, name, link, the RSS flag
		// and the last field.
		db.updateEngineItem(key, "Renamed", "http://h/s?q=%s", 0, "t", "ti", "l", "s", "m", "se", "le");
		EngineDbItem engine = db.fetchEngine(key);
		assertEquals(key, engine._key);
		assertEquals("Renamed", engine._name);
		assertEquals("http://h/s?q=%s", engine._searchLink);
		assertEquals(0, engine._isRss);
		assertEquals("le", engine._leechersElement);
		ArrayList<EngineDbItem> all = db.fetchEngines();
		assertEquals(1, all.size());
		assertTrue(db.deleteEngine(key));
		assertNull(db.fetchEngine(key));
		assertTrue(db.fetchEngines().isEmpty());
	}
}
