package com.TorvoVio.DroiDownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.TorvoVio.DroiDownloader.mydb.EngineDbItem;
import com.TorvoVio.DroiDownloader.mydb.MyDbAdapter;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The search screen as a user drives it, against engines, feeds and torrents served from
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	static final String TORRENT = "d4:infod6:lengthi100e4:name5:a.bin"
			+ "12:piece lengthi16384e6:pieces20:01234567890123456789ee";

	final BoundService client = new BoundService();
	HttpServer server;
	String base;
	File dir;
	SearchActivity activity;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("search").toFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /rss?q=: three items named after the query; /a.torrent: a one-file torrent
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String q = ex.getRequestURI().getRawQuery();
			byte[] body;
			if (path.equals("/rss")) {
				String k = URLDecoder.decode(q.substring(2), "UTF-8");
				StringBuilder rss = new StringBuilder("<rss><channel><title>t</title>");
				int[] seeds = { 5, 9, 2 };
				for (int i = 0; i < 3; i++)
					rss.append("<item>\n  <title>" + k + " " + (char) ('c' - i) + "</title>\n  <link>" + base + "/a.torrent</link>\n"
							+ "  <guid>" + base + "/t" + i + "</guid><size>" + new int[] { 1500000, 4500000, 3000000 }[i] + "</size><seeders>" + seeds[i] + "</seeders><leechers>1</leechers>\n"
							+ "  <pubDate>Mon, 0" + (i + 1) + " Jan 2024 10:00:00 +0000</pubDate></item>\n");
				body = rss.append("</channel></rss>").toString().getBytes("UTF-8");
			} else {
				body = TORRENT.getBytes("ISO-8859-1");
			}
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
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
		activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		client.until("the service bound", () -> ReflectionHelpers.getField(activity, "mService") != null);
	}

	void clickMenu(int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(activity).add(0, id, 0, ""));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A stored engine that SearchActivity starts with. */
	void engine(String name, String link, int isRss) {
		MyDbAdapter db = new MyDbAdapter(client.app);
		assertTrue(db.open());
		long key = db.createEngineItem(name, link, isRss, "link", "title", "guid", "size", "", "seeders", "leechers");
		db.close();
		PreferenceManager.getDefaultSharedPreferences(client.app).edit()
				.putString("pref_current_site_key", String.valueOf(key)).commit();
	}

	<T> T fragment(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	ListView results() {
		return (ListView) activity.findViewById(R.id.search_list_id);
	}

	List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < results().getAdapter().getCount(); i++)
			titles.add(((SearchResult) results().getAdapter().getItem(i)).getTitle());
		return titles;
	}

	void search(String query) throws Exception {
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
		int pos = engineNames().indexOf("Feed");
		engines.performItemClick(null, pos, pos);

		search("big film");
		// by seeders 9, 5, 2 as the engine gives them, then the sort menu
		assertEquals(Arrays.asList("big film b", "big film c", "big film a"), titles());
		clickMenu(86);
		assertEquals(Arrays.asList("big film a", "big film c", "big film b"), titles());
		clickMenu(80);
		assertEquals(Arrays.asList("big film a", "big film b", "big film c"), titles());
		clickMenu(81);
		assertEquals(Arrays.asList("big film b", "big film a", "big film c"), titles());
		clickMenu(87);
		assertEquals(Arrays.asList("big film c", "big film b", "big film a"), titles());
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
		assertEquals(Arrays.asList(false, false), Arrays.asList(engineNames().contains("Feed"), v.getParent() == null));
	}
}
