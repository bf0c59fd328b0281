/*
 * Drives the download service through a BoundService client under Robolectric, with libTorrent's
 * native calls answered by the ShadowLibTorrent shadow. The test writes its own .torrent files
 * with a small bencoder and works out each SHA-1 info hash from the same bytes the shadow decodes,
 * so the expected hashes match. Each test binds the service, calls it as the screens do, waits for
 * the callbacks the client collects (looked up by a string of the callback name and its first
 * arguments), and reads rows from the store. setUp sets the default download path before any bind.
 * A test that writes a store row does so before binding, so the service finds it on start.
 */
package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;

import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.mydb.TaskDbItem;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Torrents through the service as the screens drive them: .torrent files the test writes, the
 * engine stand-in (ShadowLibTorrent) holding them.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentServiceTest {
	/**
	 * Each path starts with the torrent's name "Album", as the shadow joins the name and the path
	 * parts; the sizes add up to 51300.
	 */
	private static final String[] FILES = { "Album/a.mp3", "Album/b/c.txt", "Album/d.jpg" };
	private static final long[] SIZES = { 1000, 300, 50000 };
	private static final String[] TRACKERS = { "udp://t1:80", "http://t2/announce" };

	/**
	 * Not final: the restore test replaces it with a new client.
	 */
	private BoundService client = new BoundService();
	private IaDownloaderService service;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// A new temporary folder for each test, holding its .torrent files and serving as the
		// download path.
		dir = Files.createTempDirectory("bt").toFile();
		// commit writes at once, so the path is in place before the service is bound.
		PreferenceManager.getDefaultSharedPreferences(client.app).edit()
				.putString("pref_default_download_path_key", dir.getPath()).commit();
	}

	@After
	public void tearDown() {
		client.stop();
	}

	/** Bencodes Long, String, List and Map (a TreeMap, whose keys come sorted). */
	private static void bencode(Object o, ByteArrayOutputStream out) {
		// Numbers go out as "i<n>e", e.g. 16384L as "i16384e"; callers pass Long values, such as
		// 16384L and the SIZES elements.
		if (o instanceof Long) {
			out.writeBytes(("i" + o + "e").getBytes(StandardCharsets.US_ASCII));
		} else if (o instanceof String) {
			// The length prefix counts UTF-8 bytes, not characters.
			byte[] b = ((String) o).getBytes(StandardCharsets.UTF_8);
			out.writeBytes((b.length + ":").getBytes(StandardCharsets.US_ASCII));
			out.writeBytes(b);
		} else if (o instanceof List) {
			out.write('l');
			for (Object e : (List<?>) o) bencode(e, out);
			out.write('e');
		} else {
			// Any other object is taken as a Map and written in its iteration order; the TreeMaps
			// from dict give sorted keys.
			out.write('d');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				bencode(e.getKey(), out);
				bencode(e.getValue(), out);
			}
			out.write('e');
		}
	}

	private static byte[] bencode(Object o) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bencode(o, out);
		return out.toByteArray();
	}

	private static Map<String, Object> dict(Object... keysAndValues) {
		Map<String, Object> d = new TreeMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) d.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return d;
	}

	/** The .torrent of FILES (its name salted to tell torrents apart); returns its info hash. */
	static String torrent(File file, String salt) throws Exception {
		// A path is a list of parts: "b", "c.txt" becomes Album/b/c.txt.
		List<Object> files = Arrays.asList(
				dict("length", SIZES[0], "path", Arrays.asList("a.mp3")),
				dict("length", SIZES[1], "path", Arrays.asList("b", "c.txt")),
				dict("length", SIZES[2], "path", Arrays.asList("d.jpg")));
		// The 80 bytes of "pieces" make 4 pieces of 20 bytes. The extra "salt" key changes the
		// info bytes, so each salt gives its own hash.
		Map<String, Object> info = dict("files", files, "name", "Album", "piece length", 16384L,
				"pieces", "01234567890123456789".repeat(4), "salt", salt);
		// announce-list holds two tiers of one tracker each, which the details report as tiers 0
		// and 1.
		Files.write(file.toPath(), bencode(dict("announce", TRACKERS[0],
				"announce-list", Arrays.asList(Arrays.asList(TRACKERS[0]), Arrays.asList(TRACKERS[1])),
				"comment", "songs", "created by", "test", "creation date", 1700000000L, "info", info)));
		StringBuilder hex = new StringBuilder();
		// The hash is the SHA-1 of the bencoded info dictionary, as lowercase hex.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(bencode(info))) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/** Queues a torrent with chosen files as the add dialog does and waits until the engine runs it. */
	private String queue(String salt, int[] priorities) throws Exception {
		File file = new File(dir, salt + ".torrent");
		String hash = torrent(file, salt);
		// 0 is a successful queue call; priorities is one value per file in FILES order.
		assertEquals(0, service.queueTorrentDownload(file.getPath(), hash, "Album", priorities, dir.getPath()));
		// Waits for a status-3 report of the new hash, then for the store writes to finish before
		// any row is read.
		client.await("onDownloadProcess " + hash + " 3");
		client.idleDb();
		return hash;
	}

	/** The priorities of the last files report of the details torrent. */
	private int[] priorities(String hash) {
		// Element 5 of the files report is the priorities array; null until a report has come.
		Object[] files = client.last("onTorrentFilesProcessEx " + hash);
		return files == null ? null : (int[]) files[5];
	}

	@Test
	public void parsesATorrentForTheAddDialog() throws Exception {
		service = client.bind();
		File file = new File(dir, "x.torrent");
		String hash = torrent(file, "x");
		File text = new File(dir, "x.txt");
		Files.write(text.toPath(), "not a torrent".getBytes());
		// Both calls return 0, even for a text file; the result arrives only through the callback.
		assertEquals(0, service.parseTorrent(file.getPath()));
		assertEquals(0, service.parseTorrent(text.getPath()));
		client.await("onParseTorrentReady " + text);
		Object[] parsed = client.last("onParseTorrentReady " + file);
		// The report lists the path, hash, name and comment, then the file paths and sizes.
		assertEquals(Arrays.asList(file.getPath(), hash, "Album", "songs"), Arrays.asList(parsed).subList(0, 4));
		assertArrayEquals(FILES, (String[]) parsed[4]);
		assertArrayEquals(SIZES, (long[]) parsed[5]);
		// A file that does not parse still gets a report: empty strings and null arrays.
		assertEquals(Arrays.asList(text.getPath(), "", "", "", null, null),
				Arrays.asList(client.last("onParseTorrentReady " + text)));
	}

	@Test
	public void queuesATorrentWithChosenFilesAndAMagnetLink() throws Exception {
		service = client.bind();
		String hash = queue("q", new int[] { 1, 0, 1 });
		// Element 5 is the total size, 1000 + 300 + 50000 = 51300, though file 1 has priority 0.
		assertEquals(51300L, client.last("onDownloadProcess " + hash + " 3")[5]);
		TaskDbItem row = client.row(hash);
		// The service copies the .torrent into the app's data folder under its hash, and the row's
		// URL points at that copy.
		assertEquals(new File(MyUtils.getDefaultDataBasePath(client.app), "aDownloaderData/" + hash + ".torrent"),
				new File(row.download_url));
		assertTrue(new File(row.download_url).exists());
		assertEquals(dir.getPath(), row.download_path);
		assertEquals(1, row.download_is_torrent);
		// Priorities are stored each followed by ';'.
		assertEquals("1;0;1;", row.download_extra);

		String magnet = "magnet:?xt=urn:btih:ABCDEF0123456789ABCDEF0123456789ABCDEF01&dn=My+Film&tr=udp%3A%2F%2Ft1%3A80";
		// The btih of the link, lowercased, is the id the reports use.
		String btih = "abcdef0123456789abcdef0123456789abcdef01";
		assertEquals(0, service.QueueDownload(magnet, "film", dir.getPath()));
		// Status 0 comes first, then 2.
		client.await("onDownloadProcess " + btih + " 0");
		// without peers the engine stays at fetching the metadata
		client.await("onDownloadProcess " + btih + " 2");
		// Element 2 is the name from "dn", with its '+' read as a space.
		assertEquals("My Film", client.last("onDownloadProcess " + btih + " 2")[2]);
		client.idleDb();
		// The row keeps the magnet link just as given.
		assertEquals(magnet, client.row(btih).download_url);
	}

	@Test
	public void pausesResumesAndRemovesTorrents() throws Exception {
		service = client.bind();
		String first = queue("p1", null);
		String second = queue("p2", null);
		// Saved before removal, to check later that the copy is deleted.
		String copy = client.row(first).download_url;
		assertEquals(0, service.pauseTorrent(first));
		client.await("onDownloadProcess " + first + " 8");
		// Counts the status-3 reports so far, so that after resume only a new one ends the wait.
		int running = client.count("onDownloadProcess " + first + " 3");
		assertEquals(0, service.resumeTorrent(first));
		client.await("onDownloadProcess " + first + " 3", running + 1);

		// The two calls pass different second arguments; both torrents must leave the engine and
		// the store.
		assertEquals(0, service.CancelDownload(first, 0));
		assertEquals(0, service.CancelDownload(second, 1));
		// the engine no longer holds them, and the copy of the first .torrent is gone
		client.until("both removed", () -> service.setDetailsTorrent(first, null) == 0
				&& service.setDetailsTorrent(second, null) == 0 && !new File(copy).exists());
		// The engine's list was checked above; this lets the store's deletions finish before the
		// rows are read.
		client.idleDb();
		assertNull(client.row(first));
		assertNull(client.row(second));
		// a refresh of the task list reports neither
		client.clear();
		// Reloads the task list after clear, so only reports of this reload are counted.
		service.loadHistory();
		client.await("onDownloadProcess  ");
		assertEquals(0, client.count("onDownloadProcess " + first) + client.count("onDownloadProcess " + second));
	}

	@Test
	public void detailsReportTheFilesAndTrackersAsChanged() throws Exception {
		service = client.bind();
		String hash = queue("d", new int[] { 1, 0, 1 });
		String url = client.row(hash).download_url;
		// 1 when the engine holds the torrent; the until above waited for 0, meaning it is gone.
		assertEquals(1, service.setDetailsTorrent(hash, url));
		client.await("onReportTorrentInfo " + url);
		Object[] info = client.last("onReportTorrentInfo " + url);
		// Name, total size 51300, piece length 16384, 4 pieces and the creator "test" from the
		// .torrent.
		assertEquals(Arrays.asList(url, hash, "Album", 51300L, 16384, 4, "test"), Arrays.asList(info).subList(0, 7));
		assertEquals("songs", info[8]);
		assertArrayEquals(FILES, (String[]) info[9]);
		assertArrayEquals(TRACKERS, (String[]) info[11]);
		assertArrayEquals(new int[] { 0, 1 }, (int[]) info[12]);
		// until polls, since the files report comes only with a progress round.
		client.until("files 1,0,1", () -> Arrays.equals(new int[] { 1, 0, 1 }, priorities(hash)));
		client.await("onTorrentTrackerStatusEx " + hash);
		assertArrayEquals(TRACKERS, (String[]) client.last("onTorrentTrackerStatusEx " + hash)[1]);

		// Sets file 1 to priority 2, which a later report shows.
		assertEquals(0, service.updateFilePriority(hash, 1, 2));
		client.until("files 1,2,1", () -> Arrays.equals(new int[] { 1, 2, 1 }, priorities(hash)));
		String[] trackers = { "http://t3/announce" };
		// This call returns 1 on success, not 0.
		assertEquals(1, service.updateTrackers(hash, trackers, new int[] { 0 }, 0, 0));
		client.until("tracker t3",
				() -> Arrays.equals(trackers, (String[]) client.last("onTorrentTrackerStatusEx " + hash)[1]));
	}

	@Test
	public void sharesATorrentsMagnetLink() throws Exception {
		service = client.bind();
		String hash = queue("m", null);
		// The link is built from the hash, the name and both trackers, each percent-encoded.
		assertEquals(0, service.shareTorrentMagnetLink(hash));
		client.await("onMagnetLinkReady " + hash);
		assertEquals(Arrays.asList(hash, "Album", "magnet:?xt=urn:btih:" + hash
				+ "&dn=Album&tr=udp%3A%2F%2Ft1%3A80&tr=http%3A%2F%2Ft2%2Fannounce"),
				Arrays.asList(client.last("onMagnetLinkReady " + hash)));
	}

	@Test
	public void aQueuedTorrentIsRestoredWithItsFilePriorities() throws Exception {
		service = client.bind();
		String hash = queue("r", new int[] { 0, 1, 1 });
		String url = client.row(hash).download_url;
		// A new client and bind start the service again; it restores the torrent from its store
		// row, with the priorities given at queue time.
		client.stop();
		client = new BoundService();
		service = client.bind();
		client.await("onDownloadProcess " + hash + " 3");
		assertEquals(1, service.setDetailsTorrent(hash, url));
		client.until("files 0,1,1", () -> Arrays.equals(new int[] { 0, 1, 1 }, priorities(hash)));
	}

	/** A store row of an older version lists the selected files with commas: none may be lost. */
	@Test
	public void aRestoredTorrentKeepsTheHighestSelectedFileOfTheCommaForm() throws Exception {
		File file = new File(dir, "c.torrent");
		String hash = torrent(file, "c");
		// Writes a row whose last field lists files 0 and 2 with a comma, before the service is
		// bound.
		MyDbAdapter db = new MyDbAdapter(client.app);
		assertTrue(db.open());
		db.createDownloadedItem(hash, "Album", "Album", 0, 0, file.getPath(), dir.getPath(), "", 1, 0, "0,2");
		service = client.bind();
		client.await("onDownloadProcess " + hash + " 3");
		assertEquals(1, service.setDetailsTorrent(hash, file.getPath()));
		// Files 0 and 2 become priority 1 and file 1 becomes 0; file 2, the last one, must not be
		// left out.
		client.until("files 1,0,1", () -> Arrays.equals(new int[] { 1, 0, 1 }, priorities(hash)));
	}

	@Test
	public void aTorrentFetchedOverHttpIsParsed() throws Exception {
		File served = new File(dir, "served.torrent");
		String hash = torrent(served, "h");
		byte[] bytes = Files.readAllBytes(served.toPath());
		// Port 0 lets the system pick a free port, read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/t.torrent", ex -> {
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		try {
			service = client.bind();
			String path = dir + "/t.torrent";
			// An http URL to a .torrent is fetched to the path given, then parsed; the report is
			// keyed by that local path.
			assertEquals(0, service.QueueDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/t.torrent",
					"t.torrent", path));
			client.await("onParseTorrentReady " + path);
			assertEquals(Arrays.asList(path, hash, "Album"),
					Arrays.asList(client.last("onParseTorrentReady " + path)).subList(0, 3));
		} finally {
			// Stops the server even when an assert fails.
			server.stop(0);
		}
	}
}
