/*
 * Drives SearchActivity and the launcher's search tab under Robolectric against a local HttpServer
 * that serves RSS feeds, an engines file and a one-file torrent. setUp starts the server on a free
 * port and points the download folder at a temporary directory. Each test then either stores an
 * engine in the database before starting a screen, or adds and imports engines through the menu
 * dialogs. Asynchronous results are awaited through BoundService.until. Helpers read private
 * fields such as mEngineList and mService by reflection, and they idle the main looper so that
 * fragment transactions and posted work have run before an assertion.
 */
package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ListView;

import com.TorvoVio.DroiDownloader.mydb.EngineDbItem;
import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
import com.TorvoVio.DroiDownloader.search.SearchHistoryProvider;
import com.TorvoVio.DroiDownloader.search.SearchResult;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The search screen as a user drives it, against engines, feeds and torrents served from
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	/**
	 * A bencoded one-file torrent. The add dialog shows its name as a.bin with one file of one. It
	 * is sent as ISO-8859-1 so that each character becomes one byte.
	 */
	static final String TORRENT = "d4:infod6:lengthi100e4:name5:a.bin"
			+ "12:piece lengthi16384e6:pieces20:01234567890123456789ee";

	/**
	 * Shared with every helper: setUp calls serve() on it and tearDown calls stop().
	 */
	final BoundService client = new BoundService();
	HttpServer server;
	/**
	 * The server's handler reads this when a request arrives, not when the handler is built, so
	 * the feed links it writes carry the port assigned after start().
	 */
	String base;
	File dir;
	SearchActivity activity;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("search").toFile();
		// Port 0 lets the system pick a free port, which is read back when base is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /rss?q=: three items named after the query; /a.torrent: a one-file torrent
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// The raw query is still URL-encoded, e.g. q=big+film.
			String q = ex.getRequestURI().getRawQuery();
			byte[] body;
			if (path.startsWith("/rss")) {
				// substring(2) drops the "q=", and URLDecoder turns "+" into a space, so
				// "q=big+film" becomes "big film".
				String k = URLDecoder.decode(q.substring(2), "UTF-8");
				StringBuilder rss = new StringBuilder("<rss><channel><title>t</title>");
				int[] seeds = { 5, 9, 2 };
				// Items 0, 1 and 2 are titled "<k> c", "<k> b" and "<k> a" ('c' minus i). Their
				// sizes are 1500000, 4500000 and 3000000, their seeders are 5, 9 and 2, and their
				// pubDates fall on 01, 02 and 03 Jan. Their guids are /t0 to /t2, and every link
				// points to the same /a.torrent.
				for (int i = 0; i < 3; i++)
					rss.append("<item>\n  <title>" + k + " " + (char) ('c' - i) + "</title>\n  <link>" + base + "/a.torrent</link>\n"
							+ "  <guid>" + base + "/t" + i + "</guid><size>" + new int[] { 1500000, 4500000, 3000000 }[i] + "</size><seeders>" + seeds[i] + "</seeders><leechers>1</leechers>\n"
							+ "  <pubDate>Mon, 0" + (i + 1) + " Jan 2024 10:00:00 +0000</pubDate></item>\n");
				body = rss.append("</channel></rss>").toString().getBytes("UTF-8");
			} else if (path.equals("/engines.xml")) {
				body = engines("Remote", "title").getBytes("UTF-8");
			} else {
				body = TORRENT.getBytes("ISO-8859-1");
			}
			// The length is given exactly, so the client reads the whole body before close().
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Downloads and exported engine files go into the temporary directory.
		PreferenceManager.getDefaultSharedPreferences(client.app).edit()
				.putString("pref_default_download_path_key", dir.getPath()).commit();
		client.serve();
	}

	@After
	public void tearDown() {
		server.stop(0);
		client.stop();
	}

	void start(Intent intent) throws Exception {
		// setup() takes the activity through create, start, resume and visible before waiting for
		// the binding.
		bound(Robolectric.buildActivity(SearchActivity.class, intent).setup());
	}

	void bound(ActivityController<SearchActivity> controller) throws Exception {
		activity = controller.get();
		// Polls until SearchActivity's mService field is set, so that tests never act before the
		// service connection.
		client.until("the service bound", () -> ReflectionHelpers.getField(activity, "mService") != null);
	}

	void clickMenu(int id) {
		// A RoboMenu item that carries only the id is enough for onMenuItemSelected. Idling
		// afterwards lets any dialog fragment it shows be committed.
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity).add(0, id, 0, ""));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An indented engines file with one RSS engine; the magnet element is left out when title is null. */
	String engines(String name, String title) {
		// The search link lies under /rss/<name>, which the server still treats as a feed because
		// it matches paths by startsWith("/rss"). The magnet element is written only when a title
		// is given.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<engines number=\"1\">\n  <engine>\n"
				+ "    <engine_name>" + name + "</engine_name>\n    <search_link>" + base + "/rss/" + name + "?q=%s</search_link>\n"
				+ "    <is_rss>1</is_rss>\n    <title_element>" + title + "</title_element>\n"
				+ (title == null ? "" : "    <magnet_link_element>magnet</magnet_link_element>\n")
				+ "    <torrent_link_element>link</torrent_link_element>\n    <web_link_element>guid</web_link_element>\n"
				+ "    <size_element>size</size_element>\n    <seeders_element>seeders</seeders_element>\n"
				+ "    <peers_element>leechers</peers_element>\n  </engine>\n</engines>\n";
	}

	/** Opens the import dialog from the menu and imports the link. */
	EditText importEngines(String link) {
		clickMenu(103);
		View v = this.<InputImportUrlFragment>fragment("InputImportUrlFragment").getView();
		EditText url = (EditText) v.findViewById(R.id.engine_url_link_id);
		// The text the dialog opened with is kept and put back after the import. The returned
		// field then shows what the dialog prefilled rather than what was typed, and the
		// last-good-link check relies on this.
		String shown = url.getText().toString();
		url.setText(link);
		v.findViewById(R.id.import_id).performClick();
		// Runs the import work posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		url.setText(shown);
		return url;
	}

	EngineDbItem engineNamed(String name) {
		// A linear search of the activity's engine list by _name. It returns null when no engine
		// matches, which the waits on a URL import rely on.
		for (EngineDbItem e : (List<EngineDbItem>) ReflectionHelpers.getField(activity, "mEngineList"))
			if (e._name.equals(name))
				return e;
		return null;
	}

	AddTorrentFragment addTorrentDialog() throws Exception {
		// The dialog appears only after the torrent has been fetched, so it is polled for rather
		// than looked up once.
		client.until("the add dialog", () -> fragment("AddTorrentFragment") != null);
		return fragment("AddTorrentFragment");
	}

	String text(View v, int id) {
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}

	/** A stored engine that SearchActivity starts with. */
	void engine(String name, String link, int isRss) {
		MyDbAdapter db = new MyDbAdapter(client.app);
		assertTrue(db.open());
		// The columns are the link, title, guid, size, magnet (empty), seeders and peers element
		// names. The returned row key is the engine's id.
		long key = db.createEngineItem(name, link, isRss, "link", "title", "guid", "size", "", "seeders", "leechers");
		db.close();
		// Makes the new row the current site, so the next SearchActivity or launcher resume starts
		// on this engine.
		PreferenceManager.getDefaultSharedPreferences(client.app).edit()
				.putString("pref_current_site_key", String.valueOf(key)).commit();
	}

	<T> T fragment(String tag) {
		// Idling first commits pending fragment transactions, because otherwise a just-shown
		// dialog would not be found by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	ListView results() {
		return (ListView) activity.findViewById(R.id.search_list_id);
	}

	List<String> titles() {
		List<String> titles = new ArrayList<String>();
		// Titles are read in the adapter's order, which is the displayed order the sort assertions
		// check.
		for (int i = 0; i < results().getAdapter().getCount(); i++)
			titles.add(((SearchResult) results().getAdapter().getItem(i)).getTitle());
		return titles;
	}

	void search(String query) throws Exception {
		// Delivers a search the way the search widget does. The wait needs at least one row, so a
		// search with no results would time out here.
		activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		client.until("results", () -> results().getAdapter().getCount() > 0);
	}

	List<String> engineNames() {
		List<String> names = new ArrayList<String>();
		for (EngineDbItem e : (List<EngineDbItem>) ReflectionHelpers.getField(activity, "mEngineList"))
			names.add(e._name);
		return names;
	}

	View addEngineDialog(String name, String link) {
		// Menu 100 shows the engine form, which is tagged EditSearchEngineFragment.
		clickMenu(100);
		View v = this.<AddEngineFragment>fragment("EditSearchEngineFragment").getView();
		((EditText) v.findViewById(R.id.engine_name_id)).setText(name);
		((EditText) v.findViewById(R.id.engine_link_id)).setText(link);
		return v;
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void addsAnRssEngineSearchesItAndSortsItsResults() throws Exception {
		start(null);
		View v = addEngineDialog("Feed", base + "/rss?q=%s");
		((CheckBox) v.findViewById(R.id.is_rss_engine_id)).performClick();
		((EditText) v.findViewById(R.id.element_title_name_id)).setText("title");
		((EditText) v.findViewById(R.id.element_link_name_id)).setText("link");
		((EditText) v.findViewById(R.id.element_size_name_id)).setText("size");
		((EditText) v.findViewById(R.id.element_seeders_name_id)).setText("seeders");
		((EditText) v.findViewById(R.id.element_peers_name_id)).setText("leechers");
		v.findViewById(R.id.save_id).performClick();
		ListView engines = this.<SearchIndexFragment>fragment("SearchIndexFragment").getListView();
		// The row position is taken from the engine's index in mEngineList.
		int pos = engineNames().indexOf("Feed");
		engines.performItemClick(null, pos, pos);

		search("big film");
		// by seeders 9, 5, 2 as the engine gives them, then the sort menu
		assertEquals(Arrays.asList("big film b", "big film c", "big film a"), titles());
		// After 86 the order is a, c, b, which matches seeders 2, 5, 9.
		clickMenu(86);
		assertEquals(Arrays.asList("big film a", "big film c", "big film b"), titles());
		// After 80 the titles are alphabetical: a, b, c.
		clickMenu(80);
		assertEquals(Arrays.asList("big film a", "big film b", "big film c"), titles());
		// After 81 the order is b, a, c, which matches sizes 4500000, 3000000, 1500000.
		clickMenu(81);
		assertEquals(Arrays.asList("big film b", "big film a", "big film c"), titles());
		// After 87 the order is c, b, a, which is reverse title order and also pubDate order 01,
		// 02, 03.
		clickMenu(87);
		assertEquals(Arrays.asList("big film c", "big film b", "big film a"), titles());
	}

	@Test
	public void aFeedThatIsNotXmlIsReportedAndTheNextSearchRuns() throws Exception {
		// Is-RSS 1 with a /broken link, which the server answers with torrent bytes instead of
		// XML.
		engine("Broken", base + "/broken?q=%s", 1);
		// The launch extra, keyed "SEARCH_KEYWORKD" exactly as the activity reads it, starts a
		// search as soon as the activity is set up.
		start(new Intent().putExtra("SEARCH_KEYWORKD", "big film"));
		// Only the end of the toast is compared, which is a newline followed by the switch-engine
		// hint.
		String error = "\n" + client.app.getString(R.string.try_switch_search_engine);
		client.until("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(error));
		// The reset keeps the second wait from passing on the first search's toast.
		ShadowToast.reset();
		activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "other"));
		client.until("the error again", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(error));
	}

	@Test
	public void refusesAnEngineWithoutNameOrKeywordSlot() throws Exception {
		start(null);
		View v = addEngineDialog("", base + "/rss?q=%s");
		v.findViewById(R.id.save_id).performClick();
		assertEquals(client.app.getString(R.string.name_cannot_empty), ShadowToast.getTextOfLatestToast());
		((EditText) v.findViewById(R.id.engine_name_id)).setText("Feed");
		((EditText) v.findViewById(R.id.engine_link_id)).setText(base + "/rss");
		v.findViewById(R.id.save_id).performClick();
		assertEquals(client.app.getString(R.string.search_link_error), ShadowToast.getTextOfLatestToast());
		// Feed was never saved, and the form's view is still attached, so the dialog stayed open
		// after both refusals.
		assertEquals(Arrays.asList(false, false), Arrays.asList(engineNames().contains("Feed"), v.getParent() == null));
	}

	@Test
	public void importsIndentedEnginesFromAFileAndAUrlAndExportsThem() throws Exception {
		File file = new File(dir, "engines.xml");
		Files.write(file.toPath(), engines("Local", "title").getBytes("UTF-8"));
		start(null);
		importEngines(file.getPath());
		EngineDbItem local = engineNamed("Local");
		// Fields read from the indented file: is-RSS 1, the search link, the title element and the
		// web-link element.
		assertEquals(Arrays.asList(1, base + "/rss/Local?q=%s", "title", "guid"),
				Arrays.asList(local._isRss, local._searchLink, local._titleElement, local._webLinkElement));
		importEngines(base + "/engines.xml");
		// An import from a URL finishes asynchronously, unlike the file import checked just above.
		client.until("Remote imported", () -> engineNamed("Remote") != null);
		// the next import starts from the last good link
		assertEquals(base + "/engines.xml", importEngines("").getText().toString());

		// Menu 102 exports every engine into the download folder. The first file is
		// engines_backup0.xml, and a toast reports its path.
		clickMenu(102);
		File exported = new File(dir, "engines_backup0.xml");
		assertEquals(client.app.getString(R.string.engines_exported) + ":" + exported, ShadowToast.getTextOfLatestToast());
		String xml = new String(Files.readAllBytes(exported.toPath()), "UTF-8");
		// The exported elements follow one another with no whitespace between them.
		assertTrue(xml, xml.contains("<engine_name>Remote</engine_name><search_link>" + base + "/rss/Remote?q=%s</search_link><is_rss>1</is_rss>"));
		assertTrue(xml, xml.contains("<web_link_element>guid</web_link_element>"));

		// an engine without a magnet element cannot be written: no file, no word of success
		Files.write(file.toPath(), engines("Partial", null).getBytes("UTF-8"));
		importEngines(file.getPath());
		ShadowToast.reset();
		clickMenu(102);
		// engines_backup1.xml would be the next backup name after engines_backup0.
		assertFalse(new File(dir, "engines_backup1.xml").exists());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aResultDownloadsItsTorrentAndTheAddDialogQueuesIt() throws Exception {
		engine("Feed", base + "/rss?q=%s", 1);
		client.bind();
		start(new Intent().putExtra("SEARCH_KEYWORKD", "big film"));
		// All three items of the feed.
		client.until("results", () -> results().getAdapter().getCount() == 3);
		SearchResult first = (SearchResult) results().getAdapter().getItem(0);
		// Row 0 is "big film b" (seeders 9), which is item 1 of the feed. Its guid /t1 becomes the
		// details URL through the guid web-link element.
		assertEquals(base + "/t1", first.getDetailsUrl());
		// Clicking the row fetches /a.torrent and then opens the add dialog.
		results().performItemClick(null, 0, 0);
		View dialog = addTorrentDialog().getView();
		assertEquals("a.bin", text(dialog, R.id.download_name_id));
		// One of the one file in the torrent is selected.
		assertEquals("1/1", text(dialog, R.id.select_files_count_id));
		dialog.findViewById(R.id.download_id).performClick();
		assertEquals(client.app.getString(R.string.download_is_queued), ShadowToast.getTextOfLatestToast());
		// Waits for the service's progress callback for the queued download.
		client.await("onDownloadProcess");

		// editing the engine keeps the web-link element the form does not show
		clickMenu(101);
		// Menu 101 opens the form for the current engine, Feed, and saving it unchanged must keep
		// the guid element.
		this.<AddEngineFragment>fragment("EditSearchEngineFragment").getView().findViewById(R.id.save_id).performClick();
		assertEquals("guid", engineNamed("Feed")._webLinkElement);
	}

	ActivityController<DroiDownloader> searchTab() throws Exception {
		// Builds the launcher, waits for its service binding, then selects tab 1 and idles so the
		// tab's fragment is shown.
		ActivityController<DroiDownloader> controller = Robolectric.buildActivity(DroiDownloader.class).setup();
		client.until("the service bound", () -> ReflectionHelpers.getField(controller.get(), "mService") != null);
		ActionBar bar = controller.get().getSupportActionBar();
		bar.selectTab(bar.getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void theLaunchersSearchTabSearchesAndQueuesAResult() throws Exception {
		ActivityController<DroiDownloader> controller = searchTab();
		DroiDownloader launcher = controller.get();
		SearchFragment search = (SearchFragment) launcher.getSupportFragmentManager().findFragmentByTag("SearchFragment");
		assertTrue(search.isVisible());
		// With no engine stored, the tip line is empty.
		assertEquals("", text(search.getView(), R.id.search_tip1));
		// an engine added and chosen (in SearchActivity) while the launcher is away is there on its return
		controller.pause();
		engine("Feed", base + "/rss?q=%s", 1);
		// The resume must re-read the current engine, since it was stored while the launcher was
		// paused.
		controller.resume();
		assertEquals("Feed", text(search.getView(), R.id.search_tip1));

		// A new intent is handed over between pause and resume, as the system does for an activity
		// that is running.
		controller.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "big film")).resume();
		ListView list = (ListView) search.getView().findViewById(R.id.search_list_id);
		// The results list belongs to the SearchFragment's own view.
		client.until("results", () -> list.getAdapter().getCount() == 3);
		list.performItemClick(null, 0, 0);
		client.until("the add dialog", () -> launcher.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment") != null);
		View dialog = ((AddTorrentFragment) launcher.getSupportFragmentManager().findFragmentByTag("AddTorrentFragment")).getView();
		assertEquals("a.bin", text(dialog, R.id.download_name_id));
		dialog.findViewById(R.id.download_id).performClick();
		assertEquals(client.app.getString(R.string.download_is_queued), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aWebEngineLoadsItsPageAndAMagnetLinkThereOpensTheAddDialog() throws Exception {
		engine("Web", base + "/web?q=%s", 0);
		// Stops after start, so the assertions below run before resume.
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class,
				new Intent().putExtra("SEARCH_KEYWORKD", "big film")).create().start();
		// the page asked for in onCreate is loaded once the view is there
		WebView web = (WebView) controller.get().findViewById(R.id.my_webview);
		// %s is replaced by the URL-encoded query, so "big film" becomes "big+film".
		assertEquals(base + "/web?q=big+film", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		// The activity is resumed and made visible, then the test waits for the service as start()
		// does.
		bound(controller.resume().visible());
		// The WebView's client handles a magnet link, and the dn parameter My+Film becomes the
		// download name "My Film".
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"magnet:?xt=urn:btih:ABCDEF0123456789ABCDEF0123456789ABCDEF01&dn=My+Film"));
		assertEquals("My Film", text(addTorrentDialog().getView(), R.id.download_name_id));
	}

	@Test
	public void searchHistoryKeepsTheQueryAndClearingEmptiesIt() throws Exception {
		start(null);
		activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "big film"));
		client.until("the query kept", () -> history().equals(Arrays.asList("big film")));
		// Menu 90 asks for confirmation, and the positive button clears the history.
		clickMenu(90);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		client.until("the history empty", () -> history().isEmpty());
	}

	List<String> history() {
		List<String> queries = new ArrayList<String>();
		// Reads the "query" column of every suggestion row that SearchHistoryProvider returns.
		Cursor c = client.app.getContentResolver().query(
				Uri.parse("content://" + SearchHistoryProvider.AUTHORITY + "/suggestions"), null, null, null, null);
		while (c.moveToNext())
			queries.add(c.getString(c.getColumnIndex("query")));
		c.close();
		return queries;
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onTabletsTheSearchTabListsTheEnginesAndSwitchesThem() throws Exception {
		engine("Feed", base + "/rss?q=%s", 1);
		// Feed is the current engine when the launcher starts. While it is paused, Web is stored
		// and becomes current.
		ActivityController<DroiDownloader> controller = searchTab().pause();
		engine("Web", base + "/web?q=%s", 0);
		DroiDownloader launcher = controller.resume().get();
		ListView engines = ((SearchIndexFragment) launcher.getSupportFragmentManager()
				.findFragmentByTag("SearchIndexFragment")).getListView();
		// Both stored engines are listed.
		assertEquals(2, engines.getAdapter().getCount());
		View results = launcher.findViewById(R.id.search_list_id);
		// After resuming with Web as the current engine, the results list is invisible.
		assertEquals(View.INVISIBLE, results.getVisibility());
		// The adapter items are ActionItems, and Feed may be at row 0 or 1, so its position is
		// found by title.
		int feed = ((com.TorvoVio.QuickActionsLib.ActionItem) engines.getAdapter().getItem(0)).getTitle().equals("Feed") ? 0 : 1;
		engines.performItemClick(null, feed, feed);
		assertEquals(View.VISIBLE, results.getVisibility());
	}
}
